package com.welrarex.middleware.bean;

/**
 * One search result collected after a confirmed recognition.
 */
public class CollectItem {
    public boolean matched;
    public String path;
    public boolean toBeReplaced;
}
