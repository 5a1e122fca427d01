package com.welrarex.middleware.bean;

/**
 * A named (preset) feature row: its id, name, preset category and sku.
 */
public class NameInfo {
    public String id;
    public String name;
    public String category;
    public String sku;
}
