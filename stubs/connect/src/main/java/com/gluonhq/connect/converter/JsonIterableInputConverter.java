// Stand-in for the maker's data-connection library: converts a JSON array body into objects.
package com.gluonhq.connect.converter;

import javax.json.JsonArray;
import javax.json.JsonValue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a JSON array (a single value counts as an array of one) and maps each element onto the
 * target class. A missing or empty body gives no elements.
 *
 * @param <E> the element type
 */
public class JsonIterableInputConverter<E> extends InputStreamIterableInputConverter<E> {

    private final Class<E> targetClass;

    public JsonIterableInputConverter(Class<E> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<E> iterator() {
        JsonValue value = JsonConverter.readValue(getInputStream());
        List<E> elements = new ArrayList<>();
        if (value instanceof JsonArray) {
            for (JsonValue element : (JsonArray) value) {
                elements.add((E) JsonConverter.fromJson(element, targetClass));
            }
        } else if (value != null && value != JsonValue.NULL) {
            elements.add((E) JsonConverter.fromJson(value, targetClass));
        }
        return elements.iterator();
    }
}
