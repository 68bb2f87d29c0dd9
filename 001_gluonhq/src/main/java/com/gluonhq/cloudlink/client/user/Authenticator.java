package com.gluonhq.cloudlink.client.user;

/**
 * Receives the outcome of a sign-in shown by an {@link AuthenticationView}.
 */
public interface Authenticator {

    void connected(User user);

    void failed(String message);

    void aborted(String message);

    /**
     * Called last, whatever the outcome.
     */
    void finished();
}
