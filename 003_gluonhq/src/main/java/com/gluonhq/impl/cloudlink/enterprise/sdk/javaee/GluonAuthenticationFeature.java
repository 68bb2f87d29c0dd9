/*
 * JAX-RS feature that holds a server key. When it is enabled on a client or request configuration,
 * it registers a GluonAuthenticationFilter built with that key.
 */
package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class GluonAuthenticationFeature implements Feature {

    private final String serverKey;

    public GluonAuthenticationFeature(String serverKey) {
        this.serverKey = serverKey;
    }

    @Override
    public boolean configure(FeatureContext context) {
        context.register(new GluonAuthenticationFilter(serverKey));
        return true;
    }
}
