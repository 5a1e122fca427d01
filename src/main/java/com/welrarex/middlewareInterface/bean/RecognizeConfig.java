package com.welrarex.middlewareInterface.bean;

/**
 * How many skus a recognition returns, whether the engine filters them (sv), and whether it waits
 * for a still scene (accurate).
 */
public class RecognizeConfig {
    public static final RecognizeConfig DEFAULT = new RecognizeConfig(5, true, false);

    private final int top_k;
    private final boolean sv;
    private final boolean accurate;

    public RecognizeConfig(int top_k, boolean sv, boolean accurate) {
        this.top_k = top_k;
        this.sv = sv;
        this.accurate = accurate;
    }

    public int getTop_k() {
        return top_k;
    }

    public boolean isSv() {
        return sv;
    }

    public boolean isAccurate() {
        return accurate;
    }
}
