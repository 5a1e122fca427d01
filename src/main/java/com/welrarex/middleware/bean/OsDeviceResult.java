/*
 * Holds a parsed server answer in one nested data object, whose code text callers compare, for
 * example with "200".
 */
package com.welrarex.middleware.bean;

/**
 * The server's JSON answer to device info, activation and unbind requests.
 */
public class OsDeviceResult {
    /**
     * Starts non-null, but HttpCall.request still treats a null data as an unreadable answer.
     */
    public Data data = new Data();

    public static class Data {
        public String code;
        public String msg;
        public String token;
        public String server_date;
        public String store_name;
        public String store_contact;
        public String store_mobile;
        public String model_optimizing;
        public String data_collection;
        public String model_md5;
        public int model_version;
        public String model_url;
    }
}
