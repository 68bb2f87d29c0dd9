package com.gluonhq.cloudlink.client.user;

/**
 * The user interface that lets the user sign in with one of the provider's login methods and
 * reports the outcome to the authenticator.
 */
public interface AuthenticationView {

    void authenticate(Authenticator authenticator);

    void setAuthenticationProvider(AuthenticationProvider authenticationProvider);
}
