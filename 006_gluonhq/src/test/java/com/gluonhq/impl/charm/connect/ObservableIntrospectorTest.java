/*
 * Checks how ObservableIntrospector sorts a class's fields into groups by their sync method,
 * working from the class alone and without an instance.
 */
package com.gluonhq.impl.charm.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gluonhq.charm.connect.service.Sync;
import com.gluonhq.charm.connect.service.SyncMethod;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.Test;

class ObservableIntrospectorTest {

    /**
     * Model has one field for each case: annotated AUTO (one set, one null), annotated NONE, an
     * unannotated writable property, a read-only property and a plain String. Since tags and
     * hidden are null yet still grouped, grouping goes by declared field type and annotation, not
     * by value.
     */
    static class Model {
        @Sync(SyncMethod.AUTO)
        private final StringProperty title = new SimpleStringProperty();
        @Sync(SyncMethod.AUTO)
        private ListProperty<String> tags;
        @Sync(SyncMethod.NONE)
        private IntegerProperty hidden;
        private final IntegerProperty count = new SimpleIntegerProperty();
        private ReadOnlyStringProperty readOnly;
        private String plain;
    }

    /**
     * Sorting makes the result order-independent. An empty group joins to the empty string.
     */
    private static String names(List<Field> fields) {
        // getDeclaredFields promises no order
        return fields.stream().map(Field::getName).sorted().collect(Collectors.joining(" "));
    }

    @Test
    void groupsWritableObservableFieldsBySyncMethod() {
        SyncMethodMetadata<?> metadata = new ObservableIntrospector(Model.class).introspect();
        assertEquals("tags title", names(metadata.getFields(SyncMethod.AUTO)));
        assertEquals("hidden", names(metadata.getFields(SyncMethod.NONE)));
        // unannotated observable fields are MANUAL; read-only and plain fields are left out
        assertEquals("count", names(metadata.getFields(SyncMethod.MANUAL)));
        // No field asks for AUTO_READ, so its group is empty.
        assertEquals("", names(metadata.getFields(SyncMethod.AUTO_READ)));
    }
}
