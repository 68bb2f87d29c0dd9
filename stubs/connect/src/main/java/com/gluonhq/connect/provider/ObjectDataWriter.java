// Stand-in for the maker's data-connection library: writes one object.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;

import java.io.IOException;
import java.util.Optional;

/**
 * Writes an object for {@link DataProvider#storeObject(Object, ObjectDataWriter)}.
 *
 * @param <T> the object type
 */
public interface ObjectDataWriter<T> {

    /** Creates the observable that receives the stored object. */
    GluonObservableObject<T> newGluonObservableObject();

    /** Called on a background thread; returns the object as stored, if any. */
    Optional<T> writeObject(T object) throws IOException;
}
