/*
 * Starts a loopback HTTP server that records the Authorization header of every request. It sends a
 * GET and a DELETE to different paths through a JAX-RS client registered with
 * GluonAuthenticationFeature, then checks that both requests carried the key as "Gluon k1".
 */
package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.Test;

class GluonAuthenticationFeatureTest {

    @Test
    void everyRequestOfTheClientCarriesTheServerKey() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst(HttpHeaders.AUTHORIZATION));
            // Status 204 with a length of -1 sends no body, so the client has nothing to read
            // before close.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        Client client = ClientBuilder.newClient().register(new GluonAuthenticationFeature("k1"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            client.target(url).path("a").request().get().close();
            client.target(url).path("b").request().delete().close();
        } finally {
            client.close();
            server.stop(0);
        }
        assertEquals(List.of("Gluon k1", "Gluon k1"), received);
    }
}
