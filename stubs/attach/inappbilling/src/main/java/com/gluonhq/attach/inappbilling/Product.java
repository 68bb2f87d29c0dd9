// Stand-in for com.gluonhq.attach.inappbilling.Product: a product that can be bought in the app.
package com.gluonhq.attach.inappbilling;

/**
 * A product that can be bought in the app, read from JSON by its {@code id} and {@code type}.
 */
public class Product {

    private String id;
    private String type;

    /**
     * Creates an empty product.
     */
    public Product() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
