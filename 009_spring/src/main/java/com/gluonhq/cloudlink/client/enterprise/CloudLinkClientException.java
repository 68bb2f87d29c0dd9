package com.gluonhq.cloudlink.client.enterprise;

/**
 * A failed call to the cloud server, with the HTTP status, its reason and, when read, the
 * response body. Unchecked, so it leaves Feign clients unwrapped.
 */
public class CloudLinkClientException extends RuntimeException {

    public CloudLinkClientException(int status, String reason) {
        super(status + " " + reason);
    }

    public CloudLinkClientException(int status, String reason, String body) {
        super(status + " " + reason + ": " + body);
    }
}
