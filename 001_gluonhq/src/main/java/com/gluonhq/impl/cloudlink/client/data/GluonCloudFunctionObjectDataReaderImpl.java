/*
 * Fetches a single object result from a remote cloud function. It POSTs the function identifier
 * and positional parameters to the "data" host's /client/call path and converts the response with
 * a converter chosen by the observable from the response content type. The data source is created
 * on first read and then reused.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;

public class GluonCloudFunctionObjectDataReaderImpl<T> implements ObjectDataReader<T> {

    private CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

    private final GluonObservableFunctionObjectImpl<T> observable;
    private RestDataSource restDataSource;

    public GluonCloudFunctionObjectDataReaderImpl(GluonObservableFunctionObjectImpl<T> observable) {
        this.observable = observable;
    }

    @Override
    public GluonObservableObject<T> newGluonObservableObject() {
        return observable;
    }

    @Override
    public T readObject() throws IOException {
        InputStream inputStream = getRestDataSource().getInputStream();
        // With no response stream the result is null instead of an exception.
        if (inputStream == null) {
            return null;
        }
        // The content type comes from the cached field, which the getRestDataSource() call just
        // above guarantees is set.
        InputStreamInputConverter<T> converter = observable.getConverter(RestDataSourceUtil.getContentType(restDataSource));
        converter.setInputStream(inputStream);
        return converter.read();
    }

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
        // Parameters map to param_0, param_1, … by position; for {"x"} only param_0=x is added. A
        // null array adds nothing beyond the identifier.
        if (observable.getParameters() != null) {
            int i = 0;
            for (String parameter : observable.getParameters()) {
                restClient.formParam("param_" + i++, parameter);
            }
        }
        return restClient.createRestDataSource();
    }

}
