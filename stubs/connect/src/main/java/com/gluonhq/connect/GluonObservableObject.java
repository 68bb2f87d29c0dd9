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
    private volatile EventHandler<ConnectStateEvent> onSucceeded;
    private volatile EventHandler<ConnectStateEvent> onFailed;
    private final ObjectProperty<ConnectState> state = new SimpleObjectProperty<>(this, "state", ConnectState.READY) {
        @Override
        protected void invalidated() {
            EventHandler<ConnectStateEvent> handler = get() == ConnectState.SUCCEEDED ? onSucceeded
                    : get() == ConnectState.FAILED ? onFailed : null;
            if (handler != null) {
                handler.handle(new ConnectStateEvent(GluonObservableObject.this));
            }
        }
    };

    @Override
    public ObjectProperty<ConnectState> stateProperty() {
        return state;
    }

    @Override
    public ObjectProperty<Throwable> exceptionProperty() {
        return exception;
    }

    public void setOnSucceeded(EventHandler<ConnectStateEvent> handler) {
        onSucceeded = handler;
    }

    public void setOnFailed(EventHandler<ConnectStateEvent> handler) {
        onFailed = handler;
    }
}
