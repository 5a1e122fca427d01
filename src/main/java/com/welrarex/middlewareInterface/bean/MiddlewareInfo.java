/*
 * Mutable holder for the middleware's version, expiry time, device serial, SDK, CPU architecture,
 * firmware and feature count. A producer fills it field by field through the setters, and readers
 * take the values back through the getters. No setter checks its value.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * State of the middleware reported to the app.
 */
public class MiddlewareInfo {
    private String ver;
    /**
     * Stays 0 until it is set; every other field stays null until it is set.
     */
    private long expireTime;
    private String deviceSerial;
    private String sdk;
    private String cpuArch;
    private String firmware;
    /**
     * Kept as text, unlike the numeric expiry time.
     */
    private String featureCount;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }

    @Override
    public String toString() {
        // Lists every field, including the ones that are still null.
        return "MiddlewareInfo{ver=" + ver + ", expireTime=" + expireTime + ", deviceSerial=" + deviceSerial
                + ", sdk=" + sdk + ", cpuArch=" + cpuArch + ", firmware=" + firmware + ", featureCount=" + featureCount + "}";
    }
}
