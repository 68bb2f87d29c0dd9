package com.gluonhq.connect.gluoncloud;

/**
 * Describes how one login type reaches the cloud service and builds the URLs used for it.
 */
public class LoginMethod {

    public enum Type {
        ANONYMOUS,
        FACEBOOK,
        GITHUB,
        GOOGLE_PLUS,
        PASSWORD,
        TWITTER
    }

    private final Type type;
    private final String gluonBaseUrl;
    private final GluonCredentials gluonCredentials;

    public LoginMethod(Type type, String gluonBaseUrl, GluonCredentials gluonCredentials) {
        this.type = type;
        this.gluonBaseUrl = gluonBaseUrl;
        this.gluonCredentials = gluonCredentials;
    }

    public Type getType() {
        return type;
    }

    /**
     * Only the social types are meant here, checked only when assertions are on; the constant name
     * goes in as is, e.g. base + "/connect/GITHUB/" + key.
     */
    public String getConnectUrl() {
        assert type == Type.FACEBOOK ||
                type == Type.GITHUB ||
                type == Type.GOOGLE_PLUS ||
                type == Type.TWITTER;
        return gluonBaseUrl + "/connect/" + type.name() + "/" + gluonCredentials.getKey();
    }

    public String getCallbackUrl() {
        assert type == Type.FACEBOOK ||
                type == Type.GITHUB ||
                type == Type.GOOGLE_PLUS ||
                type == Type.TWITTER;
        return gluonBaseUrl + "/connect/callback/" + type.name();
    }

    /**
     * Only for PASSWORD.
     */
    public String getLoginUrl() {
        assert type == Type.PASSWORD;
        return gluonBaseUrl + "/connect/" + type.name() + "/login/" + gluonCredentials.getKey();
    }

    /**
     * Only for PASSWORD; differs from the login URL only in its path segment.
     */
    public String getSignUpUrl() {
        assert type == Type.PASSWORD;
        return gluonBaseUrl + "/connect/" + type.name() + "/signup/" + gluonCredentials.getKey();
    }
}
