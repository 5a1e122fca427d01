package com.welrarex.middleware.bean;

/**
 * A row of the recognition record table.
 */
public class RecordInfo {
    public String id;
    public String time;
    public String count;
    public String success;
    public String miss;
    public String top1;
    public String onlyOne;
}
