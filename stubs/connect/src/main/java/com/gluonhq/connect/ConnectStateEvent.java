// Stand-in for the maker's data-connection library: the event sent when an observable succeeds or fails.
package com.gluonhq.connect;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Passed to the handler of a {@link GluonObservableObject} when its state becomes SUCCEEDED or FAILED.
 */
public class ConnectStateEvent extends Event {

    private static final EventType<ConnectStateEvent> CONNECT_STATE = new EventType<>(Event.ANY, "CONNECT_STATE");

    ConnectStateEvent(GluonObservable source) {
        super(source, null, CONNECT_STATE);
    }

    @Override
    public GluonObservable getSource() {
        return (GluonObservable) super.getSource();
    }
}
