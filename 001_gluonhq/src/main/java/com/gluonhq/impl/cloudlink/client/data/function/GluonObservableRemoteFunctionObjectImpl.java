/*
 * Observable object bound to one remote function, holding either a target class or an explicit
 * converter that its reader uses to parse the response.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunction;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableImpl;

public class GluonObservableRemoteFunctionObjectImpl<T> extends GluonObservableObject<T> implements GluonObservableImpl<T> {

    private final RemoteFunction function;
    private final Class<T> targetClass;
    private final InputStreamInputConverter<T> converter;

    /**
     * The converter stays null, so the reader chooses one from the cached type or the response,
     * and can create a default instance from the target class.
     */
    public GluonObservableRemoteFunctionObjectImpl(RemoteFunction function, Class<T> targetClass) {
        this.function = function;
        this.targetClass = targetClass;
        this.converter = null;
    }

    /**
     * Here the target class is null, and the given converter is used for both cached and fresh
     * data.
     */
    public GluonObservableRemoteFunctionObjectImpl(RemoteFunction function,
                                                   InputStreamInputConverter<T> converter) {
        this.function = function;
        this.targetClass = null;
        this.converter = converter;
    }

    /**
     * The function name identifies this observable when its requests are built.
     */
    @Override
    public String getIdentifier() {
        return function.getFunctionName();
    }

    public RemoteFunction getFunction() {
        return function;
    }

    public Class<T> getTargetClass() {
        return targetClass;
    }

    public InputStreamInputConverter<T> getConverter() {
        return converter;
    }

}
