/*
 * Runs a remote function whose result is a single object, decoded into a given class or through an
 * input converter. Each call wraps this function in a new observable object and passes a reader
 * for it to DataProvider.retrieveObject. It returns what that call returns.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.impl.cloudlink.client.data.function.GluonCloudRemoteFunctionObjectDataReaderImpl;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableRemoteFunctionObjectImpl;

import java.util.Map;

public class RemoteFunctionObject extends RemoteFunction {

    RemoteFunctionObject(String remoteFunctionName, boolean cachingEnabled, Map<String, String> params, byte[] rawBody) {
        super(remoteFunctionName, cachingEnabled, params, rawBody);
    }

    public <T> GluonObservableObject<T> call(final Class<T> objectClass) {
        GluonObservableRemoteFunctionObjectImpl<T> observable = new GluonObservableRemoteFunctionObjectImpl<>(this, objectClass);
        // Unlike RemoteFunctionList, no thread pool of its own is used here, and running the
        // reader is left to DataProvider.
        return DataProvider.retrieveObject(new GluonCloudRemoteFunctionObjectDataReaderImpl<>(observable));
    }

    public <T> GluonObservableObject<T> call(final InputStreamInputConverter<T> inputConverter) {
        GluonObservableRemoteFunctionObjectImpl<T> observable = new GluonObservableRemoteFunctionObjectImpl<>(this, inputConverter);
        return DataProvider.retrieveObject(new GluonCloudRemoteFunctionObjectDataReaderImpl<>(observable));
    }

}
