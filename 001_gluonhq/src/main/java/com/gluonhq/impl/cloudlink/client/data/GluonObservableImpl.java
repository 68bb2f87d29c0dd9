package com.gluonhq.impl.cloudlink.client.data;

/**
 * An observable of the cloud client, known to the cloud by its identifier.
 */
public interface GluonObservableImpl<T> {

    String getIdentifier();
}
