package com.gluonhq.connect.gluoncloud;

/**
 * A class that defines a sort key. Combines a field and a sort order.
 */
public class SortKey {
    /**
     * Neither value is checked for null and neither changes after construction.
     */
    private String field;
    private OrderConfiguration.Order order;

    public SortKey(String field, OrderConfiguration.Order order) {
        this.field = field;
        this.order = order;
    }

    /**
     * Returns the field on which the sort is to be applied.
     *
     * @return the field on which the sort is to be applied
     */
    public String getField() {
        return field;
    }

    /**
     * Returns the sort order that is to be applied.
     *
     * @return the sort order that is to be applied
     */
    public OrderConfiguration.Order getOrder() {
        return order;
    }
}
