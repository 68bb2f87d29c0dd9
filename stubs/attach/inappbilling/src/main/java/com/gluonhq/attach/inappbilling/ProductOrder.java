// Stand-in for com.gluonhq.attach.inappbilling.ProductOrder: the purchase of a product.
package com.gluonhq.attach.inappbilling;

/**
 * The purchase of a product. None is ever made here, as the billing stand-in answers unpaid.
 */
public class ProductOrder {
}
