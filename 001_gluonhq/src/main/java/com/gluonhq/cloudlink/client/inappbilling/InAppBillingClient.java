package com.gluonhq.cloudlink.client.inappbilling;

import com.gluonhq.attach.inappbilling.InAppBillingQueryResult;
import com.gluonhq.attach.inappbilling.InAppBillingQueryResultListener;
import com.gluonhq.attach.inappbilling.InAppBillingService;
import com.gluonhq.attach.inappbilling.Product;
import com.gluonhq.attach.inappbilling.ProductOrder;
import com.gluonhq.attach.util.Platform;
import com.gluonhq.connect.ConnectStateEvent;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.inappbilling.ClientInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;

/**
 * The {@code InAppBillingClient} allows starting in-app purchases by bridging
 * between Gluon CloudLink and Attach In-App Billing.
 */
public class InAppBillingClient {

    private static final Logger LOG = Logger.getLogger(InAppBillingClient.class.getName());

    private final InAppBillingService inAppBillingService;

    /**
     * Set once by the first registerProducts call and never cleared, so later calls only validate
     * credentials and return, even if the first CloudLink request failed.
     */
    private final AtomicBoolean registrationStarted = new AtomicBoolean();

    private final ObservableList<Product> products = FXCollections.observableArrayList();
    private final ObservableList<ProductOrder> productOrders = FXCollections.observableArrayList();

    private final LocalInAppBillingQueryResultListener localInAppBillingQueryResultListener = new LocalInAppBillingQueryResultListener();

    /**
     * Constructs a new {@code InAppBillingClient}.
     *
     * @throws IllegalStateException if the in-app-billing plugin is not added.
     */
    public InAppBillingClient() {
        // Fails at construction rather than at first use, so every later method can rely on a
        // non-null service.
        inAppBillingService = InAppBillingService.create().orElseThrow(() ->
                new IllegalStateException("Attach In-App Billing Service is not available. " +
                        "Please make sure that the 'in-app-billing' plugin is configured in the Gluon Mobile project."));
    }
    
    /**
     * Initializes Attach In-App-Billing with the public key and the product
     * identifiers, obtained from CloudLink, and fetches the details of all
     * purchasable products.
     */
    public void registerProducts() {
        final CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
        cloudLinkConfiguration.validateCredentials();

        // compareAndSet lets only one caller through, even when several threads call this at the
        // same time.
        if (registrationStarted.compareAndSet(false, true)) {
            // The listener goes on before the service is initialized, so no query result that
            // arrives after initialization is missed.
            inAppBillingService.setQueryResultListener(localInAppBillingQueryResultListener);

            RestClient client = RestClient.create()
                    .host(cloudLinkConfiguration.getHost("inappbilling"))
                    .path("/client/info")
                    .method("GET")
                    .queryParam("platform", Platform.getCurrent().name())
                    .readTimeout(30000)
                    .connectTimeout(60000)
                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
            
            GluonObservableObject<ClientInfo> clientInfo = DataProvider.retrieveObject(client.createObjectDataReader(ClientInfo.class));

            clientInfo.setOnFailed(event -> {
                // A failed request is only logged; products stays empty and this instance does not
                // retry.
                LOG.log(Level.WARNING, "Failed to retrieve in-app configuration from Gluon CloudLink.", ((ConnectStateEvent) event).getSource().getException());
            });
            clientInfo.setOnSucceeded(event -> {
                // Initialize the service with results
                inAppBillingService.initialize(clientInfo.get().getAndroidPublicKey(), clientInfo.get().getProducts());
                // Product details are fetched on each change of ready to true, and each such
                // change starts a new fetch.
                inAppBillingService.readyProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        final Worker<List<Product>> productsWorker = inAppBillingService.fetchProductDetails();
                        productsWorker.stateProperty().addListener((obs2, ov2, nv2) -> {
                            if (nv2 == Worker.State.SUCCEEDED) {
                                // setAll replaces the whole list, so observers see one replacement
                                // and never a mix of old and new products.
                                products.setAll(productsWorker.getValue());
                            } else if (nv2 == Worker.State.CANCELLED) {
                                LOG.log(Level.WARNING, "Fetching in-app product details was cancelled.");
                            } else if (nv2 == Worker.State.FAILED) {
                                LOG.log(Level.WARNING, "Failed to fetch in-app product details.", productsWorker.getException());
                            }
                        });
                    }
                });
            });
        }
    }

    /**
     * Returns the {@link InAppBillingService} which is used by the client for
     * initializing purchases.
     * 
     * @return the in-app billing service
     */
    public InAppBillingService getService() {
        return inAppBillingService;
    }

    /**
     * Returns the list of {@link Product}s that can be purchased in this app.
     * 
     * @return the list of products that can be purchased
     */
    public ObservableList<Product> getProducts() {
        return products;
    }

    /**
     * Returns the list of {@link ProductOrder}s with the current state of
     * purchased products.
     * 
     * @return a list of product orders
     */
    public ObservableList<ProductOrder> getProductOrders() {
        return productOrders;
    }

    /**
     * Receives every query result from the service once registerProducts has set it as listener.
     */
    private final class LocalInAppBillingQueryResultListener implements InAppBillingQueryResultListener {

        @Override
        public void onQueryResultReceived(InAppBillingQueryResult result) {
            // Each result replaces all orders instead of adding to them, so the list mirrors only
            // the latest query.
            productOrders.setAll(result.getProductOrders());
        }
    }

}
