// Stand-in for the maker's data-connection library: converts a JSON body into an object.
package com.gluonhq.connect.converter;

/**
 * Reads one JSON value and maps it onto the target class (beans through their setters). A
 * missing or empty body gives null.
 *
 * @param <T> the target type
 */
public class JsonInputConverter<T> extends InputStreamInputConverter<T> {

    private final Class<T> targetClass;

    public JsonInputConverter(Class<T> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read() {
        return (T) JsonConverter.fromJson(JsonConverter.readValue(getInputStream()), targetClass);
    }
}
