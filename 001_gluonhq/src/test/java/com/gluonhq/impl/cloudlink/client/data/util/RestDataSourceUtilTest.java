/*
 * Pins down how RestDataSourceUtil picks a converter for a response, using data sources built by
 * answer() that expose only a status code and Content-Type. A String or Void target decides the
 * converter before the status is looked at. A 204 status then gives void, and otherwise the media
 * type decides. List answers accept JSON only.
 */
package com.gluonhq.impl.cloudlink.client.data.util;

import com.gluonhq.connect.converter.JsonInputConverter;
import com.gluonhq.connect.converter.JsonIterableInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;
import com.gluonhq.connect.converter.VoidInputConverter;
import com.gluonhq.connect.source.RestDataSource;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The converter a remote function's answer is read with: by target class first, then by status,
 * then by Content-Type.
 */
class RestDataSourceUtilTest {

    @Test
    void objectConverterFollowsTargetClassThenStatusThenContentType() {
        // A String target gives "string" even for a 204 with a JSON type, so the target class is
        // checked before the status.
        assertEquals("string", RestDataSourceUtil.getConverterType(String.class, answer(204, "application/json")));
        // Void gives "void" even with status 200 and a JSON body type.
        assertEquals("void", RestDataSourceUtil.getConverterType(Void.class, answer(200, "application/json")));
        // For other targets, 204 gives "void" whatever the Content-Type.
        assertEquals("void", RestDataSourceUtil.getConverterType(Map.class, answer(204, "text/plain")));
        // Parameters after the semicolon do not affect the match on application/json.
        assertEquals("json", RestDataSourceUtil.getConverterType(Map.class, answer(200, "application/json; charset=UTF-8")));
        // A null target class falls through to the media type, here text/plain giving "string".
        assertEquals("string", RestDataSourceUtil.getConverterType(null, answer(200, "text/plain; charset=UTF-8")));
        // text/html also reads as "string", not only text/plain.
        assertEquals("string", RestDataSourceUtil.getConverterType(Map.class, answer(200, "text/html")));
        // A response with no Content-Type header is read as JSON.
        assertEquals("json", RestDataSourceUtil.getConverterType(Map.class, answer(200, null)));
        // A media type that matches neither JSON nor text throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> RestDataSourceUtil.getConverterType(Map.class, answer(200, "image/png")));

        // Given a data source, getConverter picks the converter from the response, here a JSON
        // converter because there is no Content-Type.
        assertInstanceOf(JsonInputConverter.class, RestDataSourceUtil.getConverter(Map.class, answer(200, null)));
        assertInstanceOf(StringInputConverter.class, RestDataSourceUtil.getConverter(String.class, "string"));
        assertInstanceOf(VoidInputConverter.class, RestDataSourceUtil.getConverter(Void.class, "void"));
        // Given a type name, getConverter throws for a name that is not one of the known ones.
        assertThrows(IllegalStateException.class, () -> RestDataSourceUtil.getConverter(Map.class, "xml"));
    }

    @Test
    void listConverterReadsJsonOnly() {
        assertEquals("json", RestDataSourceUtil.getIterableConverterType(answer(200, "application/json")));
        assertEquals("json", RestDataSourceUtil.getIterableConverterType(answer(200, null)));
        // Unlike the single-object case, text/plain is rejected for lists.
        assertThrows(IllegalStateException.class, () -> RestDataSourceUtil.getIterableConverterType(answer(200, "text/plain")));
        assertInstanceOf(JsonIterableInputConverter.class, RestDataSourceUtil.getIterableConverter(Map.class, answer(200, null)));
    }

    /** A data source that has received an answer with this status and Content-Type. */
    private static RestDataSource answer(int status, String contentType) {
        // Only the status code and the response headers are overridden, which is all the converter
        // choice reads.
        return new RestDataSource() {
            @Override
            public int getResponseCode() {
                return status;
            }

            @Override
            public Map<String, List<String>> getResponseHeaders() {
                // Map.of rejects null values, so a missing type must be an empty map rather than a
                // null entry.
                return contentType == null ? Map.of() : Map.of("Content-Type", List.of(contentType));
            }
        };
    }
}
