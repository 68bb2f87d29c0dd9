package com.gluonhq.cloudlink.client.enterprise.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

class SpringCloudLinkClientTest {

    interface Api {
        @RequestLine("GET /auth")
        String auth();

        @RequestLine("GET /fail")
        String fail();

        @RequestLine("GET /empty")
        String empty();
    }

    private HttpServer server;
    private String endpoint;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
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

    private Api api(Level level) {
        CloudLinkConfig config = new CloudLinkConfig(endpoint, "k2");
        config.setLogLevel(level);
        return new SpringCloudLinkClient(config).target(Api.class);
    }

    @Test
    void requestsCarryServerKey() {
        assertEquals("Gluon k2", api(Level.OFF).auth());
    }

    @Test
    void failedResponseBecomesCloudLinkClientException() {
        assertEquals("404 Not Found", assertThrows(CloudLinkClientException.class, api(Level.OFF)::fail).getMessage());
    }

    @Test
    void bodyIsJoinedInAtFineAndBelow() {
        assertEquals("404 Not Found: no suchthing",
                assertThrows(CloudLinkClientException.class, api(Level.FINE)::fail).getMessage());
        assertEquals("404 Not Found: no suchthing",
                assertThrows(CloudLinkClientException.class, api(Level.ALL)::fail).getMessage());
        assertEquals("404 Not Found", assertThrows(CloudLinkClientException.class, api(Level.INFO)::fail).getMessage());
        assertEquals("404 Not Found", assertThrows(CloudLinkClientException.class, api(Level.FINE)::empty).getMessage());
    }
}
