/*
 * Read- and write-through choices for single objects and for whole lists.
 */
package com.gluonhq.cloudlink.client.data;

public enum SyncFlag {
    OBJECT_READ_THROUGH, OBJECT_WRITE_THROUGH, LIST_READ_THROUGH, LIST_WRITE_THROUGH
}
