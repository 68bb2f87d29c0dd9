/*
 * Adds a CloudLink server-key authorization header to each outgoing Feign request.
 */
package com.gluonhq.impl.cloudlink.client.enterprise.spring;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class CloudLinkAuthRequestInterceptor implements RequestInterceptor {

    private String serverKey;

    public CloudLinkAuthRequestInterceptor(String serverKey) {
        this.serverKey = serverKey;
    }

    @Override
    public void apply(RequestTemplate template) {
        // The value is the word Gluon, a space, then the stored key.
        template.header("Authorization", "Gluon "+serverKey);
    }
}
