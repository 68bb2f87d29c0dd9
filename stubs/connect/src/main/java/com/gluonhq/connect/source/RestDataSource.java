// Stand-in for the maker's data-connection library: a data source that makes an HTTP request.
package com.gluonhq.connect.source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Sends one HTTP request with {@link HttpURLConnection} each time {@link #getInputStream()} is
 * called and returns the body. HTTP error statuses do not throw: the error body is returned, or
 * null when there is none. A gzip-encoded body is decoded. The consumer key and secret go with
 * every request as an OAuth 1.0 PLAINTEXT {@code Authorization} header:
 * {@code OAuth oauth_consumer_key="<key>", oauth_signature_method="PLAINTEXT", oauth_signature="<secret>&", oauth_version="1.0"}
 * (key and secret percent-encoded).
 */
public class RestDataSource implements IODataSource {

    private String host;
    private String path;
    private String method;
    private String contentType;
    private String dataString;
    private String consumerKey;
    private String consumerSecret;
    private int readTimeout;
    private String bodyContentType;
    private int connectTimeout;
    private final List<Map.Entry<String, String>> headers = new ArrayList<>();
    private final List<Map.Entry<String, String>> queryParams = new ArrayList<>();
    private final List<Map.Entry<String, String>> formParams = new ArrayList<>();
    private final List<Map.Entry<String, Object>> multipartFields = new ArrayList<>();

    private int responseCode = -1;
    private String responseMessage;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();

    /** Performs the request. Throws only when the transport fails. */
    @Override
    public InputStream getInputStream() throws IOException {
        byte[] body = buildBody();
        String requestMethod = method != null ? method : (body != null ? "POST" : "GET");
        HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl(requestMethod)).openConnection();
        connection.setRequestMethod(requestMethod);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        for (Map.Entry<String, String> header : headers) {
            if (header.getValue() != null) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (consumerKey != null) {
            connection.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + encode(consumerKey)
                    + "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\""
                    + encode(consumerSecret == null ? "" : consumerSecret) + "&\", oauth_version=\"1.0\"");
        }
        if (body != null && !"GET".equals(requestMethod)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", bodyContentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        responseCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();
        Map<String, List<String>> received = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        connection.getHeaderFields().forEach((key, values) -> {
            if (key != null) {
                received.put(key, values);
            }
        });
        responseHeaders = received;
        InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            try {
                stream = new GZIPInputStream(stream);
            } catch (EOFException empty) {
                stream = new ByteArrayInputStream(new byte[0]);
            }
        }
        return stream;
    }

    /** Not used: a request body is set through the data string, form or multipart fields. */
    @Override
    public OutputStream getOutputStream() {
        // Unlike the Gluon Connect RestDataSource, this stub cannot be written to. The library's
        // getOutputStream opens the connection and returns its output stream, so a writer can send
        // a converted object as the request body. Here that call always throws, and a body comes
        // only from the data string, form fields or multipart fields.
        throw new UnsupportedOperationException("A REST data source is not written to");
    }

    private String buildUrl(String requestMethod) {
        StringBuilder url = new StringBuilder(host == null ? "" : host);
        if (path != null) {
            url.append(path);
        }
        List<Map.Entry<String, String>> params = new ArrayList<>(queryParams);
        if ("GET".equals(requestMethod)) {
            params.addAll(formParams);
        }
        if (!params.isEmpty()) {
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(encodeParams(params));
        }
        return url.toString();
    }

    private byte[] buildBody() throws IOException {
        if (!multipartFields.isEmpty() || (contentType != null && contentType.startsWith("multipart/"))) {
            String boundary = "----boundary" + UUID.randomUUID().toString().replace("-", "");
            bodyContentType = (contentType == null ? "multipart/form-data" : contentType) + "; boundary=" + boundary;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Map.Entry<String, Object> field : multipartFields) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"")
                        .getBytes(StandardCharsets.UTF_8));
                if (field.getValue() instanceof byte[]) {
                    out.write(("; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.write((byte[]) field.getValue());
                } else {
                    out.write(("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(String.valueOf(field.getValue() == null ? "" : field.getValue()).getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return bytes.toByteArray();
        }
        if (!formParams.isEmpty()) {
            bodyContentType = "application/x-www-form-urlencoded; charset=UTF-8";
            return encodeParams(formParams).getBytes(StandardCharsets.UTF_8);
        }
        if (dataString != null) {
            bodyContentType = contentType == null ? "text/plain; charset=UTF-8" : contentType;
            return dataString.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String encodeParams(List<Map.Entry<String, String>> params) {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> param : params) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(encode(param.getKey())).append('=').append(encode(param.getValue() == null ? "" : param.getValue()));
        }
        return encoded.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The status of the last request, or -1 before any. */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /** The headers of the last response, with case-insensitive keys. */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Adds a request header; a null value is not sent. */
    public void addHeader(String name, String value) {
        headers.add(new SimpleEntry<>(name, value));
    }

    public void addQueryParam(String name, String value) {
        queryParams.add(new SimpleEntry<>(name, value));
    }

    /** Adds a form field of an {@code application/x-www-form-urlencoded} body; null is sent empty. */
    public void addFormParam(String name, String value) {
        formParams.add(new SimpleEntry<>(name, value));
    }

    /** Adds a multipart field: a String goes as text, a byte array as a binary part. */
    public void addMultipartField(String name, Object value) {
        multipartFields.add(new SimpleEntry<>(name, value));
    }
}
