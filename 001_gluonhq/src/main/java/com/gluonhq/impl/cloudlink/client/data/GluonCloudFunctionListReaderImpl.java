/*
 * Fetches a list result from a remote cloud function. It POSTs the function identifier and its
 * parameters as form fields to the "data" host's /client/call path, then turns the response stream
 * into an iterator. The observable supplies the identifier, the parameters and a converter picked
 * from the response content type. The REST data source is built on first use and kept in a field
 * for later reads.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

public class GluonCloudFunctionListReaderImpl<E> implements ListDataReader<E> {

    private CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

    private final GluonObservableFunctionListImpl<E> observable;
    private RestDataSource restDataSource;

    public GluonCloudFunctionListReaderImpl(GluonObservableFunctionListImpl<E> observable) {
        this.observable = observable;
    }

    @Override
    public GluonObservableList<E> newGluonObservableList() {
        return observable;
    }

    @Override
    public Iterator<E> iterator() throws IOException {
        InputStream inputStream = getRestDataSource().getInputStream();
        // A missing response stream gives an empty iterator rather than an exception, so the
        // observable list just stays empty.
        if (inputStream == null) {
            return Collections.<E>emptyList().iterator();
        }
        // This reads the restDataSource field directly, which is safe only because
        // getRestDataSource() on the line above has already filled it.
        InputStreamIterableInputConverter<E> converter = observable.getConverter(RestDataSourceUtil.getContentType(restDataSource));
        converter.setInputStream(inputStream);
        return converter.iterator();
    }

    /**
     * Lazily creates the data source once, so repeated iterator() calls send the same request
     * configuration.
     */
    private RestDataSource getRestDataSource() {
        if (restDataSource == null) {
            restDataSource = createRestDataSource();
        }
        return restDataSource;
    }

    private RestDataSource createRestDataSource() {
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/call")
                .readTimeout(60000)
                .connectTimeout(30000)
                .formParam("identifier", observable.getIdentifier())
                .queryParam("accept-encoding", "gzip")
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        // Each parameter becomes a positional form field in array order; for {"a","b"} the request
        // carries param_0=a and param_1=b. A null array sends only the identifier.
        if (observable.getParameters() != null) {
            int i = 0;
            for (String parameter : observable.getParameters()) {
                restClient.formParam("param_" + i++, parameter);
            }
        }
        return restClient.createRestDataSource();
    }

}
