/*
 * Modes that decide whether DataClient sends changes to the cloud or keeps them local.
 */
package com.gluonhq.cloudlink.client.data;

public enum OperationMode {
    CLOUD_FIRST, CLOUD_ONLY, LOCAL_ONLY
}
