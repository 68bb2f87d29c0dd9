package com.gluonhq.cloudlink.enterprise.sdk.javaee.domain;

import com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.validation.ValidPushNotificationTarget;

/**
 * Whom a push notification reaches: all devices, the devices subscribed to a topic, or one
 * device by its token.
 */
@ValidPushNotificationTarget
public class PushNotificationTarget {

    /**
     * The kind of target; TOPIC needs a topic and SINGLE_DEVICE a device token.
     */
    public enum Type {
        ALL_DEVICES, TOPIC, SINGLE_DEVICE
    }

    private Type type;
    private String topic;
    private String deviceToken;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
