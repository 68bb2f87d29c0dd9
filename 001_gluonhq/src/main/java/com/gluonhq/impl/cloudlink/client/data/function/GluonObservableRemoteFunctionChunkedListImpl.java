/*
 * Observable list filled one chunk at a time, where each chunk is a string holding one item.
 * offerChunk parses a chunk with the converter and appends the result; until a converter exists,
 * chunks are held in arrival order. setContentType picks a JSON converter when none was supplied
 * and then replays the held chunks, so items that arrive before the response headers are not lost.
 * Both methods are synchronized on the list, which keeps a chunk from slipping in between the
 * converter being set and the replay.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunctionChunkedList;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.JsonInputConverter;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GluonObservableRemoteFunctionChunkedListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

    private final RemoteFunctionChunkedList function;
    private final Class<E> targetClass;
    /**
     * Null when built with a target class; set once by setContentType, after which chunks are
     * parsed immediately.
     */
    private InputStreamInputConverter<E> converter;

    /**
     * Chunks received while no converter exists, kept in arrival order and emptied by the replay
     * in setContentType.
     */
    private List<String> initialChunks = new ArrayList<>();

    public GluonObservableRemoteFunctionChunkedListImpl(RemoteFunctionChunkedList function, Class<E> targetClass) {
        this.function = function;
        this.targetClass = targetClass;
        this.converter = null;
    }

    public GluonObservableRemoteFunctionChunkedListImpl(RemoteFunctionChunkedList function,
                                                        InputStreamInputConverter<E> converter) {
        this.function = function;
        this.targetClass = null;
        this.converter = converter;
    }

    @Override
    public String getIdentifier() {
        return function.getFunctionName();
    }

    RemoteFunctionChunkedList getFunction() {
        return function;
    }

    public synchronized void offerChunk(final String chunk) {
        if (converter == null) {
            initialChunks.add(chunk);
        } else {
            // Each chunk is parsed as UTF-8 from its own stream, reusing the one converter
            // instance; the result, possibly null, is appended with super.add.
            InputStream inputStream = new ByteArrayInputStream(chunk.getBytes(Charset.forName("UTF-8")));

            converter.setInputStream(inputStream);
            super.add(converter.read());
        }
    }

    synchronized void setContentType(String contentType) {
        // Does nothing when a converter is already set, such as one supplied to the constructor.
        if (converter == null) {
            // Chunked is only possible with Json. If not json, throw exception.
            if (contentType != null) {
                // Any type starting with application/json is accepted, so "application/json;
                // charset=UTF-8" also gets a JSON converter; other types throw and the held chunks
                // are kept.
                if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                    converter = new JsonInputConverter<>(targetClass);
                } else {
                    throw new IllegalStateException("Could not determine " +
                            "InputConverter based on Content-Type: " + contentType);
                }
            } else {
                // If content type was not set, use json as a default
                converter = new JsonInputConverter<>(targetClass);
            }

            // The converter is now non-null, so each replayed offerChunk parses its chunk instead
            // of queuing it again, and the reentrant lock allows the call. Removing through the
            // iterator avoids a ConcurrentModificationException.
            Iterator<String> initialChunksIter = initialChunks.iterator();
            while (initialChunksIter.hasNext()) {
                String chunk = initialChunksIter.next();

                offerChunk(chunk);

                initialChunksIter.remove();
            }
        }
    }
}
