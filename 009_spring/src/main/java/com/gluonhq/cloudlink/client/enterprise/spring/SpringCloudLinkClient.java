package com.gluonhq.cloudlink.client.enterprise.spring;

import com.gluonhq.cloudlink.client.enterprise.CloudLinkClient;
import com.gluonhq.cloudlink.client.enterprise.CloudLinkConfig;
import com.gluonhq.impl.cloudlink.client.enterprise.spring.CloudLinkAuthRequestInterceptor;
import com.gluonhq.impl.cloudlink.client.enterprise.spring.CloudLinkErrorDecoder;

import feign.Feign;

/**
 * The CloudLinkClient of Spring applications: it calls the configured endpoint through Feign,
 * each request authorized with the server key, each failed response turned into a
 * CloudLinkClientException.
 */
public class SpringCloudLinkClient implements CloudLinkClient {

    /** The server API; it declares no calls yet. */
    interface CloudLinkApi {
    }

    private final CloudLinkConfig config;
    private final CloudLinkApi api;

    public SpringCloudLinkClient(CloudLinkConfig config) {
        this.config = config;
        this.api = target(CloudLinkApi.class);
    }

    /** Builds a Feign client of the given API for the configured endpoint. */
    <T> T target(Class<T> type) {
        return Feign.builder()
                .requestInterceptor(new CloudLinkAuthRequestInterceptor(config.getServerKey()))
                .errorDecoder(new CloudLinkErrorDecoder(config))
                .target(type, config.getEndpoint());
    }
}
