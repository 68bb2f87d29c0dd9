package com.gluonhq.charm.glisten.control;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired on a view when the application shows it (SHOWN) or switches away from it (HIDDEN).
 */
public class LifecycleEvent extends Event {

    /** The view has become the current view. */
    public static final EventType<LifecycleEvent> SHOWN = new EventType<>(Event.ANY, "LIFECYCLE_SHOWN");

    /** The view has stopped being the current view. */
    public static final EventType<LifecycleEvent> HIDDEN = new EventType<>(Event.ANY, "LIFECYCLE_HIDDEN");

    public LifecycleEvent(Object source, EventType<LifecycleEvent> eventType) {
        super(source, null, eventType);
    }
}
