package com.welrarex.middleware.bean;

/**
 * A picture with the id and score of the feature it belongs to.
 */
public class PictureInfo extends Picture {
    private String fid;
    private float scores;

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFid() {
        return fid;
    }

    public void setScores(float scores) {
        this.scores = scores;
    }

    public float getScore() {
        return scores;
    }
}
