package com.gluonhq.cloudlink.client.enterprise;

/**
 * A client of the cloud server for enterprise back ends; Spring applications get one as the
 * bean {@code cloudLinkClient}, unless they define their own.
 */
public interface CloudLinkClient {
}
