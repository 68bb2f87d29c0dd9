/*
 * Observable list bound to a named cloud function. It keeps the function name, the call parameters
 * and either a target class or an explicit converter. The list reader asks it for the identifier,
 * the parameters and, once the response content type is known, the converter that parses the
 * response.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.converter.JsonIterableInputConverter;

public class GluonObservableFunctionListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

    private final String function;
    private final Class<E> targetClass;
    private final InputStreamIterableInputConverter<E> converter;
    private final String[] parameters;

    /**
     * Leaves converter null so that getConverter builds a JSON converter for targetClass.
     */
    public GluonObservableFunctionListImpl(final String function, final Class<E> targetClass, final String... parameters) {
        this.function = function;
        this.targetClass = targetClass;
        this.converter = null;
        this.parameters = parameters;
    }

    /**
     * Leaves targetClass null; the given converter is then always returned, whatever the content
     * type.
     */
    public GluonObservableFunctionListImpl(final String function, final InputStreamIterableInputConverter<E> converter, final String... parameters) {
        this.function = function;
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
     * An explicit converter wins first. Otherwise a prefix match means "application/json;
     * charset=UTF-8" still selects JSON, any other type throws, and a missing type falls back to
     * JSON. Each fallback call builds a new converter.
     */
    public InputStreamIterableInputConverter<E> getConverter(String contentType) {
        if (converter != null) {
            return converter;
        } else if (contentType != null) {
            if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                return new JsonIterableInputConverter(targetClass);
            } else {
                throw new IllegalStateException("Could not determine IterableInputConverter based on Content-Type: " + contentType);
            }
        } else {
            return new JsonIterableInputConverter(targetClass);
        }
    }

}
