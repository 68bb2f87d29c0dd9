/*
 * Converts maps to and from JSON by delegating each entry to SerializationUtils, and lists the
 * entries whose values are observable. Serialization writes every entry under its key;
 * deserialization rebuilds each value from its nested object. Field updates replace plain entries
 * but set existing properties in place.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Metadata of maps: each entry is stored as {"key":{"value":…,"type":"…"}}, so the value comes
 * back with its Java type.
 */
public class ConnectMetadataMap implements ConnectMetadata<Map> {

    @Override
    public JsonObject serialize(Map map) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // The raw Map type forces a cast per entry, and keys are written as their String.valueOf
        // text, so a null key is written under "null".
        for (Object entry : map.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            SerializationUtils.writeProperty(builder, String.valueOf(e.getKey()), e.getValue());
        }
        return builder.build();
    }

    @Override
    public Map deserialize(JsonObject json) {
        // Always a new HashMap with String keys, whatever map type was serialized, so the original
        // entry order is not kept.
        Map<String, Object> map = new HashMap<>();
        SerializationUtils.deserializeJsonObjectToMap(json, map);
        return map;
    }

    @Override
    public Map<String, ObservableValue> getObservables(Map map) {
        Map<String, ObservableValue> observables = new LinkedHashMap<>();
        for (Object entry : map.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            // Only entries whose value is itself an ObservableValue are listed; the LinkedHashMap
            // keeps the map's iteration order.
            if (e.getValue() instanceof ObservableValue) {
                observables.put(String.valueOf(e.getKey()), (ObservableValue) e.getValue());
            }
        }
        return observables;
    }

    @Override
    public Object deserializeField(String key, JsonObject json) {
        // Anything other than a nested JSON object, including a missing key, gives null; a rebuilt
        // property is unwrapped to its plain value.
        Object value = json.get(key) instanceof JsonObject ? SerializationUtils.deserializeMapInfo(json.getJsonObject(key)) : null;
        return value instanceof ObservableValue ? ((ObservableValue) value).getValue() : value;
    }

    @Override
    public void addToObject(String key, JsonObject json, Map target) {
        Object current = target.get(key);
        // An existing property keeps its identity, so listeners on it see the new value; otherwise
        // the entry is replaced only when the JSON holds an object for the key, and a missing key
        // leaves the target unchanged.
        if (current instanceof Property) {
            ((Property) current).setValue(deserializeField(key, json));
        } else if (json.get(key) instanceof JsonObject) {
            target.put(key, SerializationUtils.deserializeMapInfo(json.getJsonObject(key)));
        }
    }

    @Override
    public JsonObject serializeField(String key, Map map) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        SerializationUtils.writeProperty(builder, key, map.get(key));
        return builder.build();
    }
}
