/*
 * Converts String values to and from JSON objects; a null string serializes to an empty object,
 * which deserializes back to null.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.util.Collections;
import java.util.Map;

import javafx.beans.value.ObservableValue;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;

/**
 * Metadata of String values, stored as {"value":"…"}. Strings cannot change in place, so a field
 * update carries the whole new value.
 */
public class ConnectMetadataString implements ConnectMetadata<String> {

    private static final String KEY = "value";

    @Override
    public JsonObject serialize(String s) {
        return s == null ? JsonObject.EMPTY_JSON_OBJECT : Json.createObjectBuilder().add(KEY, s).build();
    }

    @Override
    public String deserialize(JsonObject json) {
        return json.getString(KEY, null);
    }

    @Override
    public Map<String, ObservableValue> getObservables(String s) {
        return Collections.emptyMap();
    }

    @Override
    public Object deserializeField(String key, JsonObject json) {
        // A non-string value under the key, such as a number or a JSON null, gives null rather
        // than its text.
        return json.get(key) instanceof JsonString ? json.getString(key) : null;
    }

    /**
     * A String target cannot be changed, so a field update has nothing to set here.
     */
    @Override
    public void addToObject(String key, JsonObject json, String target) {
    }

    @Override
    public JsonObject serializeField(String key, String s) {
        return Json.createObjectBuilder().add(key, s).build();
    }
}
