// Stand-in for the desktop implementation of com.gluonhq.attach.inappbilling.InAppBillingService:
// there is no store here, so no product is ever paid.
package com.gluonhq.attach.inappbilling;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

/**
 * Keeps the registered products and reports no purchases for them. Needs the JavaFX toolkit for
 * {@link #fetchProductDetails()}, which fails before {@link #initialize(String, List)}.
 */
final class DesktopInAppBillingService implements InAppBillingService {

    private static final Logger LOG = Logger.getLogger(DesktopInAppBillingService.class.getName());

    private final ReadOnlyBooleanWrapper ready = new ReadOnlyBooleanWrapper(this, "ready");
    private volatile List<Product> products;
    private volatile InAppBillingQueryResultListener listener;

    @Override
    public void setQueryResultListener(InAppBillingQueryResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void initialize(String androidPublicKey, List<Product> products) {
        this.products = products == null ? List.of() : List.copyOf(products);
        LOG.log(Level.INFO, "In-app billing initialized with {0} products", this.products.size());
        // later, as a store connection would, so listeners added right after this call see it
        Platform.runLater(() -> ready.set(true));
    }

    @Override
    public ReadOnlyBooleanProperty readyProperty() {
        return ready.getReadOnlyProperty();
    }

    @Override
    public Worker<List<Product>> fetchProductDetails() {
        List<Product> registered = products;
        Task<List<Product>> task = new Task<>() {
            @Override
            protected List<Product> call() {
                return new ArrayList<>(registered);
            }
        };
        // There is no store here, so no product has been bought.
        task.setOnSucceeded(e -> {
            InAppBillingQueryResultListener l = listener;
            if (l != null) {
                l.onQueryResultReceived(new InAppBillingQueryResult(List.of()));
            }
        });
        Thread thread = new Thread(task, "in-app-billing-fetch");
        thread.setDaemon(true);
        thread.start();
        return task;
    }
}
