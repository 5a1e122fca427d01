package com.welrarex.middleware;

/**
 * A Runnable that carries one value for its run method.
 */
public abstract class ValueRunnable<T> implements Runnable {
    protected final T value;

    public ValueRunnable(T value) {
        this.value = value;
    }
}
