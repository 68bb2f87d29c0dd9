// Stand-in for the maker's data-connection library: removes one object.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;

import java.io.IOException;
import java.util.Optional;

/**
 * Removes an object for {@link DataProvider#removeObject(GluonObservableObject, ObjectDataRemover)}.
 *
 * @param <T> the object type
 */
public interface ObjectDataRemover<T> {

    /** Called on a background thread. */
    Optional<T> removeObject(GluonObservableObject<T> observable) throws IOException;
}
