package com.gluonhq.charm.connect.service;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ModifiableObservableListBase;

/**
 * This class presents a list of objects that the developer can access in a
 * synchronous way, but that are updated in an asynchronous manner, while the
 * list is already in use. State and exceptions allows the developer to monitor
 * what is happening with the remote connection.
 *
 * @param <E>
 *            The kind of the objects included in the remote observable list.
 */
public class RemoteObservableList<E> extends ModifiableObservableListBase<E> {
    /**
     * The status of the connection and the state of the remote list.
     */
    public enum State {

        /**
         * No connection has been setup yet.
         */
        READY,
        /**
         * The actual listening thread is running, so updates will be probably
         * received.
         */
        RUNNING,
        /**
         * The connection failed.
         */
        FAILED,
        /**
         * The connection succeeded, but the listening thread ended.
         */
        SUCCEEDED
    };

    // this is the actual list of elements
    private final List<E> backing = new LinkedList<>();
    // the state of the list (READY, RUNNING, FAILED, SUCCEEDED)
    private final ObjectProperty<State> state = new SimpleObjectProperty<>(this,
            "state", State.READY);
    // the exception in case of error
    private final ObjectProperty<Throwable> exception = new SimpleObjectProperty<>(
            this, "exception");

    /**
     *
     * @return the property about the state of the consumer
     */
    public ReadOnlyObjectProperty<State> stateProperty() {
        // The writable property is returned under its read-only type. SseObjectDataProvider casts
        // it back to ObjectProperty to set FAILED, so the field must stay an ObjectProperty.
        return state;
    }

    /**
     *
     * @return the current state of the list
     */
    public State getState() {
        return state.get();
    }

    /**
     * The exception generated in case a state==FAILED
     *
     * @return the property about the exception
     */
    public ReadOnlyObjectProperty<Throwable> exceptionProperty() {
        // The provider casts this back to ObjectProperty in the same way, to store the failure.
        return exception;
    }

    /**
     *
     * @return an exception, in case the state==FAILED
     */
    public Throwable getException() {
        return exception.get();
    }

    @Override
    public E get(int index) {
        // LinkedList walks to the index, so each call takes time linear in the index. An
        // out-of-range index throws IndexOutOfBoundsException.
        return backing.get(index);
    }

    @Override
    public int size() {
        return backing.size();
    }

    /**
     * ModifiableObservableListBase sends add, set and remove through these hooks and fires the
     * change events itself, so they only change backing.
     */
    @Override
    protected void doAdd(int index, E element) {
        backing.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return backing.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return backing.remove(index);
    }
}
