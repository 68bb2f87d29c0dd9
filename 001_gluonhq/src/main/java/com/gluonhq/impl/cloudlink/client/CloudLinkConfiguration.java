package com.gluonhq.impl.cloudlink.client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * The client configuration, read from the JSON file {@value #DEFAULT_CONFIG_FILE} at the root of
 * the application's class path or module:
 * <pre>{"applicationKey":"…","applicationSecret":"…","host":"https://…"}</pre>
 * Every service (data, media, push, usage, inappbilling, user) is reached at the base "host". The
 * system property {@value #HOST_PROPERTY} replaces that host, e.g. with the URL of a local server;
 * {@value #CONFIG_PROPERTY} names another class-path file.
 */
public class CloudLinkConfiguration {

    private static final Logger LOG = Logger.getLogger(CloudLinkConfiguration.class.getName());

    public static final String HOST_PROPERTY = "com.gluonhq.cloudlink.client.host";
    public static final String CONFIG_PROPERTY = "com.gluonhq.cloudlink.client.config";
    public static final String DEFAULT_CONFIG_FILE = "cloudlink-client.json";
    private static final String DEFAULT_HOST = "http://localhost:8787";

    private static CloudLinkConfiguration current;

    private final String configFile;
    private final String hostProperty;
    private final boolean configFileMissing;
    private final String applicationKey;
    private final String applicationSecret;
    private final String host;

    private CloudLinkConfiguration(String configFile, String hostProperty) {
        this.configFile = configFile;
        this.hostProperty = hostProperty;
        JsonObject json = null;
        boolean missing = true;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile)) {
            if (in != null) {
                missing = false;
                try (JsonReader reader = Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    json = reader.readObject();
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not read configuration file " + configFile, e);
        }
        this.configFileMissing = missing;
        this.applicationKey = json == null ? null : json.getString("applicationKey", null);
        this.applicationSecret = json == null ? null : json.getString("applicationSecret", null);
        String fileHost = json == null ? null : json.getString("host", null);
        this.host = trim(hostProperty != null ? hostProperty : fileHost != null ? fileHost : DEFAULT_HOST);
    }

    /**
     * Returns the current configuration; it is read again when one of the system properties
     * changed. Never throws: a missing or unreadable file gives a configuration without
     * credentials.
     */
    public static synchronized CloudLinkConfiguration get() {
        String file = System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG_FILE);
        String hostProperty = System.getProperty(HOST_PROPERTY);
        if (current == null || !current.configFile.equals(file) || !Objects.equals(current.hostProperty, hostProperty)) {
            current = new CloudLinkConfiguration(file, hostProperty);
        }
        return current;
    }

    public boolean isConfigFileMissing() {
        return configFileMissing;
    }

    public boolean hasValidCredentials() {
        return applicationKey != null && !applicationKey.isEmpty()
                && applicationSecret != null && !applicationSecret.isEmpty();
    }

    /**
     * Throws IllegalStateException when the configuration file exists but lacks a key or secret.
     * A missing file is not an error: the client then works locally.
     */
    public void validateCredentials() {
        if (!configFileMissing && !hasValidCredentials()) {
            throw new IllegalStateException("The configuration file " + configFile
                    + " must hold a non-empty applicationKey and applicationSecret.");
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the base URL of a service, without trailing slash.
     */
    public String getHost(String service) {
        return host;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    private static String trim(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
