/*
 * Holds the in-app billing settings read from the cloud: the Android public key and the product
 * list, both plain fields set and read through accessors and null until set.
 */
package com.gluonhq.impl.cloudlink.client.inappbilling;

import com.gluonhq.attach.inappbilling.Product;

import java.util.List;

/**
 * The in-app billing settings of the application, as the cloud returns them.
 */
public class ClientInfo {

    private String androidPublicKey;
    private List<Product> products;

    public String getAndroidPublicKey() {
        return androidPublicKey;
    }

    public void setAndroidPublicKey(String androidPublicKey) {
        this.androidPublicKey = androidPublicKey;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
