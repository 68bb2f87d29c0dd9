/*
 * Starts a non-web Spring Boot application with a server key and endpoint set as properties,
 * prints the name and class of each CloudLinkClient bean with the endpoint in effect, then closes
 * the context.
 */
package com.gluonhq.cloudlink.client.enterprise.spring.example;

import com.gluonhq.cloudlink.client.enterprise.CloudLinkClient;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Example: a Spring Boot application started with the two properties gets the auto-configured
 * CloudLinkClient bean; command-line arguments such as --gluon.cloudlink.endpoint=... override them.
 */
@Configuration
@EnableAutoConfiguration
public class SpringSdkExample {

    public static void main(String[] args) {
        // Properties set on the builder are Spring Boot defaults, so the same keys given in args
        // through run(args) take precedence over them.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(SpringSdkExample.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .logStartupInfo(false)
                .properties("gluon.cloudlink.serverKey=example-server-key", "gluon.cloudlink.endpoint=http://127.0.0.1:8080")
                .run(args)) {
            // Looping over every bean name lists any client the application defines as well as the
            // auto-configured one; the endpoint printed is the same for each.
            for (String name : ctx.getBeanNamesForType(CloudLinkClient.class)) {
                CloudLinkClient client = ctx.getBean(name, CloudLinkClient.class);
                System.out.println("Bean '" + name + "': " + client.getClass().getName());
                System.out.println("Endpoint: " + ctx.getEnvironment().getProperty("gluon.cloudlink.endpoint"));
            }
        }
    }
}
