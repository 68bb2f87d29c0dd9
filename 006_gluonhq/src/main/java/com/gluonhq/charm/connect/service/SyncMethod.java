package com.gluonhq.charm.connect.service;

/**
 * The SyncMethod is used as value of the {@link Sync} annotation which is added
 * to Observables on a POJO model class.
 */
public enum SyncMethod {
    NONE,
    AUTO,
    AUTO_READ,
    AUTO_WRITE,
    /**
     * MANUAL is what the introspector assigns to unannotated observable fields.
     */
    MANUAL,
    MANUAL_READ,
    MANUAL_WRITE,
}
