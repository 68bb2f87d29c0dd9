/*
 * Invokes a remote function and reads its result as a single object. readObject creates one cached
 * POST to /client/call on first use, form-encoded or multipart depending on the raw body, and
 * converts the response body. The observable's own converter is used when it has one; otherwise
 * RestDataSourceUtil picks one from the target class and the response.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class GluonCloudFunctionObjectDataReaderImpl<T> implements ObjectDataReader<T> {

    private CloudLinkConfiguration cloudLinkConfiguration;

    private final GluonObservableFunctionObjectImpl<T> observable;

    /**
     * Assigned only in getRestDataSource, so a second readObject reuses the same request.
     */
    private RestDataSource restDataSource;

    public GluonCloudFunctionObjectDataReaderImpl(GluonObservableFunctionObjectImpl<T> observable) {
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        this.observable = observable;
    }

    @Override
    public GluonObservableObject<T> newGluonObservableObject() {
        return observable;
    }

    @Override
    public T readObject() throws IOException {
        // Calling getRestDataSource here also sets the field, which the converter lookup below
        // reads directly.
        InputStream inputStream = getRestDataSource().getInputStream();
        if (inputStream == null) {
            // No stream means no conversion, and the result is null.
            return null;
        }

        InputStreamInputConverter<T> converter = observable.getConverter();
        // The converter is null when the observable was built with a target class, so it is chosen
        // from the response instead.
        if (converter == null) {
            converter = RestDataSourceUtil.getConverter(observable.getTargetClass(), restDataSource);
        }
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
        // For example, a null raw body yields the form request; any raw body yields the multipart
        // request with a rawBody part.
        return observable.getFunction().getRawBody() == null ? createBasicRestDataSource() : createMultipartRestDataSource();
    }


    private RestDataSource createBasicRestDataSource() {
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
                // Parameters are prefixed with "param_", so a parameter id=7 is sent as
                // param_id=7, apart from the fixed identifier field.
                restClient.formParam("param_" + entry.getKey(), entry.getValue());
            }
        }

        return restClient.createRestDataSource();
    }

    private RestDataSource createMultipartRestDataSource() {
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
                // Same "param_" prefix as the form variant, sent as multipart parts.
                restClient.multipartField("param_" + entry.getKey(), entry.getValue());
            }
        }

        return restClient.createRestDataSource();

    }

}
