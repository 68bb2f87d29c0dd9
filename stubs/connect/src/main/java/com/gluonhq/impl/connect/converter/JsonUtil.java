// Stand-in for the maker's data-connection library: JSON reading helpers.
package com.gluonhq.impl.connect.converter;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonValue;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Creates UTF-8 JSON readers and reads whole JSON values.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /** A UTF-8 reader over the stream; a null stream reads as an empty document. */
    public static JsonReader createJsonReader(InputStream inputStream) {
        InputStream in = inputStream == null ? new ByteArrayInputStream(new byte[0]) : inputStream;
        return Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Reads one JSON value, or null when the stream is null or holds only white space. */
    public static JsonValue readValue(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            if (text.isBlank()) {
                return null;
            }
            try (JsonReader reader = Json.createReader(new java.io.StringReader(text))) {
                return reader.readValue();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
