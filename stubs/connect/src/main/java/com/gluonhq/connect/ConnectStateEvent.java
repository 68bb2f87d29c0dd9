// Stand-in for the maker's data-connection library: the event sent when an observable succeeds or fails.
package com.gluonhq.connect;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired by a {@link GluonObservable} when its state becomes SUCCEEDED or FAILED.
 */
public class ConnectStateEvent extends Event {

    public static final EventType<ConnectStateEvent> ANY = new EventType<>(Event.ANY, "CONNECT_STATE");
    public static final EventType<ConnectStateEvent> CONNECT_STATE_SUCCEEDED = new EventType<>(ANY, "CONNECT_STATE_SUCCEEDED");
    public static final EventType<ConnectStateEvent> CONNECT_STATE_FAILED = new EventType<>(ANY, "CONNECT_STATE_FAILED");

    public ConnectStateEvent(GluonObservable source, EventType<ConnectStateEvent> eventType) {
        super(source, null, eventType);
    }

    @Override
    public GluonObservable getSource() {
        return (GluonObservable) super.getSource();
    }

    /** Fires the success or failure handler that matches the new state, if one is set. */
    static void fire(GluonObservable source, ConnectState state,
                     javafx.event.EventHandler<ConnectStateEvent> onSucceeded,
                     javafx.event.EventHandler<ConnectStateEvent> onFailed) {
        if (state == ConnectState.SUCCEEDED && onSucceeded != null) {
            onSucceeded.handle(new ConnectStateEvent(source, CONNECT_STATE_SUCCEEDED));
        } else if (state == ConnectState.FAILED && onFailed != null) {
            onFailed.handle(new ConnectStateEvent(source, CONNECT_STATE_FAILED));
        }
    }
}
