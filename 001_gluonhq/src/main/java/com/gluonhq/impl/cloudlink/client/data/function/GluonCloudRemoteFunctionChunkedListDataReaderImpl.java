/*
 * Starts a chunked remote function call whose items are delivered later through the SSE processor
 * rather than through the HTTP response. iterator() builds a form or multipart request depending
 * on whether the function has a raw body, and adds the processor's SSE identifier so the server
 * can push chunks over that channel. It also registers the observable with the processor. The
 * response body is only checked for an error status and then closed. The content type is passed to
 * the observable so it can pick a converter for the chunks, and the iterator returned is always
 * empty.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.IncomingSseProcessor;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GluonCloudRemoteFunctionChunkedListDataReaderImpl<E> implements ListDataReader<E> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudRemoteFunctionChunkedListDataReaderImpl.class.getName());

    private final CloudLinkConfiguration cloudLinkConfiguration;
    private final GluonObservableRemoteFunctionChunkedListImpl<E> observable;
    private final IncomingSseProcessor sseProcessor;

    public GluonCloudRemoteFunctionChunkedListDataReaderImpl(final GluonObservableRemoteFunctionChunkedListImpl<E> observable,
                                                             final IncomingSseProcessor sseProcessor) {
        // Credentials are validated here, once, before any request is built rather than on each
        // read.
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        cloudLinkConfiguration.validateCredentials();
        this.observable = observable;
        this.sseProcessor = sseProcessor;
    }

    @Override
    public GluonObservableList<E> newGluonObservableList() {
        // The same observable given to the constructor is returned, so chunks pushed to it through
        // the SSE processor land in the list the caller holds.
        return observable;
    }

    @Override
    public Iterator<E> iterator() throws IOException {
        RestDataSource restDataSource = createRestClient().createRestDataSource();

        InputStream inputStream = restDataSource.getInputStream();
        // A null stream means the response had no body; no content type is then set, so unless the
        // observable was given a converter, chunks it receives stay buffered in it.
        if (inputStream == null) {
            // No body
            return Collections.emptyIterator();
        }


        // Status 400 and above is a failure; the stream is closed before throwing so the
        // connection is not left open.
        if (restDataSource.getResponseCode() >= 400) {
            inputStream.close();
            throw new IOException("RemoteFunction failed with status code: " + restDataSource.getResponseCode() + ".");
        }

        // Only the response headers are needed because the items arrive over SSE, so the body is
        // closed at once and a failure to close is just logged.
        try {
            inputStream.close();
        } catch(IOException e) {
            LOGGER.log(Level.WARNING, "Failed to close connection input stream.", e);
        }

        // The content type lets the observable build a JSON converter if it has none and replay
        // the chunks that arrived before this point.
        observable.setContentType(RestDataSourceUtil.getContentType(restDataSource));

        // Items arrive through the SSE processor as chunks
        return Collections.emptyIterator();
    }

    /**
     * Chooses the request encoding by the function's raw body: without one a basic request with
     * form parameters, with one a multipart request, and the SSE identifier is added as a form
     * param or a multipart field to match.
     */
    private RestClient createRestClient() throws IOException {
        RestClient restClient;

        final String sseIdentifier = sseProcessor.getSseIdentifier();

        if (observable.getFunction().getRawBody() == null) {
            restClient = RestDataSourceUtil.createBasicRestClient(observable.getIdentifier(), observable.getFunction(),
                    cloudLinkConfiguration);

            // Without an identifier the server has no SSE channel to push chunks to; the request
            // is still sent, and only a warning is logged.
            if (sseIdentifier != null) {
                restClient.formParam("sseIdentifier", sseIdentifier);
            } else {
                LOGGER.log(Level.WARNING, "SSE Processor was not initialized. Read through will be disabled for " +
                        "GluonObservableList " + observable.getIdentifier());
            }
        } else {
            restClient = RestDataSourceUtil.createMultipartRestClient(observable.getIdentifier(),
                    observable.getFunction(), cloudLinkConfiguration);

            if (sseIdentifier != null) {
                restClient.multipartField("sseIdentifier", sseIdentifier);
            } else {
                LOGGER.log(Level.WARNING, "SSE Processor was not initialized. Read through will be disabled for " +
                        "GluonObservableList " + observable.getIdentifier());
            }
        }

        // The list is registered with the processor even when no SSE identifier was available.
        sseProcessor.registerList(observable);

        return restClient;
    }

}
