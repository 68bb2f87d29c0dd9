/*
 * Describes one login method, made of its identifier, type and configuration map, and builds the
 * URLs and POST requests for social, password and custom logins against the configured "user"
 * host. The configuration is fetched once, when the class loads, and is shared by all instances.
 */
package com.gluonhq.impl.cloudlink.client.user;

import com.gluonhq.cloudlink.client.user.LoginMethod;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;

public class LoginMethodImpl implements LoginMethod {

    private final static CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

    private String identifier;

    /**
     * Exposed under the element name "method" through the annotation on getType.
     */
    private Type type;
    
    private Map<String, String> configuration = new HashMap<>();
    
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @XmlElement(name = "method")
    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
    
    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Empty when the key is absent or mapped to null.
     */
    @Override
    public Optional<String> getProperty(String key) {
        return Optional.ofNullable(configuration.get(key));
    }

    @Override
    public String getConnectUrl() {
        // The type check runs only with assertions enabled; without them any type passes, and a
        // null type fails with NullPointerException at type.name(). For example, GITHUB gives
        // <user host>/connect/GITHUB/<application key>.
        assert type == Type.FACEBOOK || type == Type.GITHUB || type == Type.GOOGLE_PLUS || type == Type.TWITTER;
        return cloudLinkConfiguration.getHost("user") + "/connect/" + type.name() + "/" + cloudLinkConfiguration.getApplicationKey();
    }

    @Override
    public String getCallbackUrl() {
        assert type == Type.FACEBOOK || type == Type.GITHUB || type == Type.GOOGLE_PLUS || type == Type.TWITTER;
        return cloudLinkConfiguration.getHost("user") + "/connect/callback/" + type.name();
    }

    @Override
    public RestClient getLoginUrl(String username, String password) {
        assert (type == Type.PASSWORD || type == Type.CUSTOM);

        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("user"));
        if (type == Type.PASSWORD) {
            restClient.path("/connect/" + type.name() + "/login/" + cloudLinkConfiguration.getApplicationKey())
                    .formParam("username", username)
                    .formParam("password", password);
        } else if (type == Type.CUSTOM) {
            restClient.path("/connect/" + type.name() + "/" + identifier)
                    .formParam("email", username)
                    .formParam("password", password);
        }

        // The consumer key and secret are added only when the configuration reports valid
        // credentials; otherwise the request goes unsigned.
        if (cloudLinkConfiguration.hasValidCredentials()) {
            restClient
                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        }
        return restClient;
    }

    @Override
    public RestClient getSignUpUrl(String name, String username, String password) {
        assert (type == Type.PASSWORD);
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("user"))
                .path("/connect/" + type.name() + "/signup/" + cloudLinkConfiguration.getApplicationKey())
                .formParam("name", name)
                .formParam("username", username)
                .formParam("password", password);

        if (cloudLinkConfiguration.hasValidCredentials()) {
            restClient
                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        }
        return restClient;
    }

}
