/*
 * Chooses how a REST response body is converted, and builds the POST requests that call a remote
 * function on the configured "data" host. getConverterType and getIterableConverterType look at
 * the target class, status code and Content-Type header to pick a converter name, and the
 * getConverter overloads turn that name into an instance. createRestClient picks a form or a
 * multipart request depending on whether the function has a raw body. readLocalFile offers a
 * classpath JSON file as a local source for a function's response.
 */
package com.gluonhq.impl.cloudlink.client.data.util;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.converter.JsonInputConverter;
import com.gluonhq.connect.converter.JsonIterableInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;
import com.gluonhq.connect.converter.VoidInputConverter;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestDataSourceUtil {

    private static final Logger LOGGER = Logger.getLogger(RestDataSourceUtil.class.getName());

    private final static String RESPONSE_HEADER_CONTENT_TYPE = "Content-Type";
    private final static String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    private final static String CONTENT_TYPE_TEXT_HTML = "text/html";
    private final static String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

    /**
     * Returns the first value of the "Content-Type" response header, or null when the header is
     * absent or has no values; the lookup uses this exact key spelling.
     */
    public static String getContentType(RestDataSource restDataSource) {
        String contentType = null;
        final Map<String, List<String>> responseHeaders = restDataSource.getResponseHeaders();
        if (responseHeaders.containsKey(RESPONSE_HEADER_CONTENT_TYPE)) {
            List<String> contentTypes = responseHeaders.get(RESPONSE_HEADER_CONTENT_TYPE);
            if (!contentTypes.isEmpty()) {
                contentType = contentTypes.get(0);
            }
        }
        return contentType;
    }

    public static <T> InputStreamInputConverter<T> getConverter(Class<T> targetClass, String converterType) {
        // The casts are unchecked, so targetClass must match what the converter produces. A name
        // other than "string", "void" or "json" throws IllegalStateException, and a null name
        // throws NullPointerException from the switch.
        switch (converterType) {
            case "string":
                return (InputStreamInputConverter<T>) new StringInputConverter();
            case "void":
                return (InputStreamInputConverter<T>) new VoidInputConverter();
            case "json":
                return (InputStreamInputConverter<T>) new JsonInputConverter(targetClass);
            default:
                throw new IllegalStateException("Could not determine InputConverter.");
        }
    }

    public static <T> InputStreamInputConverter<T> getConverter(Class<T> targetClass, RestDataSource restDataSource) {
        return getConverter(targetClass, getConverterType(targetClass, restDataSource));
    }

    /**
     * Decides in priority order: a String or Void target wins, then a 204 status, then the
     * Content-Type prefix, and no header falls back to "json". A 200 response with
     * "application/json; charset=UTF-8" gives "json", while "text/xml" throws
     * IllegalStateException.
     */
    public static <T> String getConverterType(Class<T> targetClass, RestDataSource restDataSource) {
        if (null != targetClass) {
            if (String.class.isAssignableFrom(targetClass)) {
                return "string";
            } else if (Void.class.isAssignableFrom(targetClass)) {
                return "void";
            }
        }
        // A 204 yields "void" even for a non-void target class, because there is no body to parse.
        if (restDataSource.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return "void";
        }
        String contentType = getContentType(restDataSource);
        if (null != contentType) {
            if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                return "json";
            } else if (contentType.startsWith(CONTENT_TYPE_TEXT_PLAIN) || contentType.startsWith(CONTENT_TYPE_TEXT_HTML)) {
                return "string";
            } else {
                throw new IllegalStateException("Could not determine InputConverter based on Content-Type: " + contentType);
            }
        }
        return "json";
    }

    public static <E> InputStreamIterableInputConverter<E> getIterableConverter(Class<E> targetClass, String converterType) {
        switch (converterType) {
            case "json":
                return (InputStreamIterableInputConverter<E>) new JsonIterableInputConverter(targetClass);
            default:
                throw new IllegalStateException("Could not determine InputConverter.");
        }
    }

    public static <E> InputStreamIterableInputConverter<E> getIterableConverter(Class<E> targetClass, RestDataSource restDataSource) {
        return getIterableConverter(targetClass, getIterableConverterType(restDataSource));
    }

    /**
     * Only JSON lists are handled: a missing Content-Type defaults to "json" and any other type
     * throws.
     */
    public static String getIterableConverterType(RestDataSource restDataSource) {
        String contentType = getContentType(restDataSource);
        if (null != contentType) {
            if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                return "json";
            } else {
                throw new IllegalStateException("Could not determine IterableInputConverter based on Content-Type: " + contentType);
            }
        }
        return "json";
    }

    /**
     * A null raw body selects a URL-encoded form request; any raw body selects a multipart request
     * that carries it in a "rawBody" field.
     */
    public static RestClient createRestClient(String observableIdentifier, RemoteFunction remoteFunction, CloudLinkConfiguration cloudLinkConfiguration) {
        return remoteFunction.getRawBody() == null ?
                createBasicRestClient(observableIdentifier, remoteFunction, cloudLinkConfiguration) :
                createMultipartRestClient(observableIdentifier, remoteFunction, cloudLinkConfiguration);
    }

    /**
     * Sends the identifier plus each parameter as a form field prefixed with "param_", so key "id"
     * with value "5" becomes param_id=5. Timeouts are 60 s to read and 30 s to connect, and the
     * request is signed with the application key and secret.
     */
    public static RestClient createBasicRestClient(String observableIdentifier, RemoteFunction remoteFunction, CloudLinkConfiguration cloudLinkConfiguration) {
        RestClient restClient = RestClient.create()
            .method("POST")
            .host(cloudLinkConfiguration.getHost("data"))
            .path("/client/call")
            .readTimeout(60000)
            .connectTimeout(30000)
            .formParam("identifier", observableIdentifier)
            .header("accept-encoding", "gzip")
            .consumerKey(cloudLinkConfiguration.getApplicationKey())
            .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

        // Params may be null, in which case only the identifier is sent.
        if (null != remoteFunction.getParams()) {
            for (Map.Entry<String, String> entry : remoteFunction.getParams().entrySet()) {
                restClient.formParam("param_" + entry.getKey(), entry.getValue());
            }
        }
        return restClient;
    }

    /**
     * Uses the same endpoint, timeouts and signing as the basic client, but sends the identifier,
     * raw body and "param_" values as multipart fields and sets no gzip accept-encoding header.
     */
    public static RestClient createMultipartRestClient(String observableIdentifier, RemoteFunction remoteFunction, CloudLinkConfiguration cloudLinkConfiguration) {
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/call")
                .readTimeout(60000)
                .connectTimeout(30000)
                .contentType("multipart/form-data")
                .multipartField("identifier", observableIdentifier)
                .multipartField("rawBody", remoteFunction.getRawBody())
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

        if (null != remoteFunction.getParams()) {
            for (Map.Entry<String, String> entry : remoteFunction.getParams().entrySet()) {
                restClient.multipartField("param_" + entry.getKey(), entry.getValue());
            }
        }
        return restClient;
    }

    /**
     * Resolves at the classpath root, so function "notes" maps to "/notes.json". Returns null
     * after an INFO log when absent; the caller must close a returned stream.
     */
    public static InputStream readLocalFile(String functionName) {
        InputStream is = RestDataSourceUtil.class.getResourceAsStream("/" + functionName + ".json");
        if (is == null) {
            LOGGER.log(Level.INFO, "No local json file for remote function " + functionName + "found");
        }
        return is;
    }

}
