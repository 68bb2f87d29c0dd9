/*
 * Observable object bound to a named cloud function. It holds the function name, the call
 * parameters and either a target class or an explicit converter. The object reader takes the
 * identifier and parameters from it to build the request, then calls getConverter with the
 * response content type to parse the single result.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.JsonInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;

public class GluonObservableFunctionObjectImpl<T> extends GluonObservableObject<T> implements GluonObservableImpl<T> {

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

    private final String function;
    private final Class<T> targetClass;
    private final InputStreamInputConverter<T> converter;
    private final String[] parameters;

    /**
     * With no converter, getConverter chooses between string and JSON parsing from targetClass and
     * the content type.
     */
    public GluonObservableFunctionObjectImpl(String functionName, Class<T> targetClass, String... parameters) {
        this.function = functionName;
        this.targetClass = targetClass;
        this.converter = null;
        this.parameters = parameters;
    }

    public GluonObservableFunctionObjectImpl(String functionName, final InputStreamInputConverter<T> converter, String... parameters) {
        this.function = functionName;
        this.targetClass = null;
        this.converter = converter;
        this.parameters = parameters;
    }

    @Override
    public String getIdentifier() {
        return function;
    }

    public String[] getParameters() {
        return parameters;
    }

    /**
     * Checks run in order: an explicit converter, then a String target, then the content type. A
     * String target reads raw text even when the server sends application/json. Otherwise JSON and
     * text/plain are matched by prefix, any other type throws, and a missing type falls back to
     * JSON for targetClass.
     */
    public InputStreamInputConverter<T> getConverter(String contentType) {
        if (converter != null) {
            return converter;
        } else if (targetClass != null && String.class.isAssignableFrom(targetClass)) {
            return new StringInputConverter();
        } else if (contentType != null) {
            if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                return new JsonInputConverter(targetClass);
            } else if (contentType.startsWith(CONTENT_TYPE_TEXT_PLAIN)) {
                return new StringInputConverter();
            } else {
                throw new IllegalStateException("Could not determine InputConverter based on Content-Type: " + contentType);
            }
        } else {
            return new JsonInputConverter(targetClass);
        }
    }
}
