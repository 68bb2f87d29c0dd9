package com.gluonhq.cloudlink.client.user;

import com.gluonhq.connect.provider.RestClient;

import java.util.Optional;

/**
 * Describes how one login type reaches the cloud service and builds the requests used for it.
 */
public interface LoginMethod {

    enum Type {
        ANONYMOUS,
        FACEBOOK,
        GITHUB,
        GOOGLE_PLUS,
        PASSWORD,
        TWITTER,
        CUSTOM
    }

    Type getType();

    /**
     * A value of the method's configuration, e.g. "image" for a CUSTOM method.
     */
    Optional<String> getProperty(String key);

    /**
     * Only for the social types: the page that starts the web sign-in.
     */
    String getConnectUrl();

    String getCallbackUrl();

    /**
     * Only for PASSWORD and CUSTOM: a prepared POST request that signs the user in.
     */
    RestClient getLoginUrl(String username, String password);

    /**
     * Only for PASSWORD: a prepared POST request that creates the account.
     */
    RestClient getSignUpUrl(String name, String username, String password);
}
