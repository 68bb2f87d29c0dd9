/*
 * Serializes and deserializes instances of one class by reflection: introspect collects the fields
 * once, and every other method walks that field map, handing each field's JSON form to
 * SerializationUtils. introspect must run first, since with an empty map serialize gives empty
 * JSON and deserialize gives fresh instances with nothing set. Deserialization builds a new
 * instance through the no-argument constructor and fills each known field from the JSON.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.Json;

/**
 * Builds the metadata of a model class by reflection over its declared instance fields (plain
 * values and JavaFX properties), using SerializationUtils to read and write each field. The class
 * needs a no-argument constructor.
 */
public class ConnectObjectIntrospector<T> implements ConnectMetadata<T> {

    private final Class<T> clazz;
    /**
     * Field name to field, in declaration order from the class itself upward through its
     * superclasses; filled by introspect.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public ConnectObjectIntrospector(Class<T> clazz) {
        this.clazz = clazz;
    }

    public ConnectMetadata<T> introspect() {
        // Walks up to, but not including, Object; statics, transients and synthetic fields are
        // skipped, and a name already taken by a subclass field hides the superclass field of the
        // same name.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
                        && !fields.containsKey(field.getName())) {
                    // Lets the later get and set calls reach private fields; under modules this
                    // throws when the package is not opened.
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
        }
        // Returns this so the call can chain onto the constructor.
        return this;
    }

    @Override
    public JsonObject serialize(T t) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        try {
            for (Field field : fields.values()) {
                SerializationUtils.writeProperty(builder, field, t);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return builder.build();
    }

    @Override
    public T deserialize(JsonObject json) {
        T t = newInstance();
        // Keys missing from the JSON are skipped by addToObject, so those fields keep the values
        // the constructor gave them.
        for (String key : fields.keySet()) {
            addToObject(key, json, t);
        }
        return t;
    }

    @Override
    public Map<String, ObservableValue> getObservables(T t) {
        Map<String, ObservableValue> observables = new LinkedHashMap<>();
        try {
            for (Field field : fields.values()) {
                // Only fields declared with an observable type and holding a non-null value are
                // returned.
                if (ObservableValue.class.isAssignableFrom(field.getType()) && field.get(t) != null) {
                    observables.put(field.getName(), (ObservableValue) field.get(t));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return observables;
    }

    @Override
    public Object deserializeField(String key, JsonObject json) {
        Field field = fields.get(key);
        // A field that was not introspected, an absent key and a JSON null all give null.
        if (field == null || !json.containsKey(key) || json.isNull(key)) {
            return null;
        }
        // Lists are read by filling a throwaway instance through addToObject and taking the
        // field's value from it.
        if (List.class.equals(field.getType())) {
            T t = newInstance();
            addToObject(key, json, t);
            return get(field, t);
        }
        Object value = SerializationUtils.readObject(json, field);
        // Property values are unwrapped, so a StringProperty field holding "a" gives "a".
        return value instanceof ObservableValue ? ((ObservableValue) value).getValue() : value;
    }

    @Override
    public void addToObject(String key, JsonObject json, T target) {
        Field field = fields.get(key);
        // Unknown keys, a null target and keys absent from the JSON leave the target untouched; a
        // JSON null is still applied.
        if (field == null || target == null || !json.containsKey(key)) {
            return;
        }
        try {
            if (ObservableValue.class.isAssignableFrom(field.getType()) && field.get(target) == null) {
                // a property the constructor left unset is created from the JSON
                field.set(target, json.isNull(key) ? null : SerializationUtils.readObject(json, field));
            } else {
                // Every other field, including a property the constructor already created, is
                // handed to readProperty.
                SerializationUtils.readProperty(json, field, target);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JsonObject serializeField(String key, T t) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        Field field = fields.get(key);
        // An unknown key gives an empty JSON object rather than an error.
        if (field != null) {
            try {
                SerializationUtils.writeProperty(builder, field, t);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return builder.build();
    }

    private T newInstance() {
        try {
            // getDeclaredConstructor with setAccessible also reaches a private no-argument
            // constructor; a class without one fails with IllegalStateException on the first
            // deserialize.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName() + " (no-argument constructor needed)", e);
        }
    }

    private static Object get(Field field, Object t) {
        try {
            return field.get(t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
