package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.io.StringReader;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Converts objects of one type to and from JSON, as a whole or one field at a time, and exposes
 * their JavaFX observable fields.
 */
public interface ConnectMetadata<T> {

    JsonObject serialize(T t);

    T deserialize(JsonObject json);

    default T deserialize(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return deserialize(reader.readObject());
        }
    }

    /**
     * The observable fields of the object, by field name.
     */
    Map<String, ObservableValue> getObservables(T t);

    /**
     * The plain value of one field read from the JSON (property values unwrapped).
     */
    Object deserializeField(String key, JsonObject json);

    /**
     * Sets one field of target from the JSON; property fields are updated in place.
     */
    void addToObject(String key, JsonObject json, T target);

    JsonObject serializeField(String key, T t);
}
