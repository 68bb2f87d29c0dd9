/*
 * Checks the Spring wiring and error handling of SpringCloudLinkClient against a loopback HTTP
 * server started fresh for each test. Some tests run a Spring Boot context to see which
 * CloudLinkClient bean auto-configuration provides; others build the client directly and call the
 * server through a Feign interface to check the authorization header and how failures become
 * CloudLinkClientException messages.
 */
package com.gluonhq.cloudlink.client.enterprise.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.cloudlink.client.enterprise.CloudLinkClient;
import com.gluonhq.cloudlink.client.enterprise.CloudLinkClientException;
import com.gluonhq.cloudlink.client.enterprise.CloudLinkConfig;
import com.sun.net.httpserver.HttpServer;

import feign.RequestLine;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class SpringCloudLinkClientTest {

    /**
     * Feign interface whose three calls match the three paths the test server answers.
     */
    interface Api {
        @RequestLine("GET /auth")
        String auth();

        @RequestLine("GET /fail")
        String fail();

        @RequestLine("GET /empty")
        String empty();
    }

    /**
     * Declares no beans, so any CloudLinkClient must come from auto-configuration.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Defines its own CloudLinkClient bean, which is expected to stop auto-configuration from
     * adding one.
     */
    @Configuration
    @EnableAutoConfiguration
    static class AppWithOwnClient {
        static final CloudLinkClient OWN = new CloudLinkClient() { };

        @Bean
        CloudLinkClient ownClient() {
            return OWN;
        }
    }

    private HttpServer server;
    private String endpoint;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs don't collide; the real port
        // is read back on the line that builds endpoint.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /auth echoes the Authorization header with status 200. /fail answers 404 with a
            // two-line body, and /empty answers 404 with length -1, which sends no body.
            byte[] body = (path.equals("/auth") ? exchange.getRequestHeaders().getFirst("Authorization") : "no such\nthing")
                    .getBytes(StandardCharsets.UTF_8);
            if (path.equals("/empty")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(path.equals("/auth") ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Starts a non-web context with the banner and logging off, plus the given properties.
     */
    private static ConfigurableApplicationContext run(Class<?> app, String... properties) {
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE).bannerMode(Banner.Mode.OFF)
                .properties("logging.level.root=off").properties(properties).run();
    }

    /**
     * Builds the client directly, without Spring, with server key k2 and the given log level.
     */
    private Api api(Level level) {
        CloudLinkConfig config = new CloudLinkConfig(endpoint, "k2");
        config.setLogLevel(level);
        return new SpringCloudLinkClient(config).target(Api.class);
    }

    @Test
    void applicationGetsClientWhoseCallsReachEndpointWithServerKey() {
        try (ConfigurableApplicationContext ctx = run(App.class,
                "gluon.cloudlink.serverKey=k", "gluon.cloudlink.endpoint=" + endpoint)) {
            // The echoed header "Gluon k" shows each request carries the server key from the
            // properties after the word Gluon.
            assertEquals("Gluon k", ctx.getBean("cloudLinkClient", SpringCloudLinkClient.class).target(Api.class).auth());
        }
    }

    @Test
    void applicationsOwnClientWins() {
        try (ConfigurableApplicationContext ctx = run(AppWithOwnClient.class, "gluon.cloudlink.serverKey=k")) {
            assertSame(AppWithOwnClient.OWN, ctx.getBean(CloudLinkClient.class));
            // The auto-configured bean name is absent, so only the application's client exists.
            assertFalse(ctx.containsBean("cloudLinkClient"));
        }
    }

    @Test
    void startupFailsWithoutServerKey() {
        // Spring wraps the startup failure; the loop walks to the root cause, whose message must
        // name the missing property.
        Exception e = assertThrows(Exception.class, () -> run(App.class).close());
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause.getMessage().contains("gluon.cloudlink.serverKey"), cause.getMessage());
    }

    @Test
    void failedResponseBecomesCloudLinkClientException() {
        // At OFF the body is not read, so the message is only status and reason.
        assertEquals("404 Not Found", assertThrows(CloudLinkClientException.class, api(Level.OFF)::fail).getMessage());
    }

    @Test
    void bodyIsJoinedInAtFineAndBelow() {
        // At FINE the body is joined in, and the expected text shows its line break removed. For
        // /empty there is no body to join, so the message stays status and reason.
        assertEquals("404 Not Found: no suchthing",
                assertThrows(CloudLinkClientException.class, api(Level.FINE)::fail).getMessage());
        assertEquals("404 Not Found", assertThrows(CloudLinkClientException.class, api(Level.FINE)::empty).getMessage());
    }
}
