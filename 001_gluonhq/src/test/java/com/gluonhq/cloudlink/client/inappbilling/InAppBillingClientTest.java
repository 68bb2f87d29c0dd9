/*
 * Checks InAppBillingClient against the shared local server and a billing service that answers
 * that nothing is paid. The first test puts products.json on the server before creating the
 * client, then waits for the products to be registered. The second sets the property that makes
 * the service unavailable and expects the constructor to throw.
 */
package com.gluonhq.cloudlink.client.inappbilling;

import com.gluonhq.attach.inappbilling.InAppBillingService;
import com.gluonhq.cloudlink.client.data.CloudTestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * In-app billing set up from the local server's client info, with the billing stand-in that
 * answers unpaid.
 */
class InAppBillingClientTest extends CloudTestSupport {

    @Test
    void registersProductsFromClientInfoAndNothingIsPaid() throws Exception {
        // One consumable product, gold, must be on the server before registerProducts runs.
        SERVER.putFile("products.json", "[{\"id\":\"gold\",\"type\":\"CONSUMABLE\"}]".getBytes(StandardCharsets.UTF_8));
        InAppBillingClient client = new InAppBillingClient();
        client.registerProducts();
        // Registration finishes asynchronously, so the test waits for the single product.
        await(() -> client.getProducts().size() == 1);
        assertEquals("gold", client.getProducts().get(0).getId());
        assertTrue(fx(() -> client.getService().readyProperty().get()));
        // No product orders, since nothing is reported as paid.
        assertTrue(fx(() -> client.getProductOrders().isEmpty()));
    }

    @Test
    void withoutBillingServiceTheClientCannotBeMade() throws Exception {
        with(InAppBillingService.UNAVAILABLE_PROPERTY, "true",
                () -> assertThrows(IllegalStateException.class, InAppBillingClient::new));
    }
}
