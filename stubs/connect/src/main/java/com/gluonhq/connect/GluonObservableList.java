// Stand-in for the maker's data-connection library: a list read in the background.
package com.gluonhq.connect;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ModifiableObservableListBase;

import java.util.ArrayList;
import java.util.List;

/**
 * An observable list, backed by an array list, whose elements are filled by a background call,
 * with the call's state, its exception and an initialized flag.
 *
 * @param <E> the element type
 */
public class GluonObservableList<E> extends ModifiableObservableListBase<E> implements GluonObservable {

    private final List<E> elements = new ArrayList<>();
    private final SimpleBooleanProperty initialized = new SimpleBooleanProperty(this, "initialized");
    private final ObjectProperty<Throwable> exception = new SimpleObjectProperty<>(this, "exception");
    private final ObjectProperty<ConnectState> state = new SimpleObjectProperty<>(this, "state", ConnectState.READY);

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        elements.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return elements.remove(index);
    }

    @Override
    public ObjectProperty<ConnectState> stateProperty() {
        return state;
    }

    @Override
    public ObjectProperty<Throwable> exceptionProperty() {
        return exception;
    }

    /** True once the first complete content has arrived; the returned object is the writable property itself. */
    public ReadOnlyBooleanProperty initializedProperty() {
        return initialized;
    }

    public boolean isInitialized() {
        return initialized.get();
    }
}
