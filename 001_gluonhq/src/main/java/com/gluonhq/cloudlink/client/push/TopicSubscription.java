/*
 * Plain mutable bean holding one topic subscription, the object that PushClient.subscribe reads
 * from the server reply and whose device identifier and topic its success log prints.
 */
package com.gluonhq.cloudlink.client.push;

public class TopicSubscription {

    private String deviceIdentifier;
    private String topic;
    /**
     * Stays zero until set; the code fixes no unit for it.
     */
    private long creationDate;

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getCreationDate() { return creationDate; }

    public void setCreationDate(long creationDate) { this.creationDate = creationDate; }

}
