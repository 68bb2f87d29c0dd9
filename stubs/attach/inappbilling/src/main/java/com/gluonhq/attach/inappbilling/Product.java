// Stand-in for com.gluonhq.attach.inappbilling.Product: a product that can be bought in the app.
package com.gluonhq.attach.inappbilling;

/**
 * A product that can be bought in the app, read from JSON by its {@code id}.
 */
public class Product {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
