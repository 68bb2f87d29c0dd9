// Stand-in for the maker's data-connection library: reads one object.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;

import java.io.IOException;

/**
 * Reads an object for {@link DataProvider#retrieveObject(ObjectDataReader)}.
 *
 * @param <T> the object type
 */
public interface ObjectDataReader<T> {

    /** Creates the observable that receives the object. */
    GluonObservableObject<T> newGluonObservableObject();

    /** Called on a background thread. */
    T readObject() throws IOException;
}
