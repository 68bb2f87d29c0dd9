/*
 * Observable list bound to one remote function list, carrying either a target class or an explicit
 * iterable converter for its reader to use.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.cloudlink.client.data.RemoteFunctionList;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableImpl;

public class GluonObservableRemoteFunctionListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private final RemoteFunctionList function;
    private final Class<E> targetClass;
    private final InputStreamIterableInputConverter<E> converter;

    /**
     * With only a target class, the converter stays null and the reader picks one from the cache
     * info file, the response or a JSON default.
     */
    public GluonObservableRemoteFunctionListImpl(RemoteFunctionList function, Class<E> targetClass) {
        this.function = function;
        this.targetClass = targetClass;
        this.converter = null;
    }

    /**
     * With an explicit converter the target class is null, and the reader uses this converter for
     * both cached and fresh data.
     */
    public GluonObservableRemoteFunctionListImpl(RemoteFunctionList function,
                                                 InputStreamIterableInputConverter<E> converter) {
        this.function = function;
        this.targetClass = null;
        this.converter = converter;
    }

    /**
     * The function name serves as the identifier used when building this list's requests.
     */
    @Override
    public String getIdentifier() {
        return function.getFunctionName();
    }

    RemoteFunctionList getFunction() {
        return function;
    }

    public Class<E> getTargetClass() {
        return targetClass;
    }

    public InputStreamIterableInputConverter<E> getConverter() {
        return converter;
    }

}
