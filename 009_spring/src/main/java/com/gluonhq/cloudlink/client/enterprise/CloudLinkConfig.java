package com.gluonhq.cloudlink.client.enterprise;

import java.util.logging.Level;

/**
 * Settings of a {@link CloudLinkClient}: the server endpoint URL, the server key and the log
 * level, which stays OFF unless setLogLevel is called.
 */
public class CloudLinkConfig {

    private final String endpoint;
    private final String serverKey;
    private Level logLevel = Level.OFF;

    public CloudLinkConfig(String endpoint, String serverKey) {
        this.endpoint = endpoint;
        this.serverKey = serverKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getServerKey() {
        return serverKey;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }
}
