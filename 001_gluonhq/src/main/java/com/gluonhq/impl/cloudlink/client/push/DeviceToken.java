package com.gluonhq.impl.cloudlink.client.push;

/**
 * A device registered for push notifications, as the cloud returns it.
 */
public class DeviceToken {

    private String deviceIdentifier;
    private String deviceToken;
    private String platform;

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
