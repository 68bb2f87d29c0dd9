// Stand-in for the maker's data-connection library: a converter that discards the body.
package com.gluonhq.connect.converter;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads and discards the stream, and returns null.
 */
public class VoidInputConverter extends InputStreamInputConverter<Void> {

    @Override
    public Void read() {
        try {
            if (getInputStream() != null) {
                getInputStream().readAllBytes();
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
