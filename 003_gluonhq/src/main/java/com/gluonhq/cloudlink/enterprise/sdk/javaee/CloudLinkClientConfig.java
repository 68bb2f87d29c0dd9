/*
 * Holds the settings a CloudLink client needs: the server hostname, the server key, and a
 * java.util.logging level that starts at OFF. The one-argument constructor fills in a built-in
 * default hostname, while the two-argument one takes the hostname from the caller. Setters can
 * change every field afterwards.
 */
package com.gluonhq.cloudlink.enterprise.sdk.javaee;

import java.util.logging.Level;

public class CloudLinkClientConfig {

    private String hostname;
    private String serverKey;
    private Level logLevel = Level.OFF;

    public CloudLinkClientConfig(String serverKey) {
        this.hostname = "cloud.gluonhq.com";
        this.serverKey = serverKey;
    }
    
    public CloudLinkClientConfig(String hostname, String serverKey) {
        this.hostname = hostname;
        this.serverKey = serverKey;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }    
    
    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }
}
