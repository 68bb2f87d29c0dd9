/*
 * Turns a server-sent event stream into DataSkel records, one per call to get(). initialize()
 * wraps the stream in a UTF-8 line reader that get() then consumes line by line, so initialize
 * must run first. An 'event' line names the type, and for add and remove the following 'data:'
 * line carries either a JSON envelope with the item or just its uid.
 */
package com.gluonhq.impl.charm.connect;

import io.datafx.io.converter.InputStreamConverter;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;

public class SseDataProxyJsonConverter<P> extends InputStreamConverter<DataSkel<P>> {

    private static final Logger LOG = Logger.getLogger(SseDataProxyJsonConverter.class.getName());

    private final Class<P> clazz;
    /**
     * Set by initialize() and shared by successive get() calls, so each call resumes reading where
     * the previous one stopped.
     */
    private BufferedReader reader;

    public SseDataProxyJsonConverter(Class<P> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void initialize(InputStream inputStream) throws IOException {
        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    @Override
    public DataSkel<P> get() {
        try {
            String entry = reader.readLine();
            if (entry == null) {
                // A null line means the end of the stream; throwing here lets the catch below turn
                // it into the UncheckedIOException that stops the reader loop.
                throw new EOFException("The event stream was closed.");
            }
            LOG.log(Level.FINE, "GET asked on converter, return {0}", entry);
            if (entry != null && entry.startsWith("event")) {
                // Skips the six characters of 'event:' and trims, so 'event: add' gives the type
                // 'add'.
                String type = entry.substring(6).trim();
                LOG.log(Level.FINE, "Type = {0}", type);

                if (type.startsWith("add")) {
                    // The data line must directly follow the event line; any other line is
                    // consumed here and the call returns null.
                    String line = reader.readLine();
                    LOG.log(Level.FINE, "Line after add: {0}", line);
                    if (line != null && line.startsWith("data:")) {
                        String data = line.substring(5);
                        LOG.log(Level.FINE, "data = {0}", data);
                        JsonReader jsonReader = null;
                        try {
                            // JSON parse errors are unchecked and are not caught by the
                            // IOException handler below, so they reach the caller as they are.
                            jsonReader = Json.createReader(new StringReader(data));
                            JsonObject readObject = jsonReader.readObject();
                            // The envelope holds the item as a JSON string under jsonPayload, plus
                            // its uid; that string is parsed a second time into an object and
                            // mapped to an instance of clazz.
                            JsonString jsonPayload = readObject.getJsonString("jsonPayload");
                            JsonString uid = readObject.getJsonString("uid");
                            JsonReader proxyReader = Json.createReader(new StringReader(jsonPayload.getString()));
                            JsonObject proxy = proxyReader.readObject();
                            ObjectMapper<P> mapper = ObjectMapper.getOrCreate(clazz);
                            P payload = mapper.readValue(proxy);
                            DataSkel dataSkel = new DataSkel<>();
                            dataSkel.setOperation(DataSkel.Operation.ADD);
                            // The whole envelope text is kept, not just the inner jsonPayload.
                            dataSkel.setJsonPayload(data);
                            dataSkel.setPayload(payload);
                            dataSkel.setUid(uid.getString());
                            LOG.log(Level.FINE, "SSEConverter will return: {0}", dataSkel);
                            return dataSkel;
                        } finally {
                            if (jsonReader != null) {
                                jsonReader.close(); // close as soon as read
                            }
                        }
                    }
                } else if (type.startsWith("remove")) {
                    String line = reader.readLine();
                    LOG.log(Level.FINE, "Line after remove: {0}", line);
                    if (line != null && line.startsWith("data:")) {
                        // For a remove the data line is only the uid; trimming drops the space in
                        // 'data: abc', giving 'abc'.
                        String data = line.substring(5).trim();
                        LOG.log(Level.FINE, "data = {0}", data);
                        DataSkel dataSkel = new DataSkel<>();
                        dataSkel.setOperation(DataSkel.Operation.REMOVE);
                        dataSkel.setUid(data);
                        return dataSkel;
                    }
                } else {
                    LOG.log(Level.INFO, "Can't process type: {0}", type);
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            // get() cannot throw IOException, so the provider gets it unchecked and marks the list
            // FAILED.
            throw new UncheckedIOException(ex);
        }
        // Null means nothing to apply: a non-event line, an unknown type or a missing data line.
        return null;
    }

    /**
     * Always true: the end of the stream is reported by get(), which then throws.
     */
    public boolean next() {
        return true;
    }

}
