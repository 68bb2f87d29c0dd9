/*
 * Reads a remote function's whole list result from the response body. The response content type
 * selects an iterable converter from the observable, JSON when the type is absent or starts with
 * application/json, and the converter's iterator is returned.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.data.util.RestDataSourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

public class GluonCloudFunctionListReaderImpl<E> extends AbstractGluonCloudFunctionListReaderImpl<E, GluonObservableFunctionListImpl<E>> {

    /**
     * Creates a new GluonCloudFunctionListReaderImpl, based on processing the provided underlying
     * {@link GluonObservableFunctionListImpl}.
     *
     * @param observable The {@link GluonObservableFunctionListImpl} that is internally processed by this
     * ListDataReader.
     */
    public GluonCloudFunctionListReaderImpl(GluonObservableFunctionListImpl<E> observable) {
        super(observable);
    }

    @Override
    public Iterator<E> iterator() throws IOException {
        RestDataSource dataSource = getRestDataSource();
        InputStream inputStream = dataSource.getInputStream();
        // A missing stream gives an empty list instead of an error.
        if (inputStream == null) {
            return Collections.emptyListIterator();
        }

        // The observable throws IllegalStateException for any other content type unless a
        // converter was given at construction.
        InputStreamIterableInputConverter<E> converter = observable.getConverter(RestDataSourceUtil.getContentType(dataSource));
        converter.setInputStream(inputStream);

        return converter.iterator();
    }

}
