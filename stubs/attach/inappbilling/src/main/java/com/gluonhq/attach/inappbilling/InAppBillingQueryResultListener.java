// Stand-in for com.gluonhq.attach.inappbilling.InAppBillingQueryResultListener.
package com.gluonhq.attach.inappbilling;

/**
 * Receives the result of a purchase query.
 */
public interface InAppBillingQueryResultListener {

    /**
     * Called on the JavaFX application thread with the purchases found.
     *
     * @param result the query result
     */
    void onQueryResultReceived(InAppBillingQueryResult result);
}
