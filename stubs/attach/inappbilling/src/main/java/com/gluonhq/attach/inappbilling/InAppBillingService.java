// Stand-in for com.gluonhq.attach.inappbilling.InAppBillingService: a billing stand-in that
// always answers unpaid (products come back without purchases).
package com.gluonhq.attach.inappbilling;

import java.util.List;
import java.util.Optional;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.concurrent.Worker;

/**
 * Connects the application to the store of the platform for in-app purchases.
 */
public interface InAppBillingService {

    /** System property that, when true, makes {@link #create()} find no service, as on a platform without a store. */
    String UNAVAILABLE_PROPERTY = "com.gluonhq.attach.inappbilling.unavailable";

    /**
     * Returns a new in-app billing service.
     *
     * @return the service, present unless {@value #UNAVAILABLE_PROPERTY} is true
     */
    static Optional<InAppBillingService> create() {
        return Boolean.getBoolean(UNAVAILABLE_PROPERTY) ? Optional.empty() : Optional.of(new DesktopInAppBillingService());
    }

    /**
     * Sets the listener that receives the purchases found for the products.
     *
     * @param listener the listener, may be null
     */
    void setQueryResultListener(InAppBillingQueryResultListener listener);

    /**
     * Initializes the service with the store's public key and the products that can be bought.
     * {@link #readyProperty()} turns true afterwards.
     *
     * @param androidPublicKey the public key of the Android store, unused here
     * @param products the registered products
     */
    void initialize(String androidPublicKey, List<Product> products);

    /**
     * True once the service is initialized.
     *
     * @return the ready property
     */
    ReadOnlyBooleanProperty readyProperty();

    /**
     * Fetches the details of the registered products in the background; when done, the query
     * result listener receives the purchases found for them.
     *
     * @return the worker whose value is the list of products; it fails if the service is not ready
     */
    Worker<List<Product>> fetchProductDetails();
}
