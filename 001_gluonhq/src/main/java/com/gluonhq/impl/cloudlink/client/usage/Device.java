/*
 * Holds the record of one device for one application key: its identifier, first and last seen
 * times, and platform details. Each value is exposed through a plain getter and setter pair, with
 * no validation and no derived state.
 */
package com.gluonhq.impl.cloudlink.client.usage;

import com.gluonhq.attach.util.Platform;

public class Device {

    private String identifier;
    private String applicationKey;
    /**
     * Both seen dates are primitive longs, so an unset value reads as 0 rather than null.
     */
    private long firstSeenDate;
    private long lastSeenDate;
    private Platform platform;
    private String platformModel;
    private String platformString;
    private String platformVersion;

    /**
     * The explicit no-arg constructor allows an empty instance that is filled through the setters;
     * until set, the object fields stay null.
     */
    public Device() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public long getFirstSeenDate() {
        return firstSeenDate;
    }

    public void setFirstSeenDate(long firstSeenDate) {
        this.firstSeenDate = firstSeenDate;
    }

    public long getLastSeenDate() {
        return lastSeenDate;
    }

    public void setLastSeenDate(long lastSeenDate) {
        this.lastSeenDate = lastSeenDate;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public String getPlatformModel() {
        return platformModel;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }

    public String getPlatformString() {
        return platformString;
    }

    public void setPlatformString(String platformString) {
        this.platformString = platformString;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

}
