/*
 * Client request filter that stamps each outgoing JAX-RS request with an Authorization header of
 * the form "Gluon <serverKey>".
 */
package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

public class GluonAuthenticationFilter implements ClientRequestFilter {

    private final String serverKey;

    public GluonAuthenticationFilter(String serverKey) {
        this.serverKey = serverKey;
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // add appends a value instead of replacing, so any Authorization value already present
        // stays alongside this one.
        requestContext.getHeaders().add(HttpHeaders.AUTHORIZATION, "Gluon " + serverKey);
    }
}
