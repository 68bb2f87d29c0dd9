// Stand-in for the maker's data-connection library: converts an input stream into one object.
package com.gluonhq.connect.converter;

import java.io.InputStream;

/**
 * Reads one object from the input stream that was set.
 *
 * @param <T> the result type
 */
public abstract class InputStreamInputConverter<T> {

    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /** Reads the object; failures are thrown unchecked. */
    public abstract T read();
}
