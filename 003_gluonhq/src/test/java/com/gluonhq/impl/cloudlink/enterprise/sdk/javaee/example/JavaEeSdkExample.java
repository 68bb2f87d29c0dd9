/*
 * Runs the SDK pieces end to end with no outside service. A local HTTP server echoes back the
 * Authorization header it receives from a JAX-RS client registered with
 * GluonAuthenticationFeature. The validator then reports on one notification that meets its
 * constraints and one that breaks two of them.
 */
package com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.example;

import com.gluonhq.cloudlink.enterprise.sdk.javaee.domain.PushNotification;
import com.gluonhq.cloudlink.enterprise.sdk.javaee.domain.PushNotificationTarget;
import com.gluonhq.impl.cloudlink.enterprise.sdk.javaee.GluonAuthenticationFeature;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Example: a JAX-RS client with the authentication feature calls a local endpoint that echoes
 * the Authorization header, then a good and a bad push notification are validated.
 */
public class JavaEeSdkExample {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // String.valueOf turns a missing header into the text "null" instead of failing; the
            // body is encoded as UTF-8 so that its byte length is what sendResponseHeaders
            // announces.
            byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Client client = ClientBuilder.newClient().register(new GluonAuthenticationFeature("example-server-key"));
        try {
            // get(String.class) reads the echoed body, so the printed text is the header as the
            // server saw it.
            String header = client.target("http://127.0.0.1:" + server.getAddress().getPort() + "/echo")
                    .request().get(String.class);
            System.out.println("Authorization header received by the endpoint: " + header);
        } finally {
            client.close();
            server.stop(0);
        }

        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        PushNotificationTarget topic = new PushNotificationTarget();
        topic.setType(PushNotificationTarget.Type.TOPIC);
        topic.setTopic("news");
        PushNotification good = new PushNotification();
        good.setExpirationType(PushNotification.ExpirationType.DAYS);
        good.setExpirationAmount(2);
        good.setTarget(topic);
        System.out.println("Violations of the good notification: " + validator.validate(good).size());

        PushNotificationTarget device = new PushNotificationTarget();
        device.setType(PushNotificationTarget.Type.SINGLE_DEVICE);
        PushNotification bad = new PushNotification();
        // Five weeks lies above the four-week bound the validation test accepts, and the
        // SINGLE_DEVICE target has no device token, so both expirationAmount and
        // target.deviceToken are reported.
        bad.setExpirationType(PushNotification.ExpirationType.WEEKS);
        bad.setExpirationAmount(5);
        bad.setTarget(device);
        // Violations come back as a Set, so the two lines may print in either order.
        for (ConstraintViolation<PushNotification> v : validator.validate(bad)) {
            System.out.println("Violation of the bad notification: " + v.getPropertyPath() + " " + v.getMessage());
        }
    }
}
