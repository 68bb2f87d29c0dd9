package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.converter.JsonIterableInputConverter;

/**
 * List filled by converting the whole response body of a function call.
 */
public class GluonObservableFunctionListImpl<E> extends AbstractGluonCloudObservableFunctionListImpl<E> {

    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

    /**
     * Creates a new GluonObservableFunctionListImpl, with a content inspecting InputConverter.
     *
     * @param function    The RemoteFunction object.
     * @param targetClass The type class of the RemoteFunction result.
     */
    public GluonObservableFunctionListImpl(RemoteFunction function, Class<E> targetClass) {
        super(function, targetClass, null);
    }

    /**
     * Creates a new GluonObservableFunctionListImpl, using the provided InputConverter.
     *
     * @param function  The RemoteFunction object.
     * @param converter The InputConverter that can convert the RemoteFunction result to the {@link com.gluonhq.connect.GluonObservableList}.
     */
    public GluonObservableFunctionListImpl(RemoteFunction function, InputStreamIterableInputConverter<E> converter) {
        super(function, null, converter);

    }


    /**
     * Returns the IterableInputConverter for this object.
     * @param contentType the content type
     * @return the IterableInputConverter
     * @throws IllegalStateException if no iterable converter could be determined for the content type
     */
    public InputStreamIterableInputConverter<E> getConverter(String contentType) {
        // Without a converter from the constructor, a new JSON converter is created on every call.
        // Content-Type null or starting with "application/json" both give JSON.
        if (getConverter() == null) {
            if (contentType != null) {
                if (contentType.startsWith(CONTENT_TYPE_APPLICATION_JSON)) {
                    return new JsonIterableInputConverter<>(getTargetClass());
                } else {
                    // Any other Content-Type cannot be read without a converter supplied to the
                    // constructor.
                    throw new IllegalStateException("Could not determine IterableInputConverter based on Content-Type: " + contentType);
                }
            } else {
                return new JsonIterableInputConverter<>(getTargetClass());
            }
        }
        return getConverter();
    }

}
