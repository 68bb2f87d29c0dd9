// Stand-in for the maker's data-connection library: reads one object over REST.
package com.gluonhq.impl.connect.provider;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.JsonInputConverter;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.source.RestDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Performs the request of its data source and converts the body. For String the raw body text is
 * returned whatever the status; for Void the body is discarded; any other type is mapped from
 * JSON, and an HTTP status of 400 or more then fails with an IOException.
 *
 * @param <T> the object type
 */
public class RestObjectDataReader<T> implements ObjectDataReader<T> {

    private final RestDataSource restDataSource;
    private final Class<T> targetClass;

    public RestObjectDataReader(RestDataSource restDataSource, Class<T> targetClass) {
        this.restDataSource = restDataSource;
        this.targetClass = targetClass;
    }

    public RestDataSource getRestDataSource() {
        return restDataSource;
    }

    @Override
    public GluonObservableObject<T> newGluonObservableObject() {
        return new GluonObservableObject<>();
    }

    @Override
    public T readObject() throws IOException {
        try (InputStream in = restDataSource.getInputStream()) {
            if (targetClass == String.class) {
                return in == null ? null : targetClass.cast(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (restDataSource.getResponseCode() >= 400) {
                throw new IOException("HTTP " + restDataSource.getResponseCode() + " " + restDataSource.getResponseMessage());
            }
            if (targetClass == Void.class) {
                if (in != null) {
                    in.readAllBytes();
                }
                return null;
            }
            JsonInputConverter<T> converter = new JsonInputConverter<>(targetClass);
            converter.setInputStream(in);
            return converter.read();
        }
    }
}
