/*
 * Scans the fields declared directly on one class for JavaFX values that are both writable and
 * observable, and groups them by sync method in a fresh SyncMethodMetadata. Fields without a Sync
 * annotation are grouped under MANUAL. Inaccessible fields are made accessible inside a privileged
 * action; any that cannot be are logged and left out.
 */
package com.gluonhq.impl.charm.connect;

import com.gluonhq.charm.connect.service.Sync;
import com.gluonhq.charm.connect.service.SyncMethod;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;

public class ObservableIntrospector {

    private static final Logger LOG = Logger.getLogger(ObservableIntrospector.class.getName());
    
    private final Class<?> klass;

    /**
     * Create a new introspector that examines a class to look for JavaFX Observables.
     * @param klass a non-null, non-native class to be examined
     */
    public ObservableIntrospector(Class<?> klass) {
        this.klass = klass;
    }

    /**
     * Examines the class given in the constructor and returns the 
     * SyncMethodMetadata for it.
     * @return a filled or empty SyncMethodMetadata
     */
    public SyncMethodMetadata introspect() {
        SyncMethodMetadata metadata = new SyncMethodMetadata<>();
        // Only fields declared on this class are examined; inherited fields are not.
        for (final Field field : klass.getDeclaredFields()) {
            // Both checks must pass, so a read-only observable or a plain writable value is
            // skipped.
            if (WritableValue.class.isAssignableFrom(field.getType())
                    && ObservableValue.class.isAssignableFrom(field.getType())) {
                SyncMethod syncMethod = SyncMethod.MANUAL;
                if (field.isAnnotationPresent(Sync.class)) {
                    syncMethod = field.getAnnotation(Sync.class).value();
                }
                if (!field.isAccessible()) {
                    boolean succeeded = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
                        try {
                            field.setAccessible(true);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    });
                    if (!succeeded) {
                        LOG.log(Level.WARNING, "Could not make inaccessible field {0}.{1} accessible", new Object[]{klass.getName(), field.getName()});
                        // Skipping here keeps unusable fields out of every group.
                        continue;
                    }
                }
                // getFields creates the list on first use, so no null check is needed.
                metadata.getFields(syncMethod).add(field);
            }
        }
        return metadata;
    }

}
