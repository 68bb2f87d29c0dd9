/*
 * Wraps a response stream in a JSON reader for subclasses to read in get(), and keeps the metadata
 * they use to deserialize payloads. The constructor stores the metadata and initialize() must run
 * before get() so that the reader exists. When finest logging is on, the whole stream is first
 * read into a string and logged.
 */
package com.gluonhq.impl.charm.connect;

import io.datafx.io.converter.InputStreamConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonReader;

public abstract class DataProxyJsonConverter<U, P> extends InputStreamConverter<P> {


    private static final Logger LOGGER = Logger.getLogger(DataProxyJsonConverter.class.getName());
    
    private final CharmConnectMetadata<U> metadata;
    protected JsonReader reader;

    public DataProxyJsonConverter(CharmConnectMetadata<U> metadata) {
        this.metadata = metadata;
    }

    public CharmConnectMetadata<U> getMetadata() {
        return metadata;
    }
    
    public void setDebug(boolean debug) {
        // The logger is static, so this switches logging for every instance of this class at once.
        LOGGER.setLevel(debug ? Level.FINEST : Level.INFO);
    }
    
    @Override
    public void initialize(InputStream input) throws IOException {
        if (LOGGER.isLoggable(Level.FINEST)) {
            // The "\\A" delimiter makes the whole stream one token; an empty stream has no token,
            // hence the "" fallback.
            Scanner s = new Scanner(input).useDelimiter("\\A");
            String response = s.hasNext() ? s.next() : "";
            LOGGER.log(Level.FINEST, "Response = {0}", response);
            // The stream has already been consumed, so the reader must be built over the buffered
            // string.
            reader = Json.createReader(new StringReader(response));
        } else {
            reader = Json.createReader(input);
        }
    }
    
    public boolean next() {
        return false;
    }

    
}
