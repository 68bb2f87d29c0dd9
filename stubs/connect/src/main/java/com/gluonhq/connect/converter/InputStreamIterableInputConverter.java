// Stand-in for the maker's data-connection library: converts an input stream into a sequence of objects.
package com.gluonhq.connect.converter;

import java.io.InputStream;

/**
 * Reads a sequence of objects from the input stream that was set.
 *
 * @param <E> the element type
 */
public abstract class InputStreamIterableInputConverter<E> implements Iterable<E> {

    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
