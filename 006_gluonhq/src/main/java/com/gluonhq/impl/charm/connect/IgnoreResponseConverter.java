/*
 * Consumes a response without reading it: initialize() keeps the stream and get() closes it and
 * yields null. initialize() must be called before get().
 */
package com.gluonhq.impl.charm.connect;

import io.datafx.io.converter.InputStreamConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IgnoreResponseConverter extends InputStreamConverter<Void> {
    
    private static final Logger LOG = NetworkLogger.getLogger();
    
    private InputStream input;

    @Override
    public void initialize(InputStream input) throws IOException {
        this.input = input;
    }

    @Override
    public Void get() {
        try {
            input.close();
        } catch (IOException e) {
            // A failed close is only logged, so get() still returns null normally.
            LOG.log(Level.WARNING, "Failed to close input stream.", e);
        }
        return null;
    }

    public boolean next() {
        return false;
    }

}
