// Stand-in for com.gluonhq.attach.inappbilling.ProductOrder: the purchase of a product.
package com.gluonhq.attach.inappbilling;

/**
 * The purchase of a product.
 */
public class ProductOrder {

    private Product product;

    /**
     * Creates an order without a product.
     */
    public ProductOrder() {
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
