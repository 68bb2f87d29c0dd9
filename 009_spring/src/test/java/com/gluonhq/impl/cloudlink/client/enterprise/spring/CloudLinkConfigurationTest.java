package com.gluonhq.impl.cloudlink.client.enterprise.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.cloudlink.client.enterprise.CloudLinkClient;
import com.gluonhq.cloudlink.client.enterprise.spring.SpringCloudLinkClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class CloudLinkConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    @EnableAutoConfiguration
    static class AppWithOwnClient {
        static final CloudLinkClient OWN = new CloudLinkClient() { };

        @Bean
        CloudLinkClient ownClient() {
            return OWN;
        }
    }

    private static ConfigurableApplicationContext run(Class<?> app, String... properties) {
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE).bannerMode(Banner.Mode.OFF)
                .properties("logging.level.root=off").properties(properties).run();
    }

    @Test
    void applicationGetsClientBuiltFromProperties() {
        try (ConfigurableApplicationContext ctx = run(App.class,
                "gluon.cloudlink.serverKey=k", "gluon.cloudlink.endpoint=http://127.0.0.1:1")) {
            SpringCloudLinkClient client = ctx.getBean("cloudLinkClient", SpringCloudLinkClient.class);
            assertEquals("http://127.0.0.1:1", client.getConfig().getEndpoint());
            assertEquals("k", client.getConfig().getServerKey());
        }
        try (ConfigurableApplicationContext ctx = run(App.class, "gluon.cloudlink.serverKey=k")) {
            assertEquals("https://cloud.gluonhq.com",
                    ctx.getBean(SpringCloudLinkClient.class).getConfig().getEndpoint());
        }
    }

    @Test
    void applicationsOwnClientWins() {
        try (ConfigurableApplicationContext ctx = run(AppWithOwnClient.class, "gluon.cloudlink.serverKey=k")) {
            assertSame(AppWithOwnClient.OWN, ctx.getBean(CloudLinkClient.class));
            assertFalse(ctx.containsBean("cloudLinkClient"));
        }
    }

    @Test
    void startupFailsWithoutServerKey() {
        Exception e = assertThrows(Exception.class, () -> run(App.class).close());
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause.getMessage().contains("gluon.cloudlink.serverKey"), cause.getMessage());
    }
}
