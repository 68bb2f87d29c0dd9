/*
 * Builds the POST to /client/call that invokes a remote function whose result fills a list;
 * subclasses supply iterator(). getRestDataSource creates the data source on first use and caches
 * it, so every later call reuses the same request. A null raw body selects a form-encoded request;
 * any other raw body selects a multipart one. The two builders are protected so subclasses can add
 * fields before the data source is created.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import java.util.Map;

/**
 * The AbstractGluonCloudFunctionListReaderImpl implements the {@link ListDataReader}, as an internal implementation
 * detail of the {@link AbstractGluonCloudObservableFunctionListImpl}. It is responsible for reading the function
 * during invocation from the Gluon CloudLink service.
 *
 * @param <E> The type of the elements in the list.
 * @param <L> The type of the {@link AbstractGluonCloudObservableFunctionListImpl}.
 */
public abstract class AbstractGluonCloudFunctionListReaderImpl<E, L extends AbstractGluonCloudObservableFunctionListImpl<E>>
        implements ListDataReader<E> {

    private CloudLinkConfiguration cloudLinkConfiguration;

    /**
     * Assigned only in getRestDataSource, so after the first call this reader keeps one request.
     */
    private RestDataSource restDataSource;

    protected final L observable;

    /**
     * Creates a new AbstractGluonCloudFunctionListReaderImpl, based on processing the provided underlying
     * {@link AbstractGluonCloudObservableFunctionListImpl}.
     *
     * @param observable The {@link AbstractGluonCloudObservableFunctionListImpl} that is internally processed by this
     * ListDataReader.
     */
    AbstractGluonCloudFunctionListReaderImpl(L observable) {
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        this.observable = observable;
    }

    @Override
    public GluonObservableList<E> newGluonObservableList() {
        return observable;
    }

    RestDataSource getRestDataSource() {
        if (restDataSource == null) {
            restDataSource = createRestDataSource();
        }
        return restDataSource;
    }

    private RestDataSource createRestDataSource() {
        // For example, a function with raw body null goes through getBasicRestClient; one with a
        // raw body goes through getMultipartRestClient, which adds a rawBody part.
        return observable.getFunction().getRawBody() == null ? getBasicRestClient().createRestDataSource() : getMultipartRestClient().createRestDataSource();
    }

    protected RestClient getBasicRestClient() {
        // Unlike the multipart request, this one sends an accept-encoding header asking for gzip.
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/call")
                .readTimeout(60000)
                .connectTimeout(30000)
                .formParam("identifier", observable.getIdentifier())
                .header("accept-encoding", "gzip")
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

        if (observable.getFunction().getParams() != null) {
            for (Map.Entry<String, String> entry : observable.getFunction().getParams().entrySet()) {
                // Each function parameter is prefixed with "param_"; a parameter limit=10 is sent
                // as param_limit=10, which keeps it apart from the fixed identifier field.
                restClient.formParam("param_" + entry.getKey(), entry.getValue());
            }
        }

        return restClient;
    }

    protected RestClient getMultipartRestClient() {
        // Same endpoint and timeouts as the form request, but every field, raw body included, goes
        // in as a multipart part.
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/call")
                .readTimeout(60000)
                .connectTimeout(30000)
                .contentType("multipart/form-data")
                .multipartField("identifier", observable.getIdentifier())
                .multipartField("rawBody", observable.getFunction().getRawBody())
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        if (observable.getFunction().getParams() != null) {
            for (Map.Entry<String, String> entry : observable.getFunction().getParams().entrySet()) {
                // Same "param_" prefix as the form request, so the server sees identical parameter
                // names in both modes.
                restClient.multipartField("param_" + entry.getKey(), entry.getValue());
            }
        }

        return restClient;

    }
}
