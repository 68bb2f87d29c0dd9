package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.JsonInputConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List filled one chunk at a time as function results arrive. Chunks that arrive before the
 * converter is known are buffered and added in arrival order once it is set.
 */
public class GluonObservableAsyncFunctionListImpl<E> extends AbstractGluonCloudObservableFunctionListImpl<E> {

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

    /**
     * Null until setContentType runs, unless the converter constructor supplied one.
     */
    private InputStreamInputConverter<E> chunkConverter;

    private List<String> initialChunks = new ArrayList<>();

    /**
     * Creates a new GluonObservableAsyncFunctionListImpl, with a content inspecting InputConverter.
     *
     * @param function    The RemoteFunction object.
     * @param targetClass The type class of the RemoteFunction result.
     */
    public GluonObservableAsyncFunctionListImpl(RemoteFunction function, Class<E> targetClass) {
        super(function, targetClass, null);
    }

    /**
     * Creates a new GluonObservableAsyncFunctionListImpl, using the provided InputConverter.
     *
     * @param function  The RemoteFunction object.
     * @param converter The InputConverter that can convert each chunk of the RemoteFunction result to a list element.
     */
    public GluonObservableAsyncFunctionListImpl(RemoteFunction function, InputStreamInputConverter<E> converter) {
        super(function, null, null);
        this.chunkConverter = converter;

    }


    /**
     * Synchronized with setContentType, so a chunk cannot slip in between the replay of buffered
     * chunks and the switch to direct conversion.
     */
    public synchronized void offerChunk(String chunk) {
        if (chunkConverter == null) {
            initialChunks.add(chunk);
        } else {
            InputStream inputStream = new ByteArrayInputStream(chunk.getBytes(Charset.forName("UTF-8")));
            chunkConverter.setInputStream(inputStream);
            super.add(chunkConverter.read());
        }

    }

    /**
     * Only acts when no converter exists yet, so a converter from the constructor always wins. A
     * null Content-Type falls back to JSON. A value like "application/json; charset=UTF-8" matches
     * through startsWith.
     */
    synchronized void setContentType(String contentType) {
        if (chunkConverter == null) {
            if (contentType != null) {
                if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                    chunkConverter = new JsonInputConverter<>(getTargetClass());
                } else {
                    // The buffered chunks stay in initialChunks, because nothing is replayed here.
                    throw new IllegalStateException("Could not determine InputConverter based on Content-Type: " + contentType);
                }
            } else {
                chunkConverter = new JsonInputConverter<>(getTargetClass());
            }
            // add/offer initial chunks
            for (Iterator<String> initialChunksIter = initialChunks.iterator(); initialChunksIter.hasNext();) {
                String chunk = initialChunksIter.next();
                // chunkConverter is already set, so this re-entrant call converts and adds the
                // chunk at once. The monitor is re-entrant, so no deadlock.
                offerChunk(chunk);
                initialChunksIter.remove();
            }

        }
    }


}
