/*
 * Turns failed Feign responses into a CloudLinkClientException that carries the HTTP status and
 * reason. The response body text is added only when the configured log level is FINE or more
 * verbose. If reading the body throws, Feign's standard status exception is returned instead.
 */
package com.gluonhq.impl.cloudlink.client.enterprise.spring;

import com.gluonhq.cloudlink.client.enterprise.CloudLinkClientException;
import com.gluonhq.cloudlink.client.enterprise.CloudLinkConfig;

import feign.FeignException;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.logging.Level;

public class CloudLinkErrorDecoder implements ErrorDecoder {

    private final CloudLinkConfig config;

    public CloudLinkErrorDecoder(CloudLinkConfig config) {
        this.config = config;
    }

    @Override
    public Exception decode(String methodKey, Response response) {
        // the response body is only included when fine logging is enabled and there is one
        if ( response.body() != null && config.getLogLevel().intValue() <= Level.FINE.intValue() ) {
            // Level values shrink as verbosity grows, so FINER (400) passes the check against FINE
            // (500) and INFO (800) does not.
            try (BufferedReader reader = new BufferedReader(
                    response.body().asReader())) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are appended without separators, so the body's line breaks are
                    // dropped.
                    body.append(line);
                }
                return new CloudLinkClientException(response.status(), response.reason(), body.toString());
            } catch (IOException e) {
                return FeignException.errorStatus(methodKey, response);
            }
        } else {
            // Reached when there is no body or the level is less verbose than FINE; the body is
            // never read here.
            return new CloudLinkClientException(response.status(), response.reason());
        }
    }
}
