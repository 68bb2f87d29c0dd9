/*
 * Runs a remote function whose list result arrives in chunks, decoded either into a given class or
 * through an input converter. Both call variants build an observable chunked list. They pass it,
 * with the SSE processor for the current CloudLink configuration, to a reader handed to
 * DataProvider.retrieveList. Caching is always off.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.IncomingSseProcessor;
import com.gluonhq.impl.cloudlink.client.data.function.GluonCloudRemoteFunctionChunkedListDataReaderImpl;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableRemoteFunctionChunkedListImpl;

import java.util.Map;

/**
 * NOTE: Chunked Lists do not support caching.
 */
public class RemoteFunctionChunkedList extends RemoteFunction {

    RemoteFunctionChunkedList(String remoteFunctionName, Map<String, String> params, byte[] rawBody) {
        super(remoteFunctionName, false, params, rawBody);
    }

    public <E> GluonObservableList<E> call(final Class<E> objectClass) {
        GluonObservableRemoteFunctionChunkedListImpl<E> observable = new GluonObservableRemoteFunctionChunkedListImpl<>(this, objectClass);
        return callAsync(observable);
    }

    public <E> GluonObservableList<E> call(final InputStreamInputConverter<E> inputConverter) {
        GluonObservableRemoteFunctionChunkedListImpl<E> observable = new GluonObservableRemoteFunctionChunkedListImpl<>(this, inputConverter);
        return callAsync(observable);
    }

    private <E> GluonObservableList<E> callAsync(final GluonObservableRemoteFunctionChunkedListImpl<E> observable) {
        // The SSE processor is looked up on each call from the current configuration rather than
        // passed in.
        final IncomingSseProcessor incomingSseProcessor = IncomingSseProcessor.getInstance(CloudLinkConfiguration.get());
        return DataProvider.retrieveList(new GluonCloudRemoteFunctionChunkedListDataReaderImpl<>(observable, incomingSseProcessor));
    }

}
