// Stand-in for the maker's data-connection library: a builder of REST data sources and readers.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.connect.provider.RestObjectDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Collects the parts of an HTTP request. Every setter changes this instance and returns it, so
 * more parameters can be added later. Each created data source gets a copy of what is set so far.
 */
public class RestClient {

    private String method;
    private String host;
    private String path;
    private String contentType;
    private String dataString;
    private String consumerKey;
    private String consumerSecret;
    private int readTimeout;
    private int connectTimeout;
    private final List<Map.Entry<String, String>> headers = new ArrayList<>();
    private final List<Map.Entry<String, String>> queryParams = new ArrayList<>();
    private final List<Map.Entry<String, String>> formParams = new ArrayList<>();
    private final List<Map.Entry<String, Object>> multipartFields = new ArrayList<>();

    private RestClient() {
    }

    public static RestClient create() {
        return new RestClient();
    }

    /** The HTTP method; without one, a request with a body is a POST and one without is a GET. */
    public RestClient method(String method) {
        this.method = method;
        return this;
    }

    /** The base URL with scheme, to which the path is appended. */
    public RestClient host(String host) {
        this.host = host;
        return this;
    }

    public RestClient path(String path) {
        this.path = path;
        return this;
    }

    /** The content type of a raw body or of a multipart body (whose boundary is added when sent). */
    public RestClient contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /** A raw request body. */
    public RestClient dataString(String dataString) {
        this.dataString = dataString;
        return this;
    }

    public RestClient consumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
        return this;
    }

    public RestClient consumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
        return this;
    }

    /** In milliseconds; 0 waits forever. */
    public RestClient readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /** In milliseconds; 0 waits forever. */
    public RestClient connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /** A request header; a null value is not sent. */
    public RestClient header(String name, String value) {
        headers.add(new SimpleEntry<>(name, value));
        return this;
    }

    public RestClient queryParam(String name, String value) {
        queryParams.add(new SimpleEntry<>(name, value));
        return this;
    }

    /** A form field; null is sent as an empty value. */
    public RestClient formParam(String name, String value) {
        formParams.add(new SimpleEntry<>(name, value));
        return this;
    }

    public RestClient multipartField(String name, String value) {
        multipartFields.add(new SimpleEntry<>(name, value));
        return this;
    }

    /** A binary multipart field. */
    public RestClient multipartField(String name, byte[] value) {
        multipartFields.add(new SimpleEntry<>(name, value));
        return this;
    }

    /** Creates a data source holding everything set so far. */
    public RestDataSource createRestDataSource() {
        RestDataSource source = new RestDataSource();
        source.setMethod(method);
        source.setHost(host);
        source.setPath(path);
        source.setContentType(contentType);
        source.setDataString(dataString);
        source.setConsumerKey(consumerKey);
        source.setConsumerSecret(consumerSecret);
        source.setReadTimeout(readTimeout);
        source.setConnectTimeout(connectTimeout);
        headers.forEach(e -> source.addHeader(e.getKey(), e.getValue()));
        queryParams.forEach(e -> source.addQueryParam(e.getKey(), e.getValue()));
        formParams.forEach(e -> source.addFormParam(e.getKey(), e.getValue()));
        multipartFields.forEach(e -> source.addMultipartField(e.getKey(), e.getValue()));
        return source;
    }

    /** A reader that performs the request and converts its body into a {@code T}. */
    public <T> ObjectDataReader<T> createObjectDataReader(Class<T> targetClass) {
        return new RestObjectDataReader<>(createRestDataSource(), targetClass);
    }

    /** A remover that performs the request, discards the body and returns nothing. */
    public <T> ObjectDataRemover<T> createObjectDataRemover(Class<T> targetClass) {
        RestDataSource source = createRestDataSource();
        return (GluonObservableObject<T> observable) -> {
            try (InputStream in = source.getInputStream()) {
                if (in != null) {
                    in.readAllBytes();
                }
            }
            if (source.getResponseCode() >= 400) {
                throw new IOException("HTTP " + source.getResponseCode() + " " + source.getResponseMessage());
            }
            return Optional.empty();
        };
    }
}
