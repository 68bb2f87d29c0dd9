/*
 * Spring configuration that builds a CloudLink client from application properties. It is only
 * contributed when the context has no CloudLinkClient bean yet.
 */
package com.gluonhq.impl.cloudlink.client.enterprise.spring;

import com.gluonhq.cloudlink.client.enterprise.CloudLinkClient;
import com.gluonhq.cloudlink.client.enterprise.CloudLinkConfig;
import com.gluonhq.cloudlink.client.enterprise.spring.SpringCloudLinkClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMissingBean(CloudLinkClient.class)
public class CloudLinkConfiguration {

    /**
     * Falls back to the public CloudLink host when the endpoint property is unset.
     */
    @Value("${gluon.cloudlink.endpoint:https://cloud.gluonhq.com}")
    private String endpoint;

    /**
     * This property has no default, so resolving it fails at startup when it is absent.
     */
    @Value("${gluon.cloudlink.serverKey}")
    private String serverKey;

    @Bean
    public CloudLinkClient cloudLinkClient() {
        // Both injected fields are set before Spring invokes this factory method.
        return new SpringCloudLinkClient(new CloudLinkConfig(endpoint, serverKey));
    }

}
