package com.gluonhq.charm.connect.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If an POJO model class contains JavaFX Observables, this annotation
 * needs to be added to indicate the {@link SyncMethod} to use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Sync {
    
    /**
     * Has no default, so annotated fields must name a method; unannotated observable fields are
     * grouped as MANUAL.
     */
    SyncMethod value();
}
