// Stand-in for the maker's data-connection library: a builder of REST data sources and readers.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.connect.provider.RestObjectDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Collects the parts of an HTTP request. Every setter changes this instance and returns it, so
 * more parameters can be added later. Each created data source gets a copy of what is set so far.
 */
public class RestClient {

    /** What was set so far, replayed onto each new data source. */
    private final List<Consumer<RestDataSource>> settings = new ArrayList<>();

    private RestClient() {
    }

    public static RestClient create() {
        return new RestClient();
    }

    /** The HTTP method; without one, a request with a body is a POST and one without is a GET. */
    public RestClient method(String method) {
        settings.add(s -> s.setMethod(method));
        return this;
    }

    /** The base URL with scheme, to which the path is appended. */
    public RestClient host(String host) {
        settings.add(s -> s.setHost(host));
        return this;
    }

    public RestClient path(String path) {
        settings.add(s -> s.setPath(path));
        return this;
    }

    /** The content type of a raw body or of a multipart body (whose boundary is added when sent). */
    public RestClient contentType(String contentType) {
        settings.add(s -> s.setContentType(contentType));
        return this;
    }

    /** A raw request body. */
    public RestClient dataString(String dataString) {
        settings.add(s -> s.setDataString(dataString));
        return this;
    }

    public RestClient consumerKey(String consumerKey) {
        settings.add(s -> s.setConsumerKey(consumerKey));
        return this;
    }

    public RestClient consumerSecret(String consumerSecret) {
        settings.add(s -> s.setConsumerSecret(consumerSecret));
        return this;
    }

    /** In milliseconds; 0 waits forever. */
    public RestClient readTimeout(int readTimeout) {
        settings.add(s -> s.setReadTimeout(readTimeout));
        return this;
    }

    /** In milliseconds; 0 waits forever. */
    public RestClient connectTimeout(int connectTimeout) {
        settings.add(s -> s.setConnectTimeout(connectTimeout));
        return this;
    }

    /** A request header; a null value is not sent. */
    public RestClient header(String name, String value) {
        settings.add(s -> s.addHeader(name, value));
        return this;
    }

    public RestClient queryParam(String name, String value) {
        settings.add(s -> s.addQueryParam(name, value));
        return this;
    }

    /** A form field; null is sent as an empty value. */
    public RestClient formParam(String name, String value) {
        settings.add(s -> s.addFormParam(name, value));
        return this;
    }

    public RestClient multipartField(String name, String value) {
        settings.add(s -> s.addMultipartField(name, value));
        return this;
    }

    /** A binary multipart field. */
    public RestClient multipartField(String name, byte[] value) {
        settings.add(s -> s.addMultipartField(name, value));
        return this;
    }

    /** Creates a data source holding everything set so far. */
    public RestDataSource createRestDataSource() {
        RestDataSource source = new RestDataSource();
        settings.forEach(setting -> setting.accept(source));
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
