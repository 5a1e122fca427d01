package com.welrarex.middlewareInterface.bean;

/**
 * A product the app wants pre-learned from the preset categories.
 */
public class Product {
    private String sku;
    private String name;
    private boolean completed;

    public Product(String sku, String name) {
        this.sku = sku;
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * True when the product's name names the preset category.
     */
    public boolean match(String category) {
        return name != null && category != null && !category.isEmpty() && name.contains(category);
    }
}
