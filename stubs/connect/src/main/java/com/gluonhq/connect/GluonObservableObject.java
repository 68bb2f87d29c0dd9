// Stand-in for the maker's data-connection library: a single value read or written in the background.
package com.gluonhq.connect;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;

/**
 * An object property whose value is filled by a background call, with the call's state, its
 * exception and handlers that run when it succeeds or fails.
 *
 * @param <T> the value type
 */
public class GluonObservableObject<T> extends SimpleObjectProperty<T> implements GluonObservable {

    private final ObjectProperty<Throwable> exception = new SimpleObjectProperty<>(this, "exception");
    private final ObjectProperty<EventHandler<ConnectStateEvent>> onSucceeded = new SimpleObjectProperty<>(this, "onSucceeded");
    private final ObjectProperty<EventHandler<ConnectStateEvent>> onFailed = new SimpleObjectProperty<>(this, "onFailed");
    private final ObjectProperty<ConnectState> state = new SimpleObjectProperty<>(this, "state", ConnectState.READY) {
        @Override
        protected void invalidated() {
            ConnectStateEvent.fire(GluonObservableObject.this, get(), onSucceeded.get(), onFailed.get());
        }
    };

    public GluonObservableObject() {
    }

    @Override
    public ObjectProperty<ConnectState> stateProperty() {
        return state;
    }

    @Override
    public ConnectState getState() {
        return state.get();
    }

    public void setState(ConnectState state) {
        this.state.set(state);
    }

    public ObjectProperty<Throwable> exceptionProperty() {
        return exception;
    }

    @Override
    public Throwable getException() {
        return exception.get();
    }

    public void setException(Throwable exception) {
        this.exception.set(exception);
    }

    public ObjectProperty<EventHandler<ConnectStateEvent>> onSucceededProperty() {
        return onSucceeded;
    }

    public void setOnSucceeded(EventHandler<ConnectStateEvent> handler) {
        onSucceeded.set(handler);
    }

    public ObjectProperty<EventHandler<ConnectStateEvent>> onFailedProperty() {
        return onFailed;
    }

    public void setOnFailed(EventHandler<ConnectStateEvent> handler) {
        onFailed.set(handler);
    }
}
