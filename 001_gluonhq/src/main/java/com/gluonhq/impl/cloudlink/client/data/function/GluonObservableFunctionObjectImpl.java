package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableImpl;

/**
 * A single function result. Exactly one of targetClass and converter is set, according to the
 * constructor used.
 */
public class GluonObservableFunctionObjectImpl<T> extends GluonObservableObject<T> implements GluonObservableImpl<T> {

    private final RemoteFunction function;

    private final Class<T> targetClass;

    private final InputStreamInputConverter<T> converter;


    /**
     * Creates a new GluonObservableFunctionObjectImpl, with a content inspecting InputConverter.
     *
     * @param function    The RemoteFunction object.
     * @param targetClass The type class of the RemoteFunction result.
     */
    public GluonObservableFunctionObjectImpl(RemoteFunction function, Class<T> targetClass) {
        this.function = function;
        this.targetClass = targetClass;
        // A null converter makes the reader pick one from the response Content-Type and
        // targetClass.
        converter = null;
    }

    /**
     * Creates a new GluonObservableFunctionObjectImpl, using the provided InputConverter.
     *
     * @param function  The RemoteFunction object.
     * @param converter The InputConverter that can convert the RemoteFunction result to the {@link GluonObservableObject}.
     */
    public GluonObservableFunctionObjectImpl(RemoteFunction function, InputStreamInputConverter<T> converter) {
        this.function = function;
        // The converter given here does the reading, so no target class is needed.
        targetClass = null;
        this.converter = converter;
    }

    @Override
    public String getIdentifier() {
        // The function name is sent as the request "identifier".
        return function.getFunctionName();
    }

    /**
     * @return The RemoteFunction object.
     */
    public RemoteFunction getFunction() {
        return function;
    }

    /**
     * @return The type class of the RemoteFunction result.
     */
    public Class<T> getTargetClass() {
        return targetClass;
    }

    /**
     * @return An {@link InputStreamInputConverter} that can be used to convert the RemoteFunction result.
     */
    public InputStreamInputConverter<T> getConverter() {
        return converter;
    }

}
