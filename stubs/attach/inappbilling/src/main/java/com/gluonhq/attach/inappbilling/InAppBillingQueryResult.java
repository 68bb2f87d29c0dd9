// Stand-in for com.gluonhq.attach.inappbilling.InAppBillingQueryResult: the purchases found.
package com.gluonhq.attach.inappbilling;

import java.util.List;

/**
 * The result of a query for the purchases of the registered products.
 */
public class InAppBillingQueryResult {

    private final List<ProductOrder> productOrders;

    InAppBillingQueryResult(List<ProductOrder> productOrders) {
        this.productOrders = List.copyOf(productOrders);
    }

    /**
     * Returns the orders of the products that were bought.
     *
     * @return the product orders, empty when nothing was bought
     */
    public List<ProductOrder> getProductOrders() {
        return productOrders;
    }
}
