package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableImpl;

/**
 * Base class for lists filled from a remote function call. Depending on the constructor,
 * targetClass or converter may be null, and subclasses choose the converter from whichever is set.
 */
public abstract class AbstractGluonCloudObservableFunctionListImpl<E> extends GluonObservableList<E>  implements GluonObservableImpl<E>{

    private final RemoteFunction function;

    private final Class<E> targetClass;

    private final InputStreamIterableInputConverter<E> converter;

    /**
     * Creates a new AbstractGluonCloudObservableFunctionListImpl.
     *
     * @param function The RemoteFunction object.
     * @param targetClass The type class of the RemoteFunction result.
     * @param converter The converter that transforms the RemoteFunction result to a {@link GluonObservableList}.
     */
    public AbstractGluonCloudObservableFunctionListImpl(RemoteFunction function, Class<E> targetClass, InputStreamIterableInputConverter<E> converter) {
        this.function = function;
        this.targetClass = targetClass;
        this.converter = converter;
    }

    @Override
    public String getIdentifier() {
        // The function name is what readers send as the "identifier" parameter.
        return function.getFunctionName();
    }

    /**
     * @return The RemoteFunction object.
     */
    RemoteFunction getFunction() {
        return function;
    }

    /**
     * @return The type class of the RemoteFunction result.
     */
    Class<E> getTargetClass() {
        return targetClass;
    }

    /**
     * @return An {@link InputStreamIterableInputConverter} that can be used to convert the RemoteFunction result.
     */
    InputStreamIterableInputConverter<E> getConverter() {
        return converter;
    }


}
