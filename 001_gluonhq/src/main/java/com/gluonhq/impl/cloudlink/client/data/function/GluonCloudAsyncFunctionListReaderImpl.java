/*
 * Invokes a remote function whose results arrive later as server-sent events, not in the response
 * body. iterator() sends the request, closes the body unread, and gives the response content type
 * to the observable so it can pick a chunk converter. The chunks themselves are added to the list
 * by the observable's offerChunk. Both request builders add the sseIdentifier field and register
 * the list with the SSE processor, and iterator() returns an empty iterator in both of its exits.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.data.IncomingSseProcessor;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class GluonCloudAsyncFunctionListReaderImpl<E> extends AbstractGluonCloudFunctionListReaderImpl<E, GluonObservableAsyncFunctionListImpl<E>> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudAsyncFunctionListReaderImpl.class.getName());

    private final IncomingSseProcessor sseProcessor;

    /**
     * Creates a new GluonCloudAsyncFunctionListReaderImpl, based on processing the provided underlying
     * {@link GluonObservableAsyncFunctionListImpl}.
     *
     * @param observable The {@link GluonObservableAsyncFunctionListImpl} that is internally processed by this
     * ListDataReader.
     * @param sseProcessor The processor that delivers the function results as server-sent events.
     */
    public GluonCloudAsyncFunctionListReaderImpl(GluonObservableAsyncFunctionListImpl<E> observable, IncomingSseProcessor sseProcessor) {
        super(observable);
        this.sseProcessor = sseProcessor;
    }

    @Override
    public Iterator<E> iterator() throws IOException {
        // getRestDataSource returns the cached instance, so dataSource and the source used on the
        // next line are the same object.
        RestDataSource dataSource = getRestDataSource();
        InputStream inputStream = getRestDataSource().getInputStream();
        // With no stream, the content type is never passed on.
        if (inputStream == null) {
            return Collections.emptyListIterator();
        }

        try {
            // The body carries no elements; closing it releases the connection.
            inputStream.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to close connection input stream.", e);
        }

        // The content type is known only after the response; chunks that arrive before this are
        // buffered by the observable and converted once the converter is chosen here.
        observable.setContentType(RestDataSourceUtil.getContentType(dataSource));

        // Elements reach the list asynchronously, so nothing is returned to iterate.
        return Collections.emptyListIterator();
    }

    @Override
    protected RestClient getBasicRestClient() {
        RestClient restClient = super.getBasicRestClient();

        try {
            restClient.formParam("sseIdentifier", sseProcessor.getSseIdentifier());
        } catch (IOException ex) {
            // A missing SSE identifier is reported on the FX thread while the request is still
            // returned without that field.
            Platform.runLater(() -> {
                observable.setException(ex);
                observable.setState(ConnectState.FAILED);
            });
        }
        // Registration happens even when the SSE identifier failed, so the list is still routed
        // incoming events.
        sseProcessor.registerList(observable);

        return restClient;
    }

    @Override
    protected RestClient getMultipartRestClient() {
        RestClient restClient = super.getMultipartRestClient();

        try {
            // The multipart request carries the same sseIdentifier, as a part instead of a form
            // field.
            restClient.multipartField("sseIdentifier", sseProcessor.getSseIdentifier());
        } catch (IOException ex) {
            Platform.runLater(() -> {
                observable.setException(ex);
                observable.setState(ConnectState.FAILED);
            });
        }
        sseProcessor.registerList(observable);

        return restClient;

    }

}
