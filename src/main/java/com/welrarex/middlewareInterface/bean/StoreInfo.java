/*
 * Immutable record of a store name, user name and phone number, fixed at construction.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * The store the device is registered to.
 */
public class StoreInfo {
    private final String storeName;
    private final String userName;
    private final String phoneNumber;

    public StoreInfo(String storeName, String userName, String phoneNumber) {
        this.storeName = storeName;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        // Prints all three fields, null ones as "null".
        return "StoreInfo{storeName=" + storeName + ", userName=" + userName + ", phoneNumber=" + phoneNumber + "}";
    }
}
