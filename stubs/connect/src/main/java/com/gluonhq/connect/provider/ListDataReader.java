// Stand-in for the maker's data-connection library: reads the elements of a list.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableList;

import java.io.IOException;
import java.util.Iterator;

/**
 * Reads a list for {@link DataProvider#retrieveList(ListDataReader)}.
 *
 * @param <E> the element type
 */
public interface ListDataReader<E> {

    /** Creates the list that receives the elements. */
    GluonObservableList<E> newGluonObservableList();

    /** Called on a background thread; may block, may return null, and its null elements are skipped. */
    Iterator<E> iterator() throws IOException;
}
