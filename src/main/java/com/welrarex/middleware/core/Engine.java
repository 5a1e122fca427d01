package com.welrarex.middleware.core;

/**
 * Inference engines; a model file's name contains its engine's suffix.
 */
public enum Engine {
    MNN(".mnn");

    public final String fileSuffix;

    Engine(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }
}
