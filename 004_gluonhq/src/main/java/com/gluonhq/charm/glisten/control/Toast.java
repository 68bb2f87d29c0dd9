package com.gluonhq.charm.glisten.control;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * Toast text simply provides feedback about an operation. It only fills the
 * space required for the message and the previous activity remains visible and
 * interactive. Toast automatically appears near the bottom of the screen and
 * disappears after a timeout. When multiple Toasts are shown in a short time
 * period, they will be queued.
 * <p>
 * New instances of this class are created by passing a message that appears in
 * the toast text and, optionally, a duration (short or long toast). Eventually
 * the Toast can be shown.
 * </p>
 * <p>
 * Example Usage:</p>
 *
 * <pre>
 * Toast toast = new Toast("This is a message");
 * toast.show();
 * </pre>
 */
public class Toast {

    /**
     * Used to show a toast for a short period of two seconds.
     */
    public static final Duration LENGTH_SHORT = new Duration(2000);

    /**
     * Used to show a toast for a longer period of 3.5 seconds.
     */
    public static final Duration LENGTH_LONG = new Duration(3500);

    /**
     * The toastView, used to show a Toast.
     */
    private static final ToastView toastView = new ToastView();

    /**
     * Package-private so that ToastView can take the next toast from it. Toasts leave in the order
     * they were added, and the same Toast can be queued more than once.
     */
    static final List<Toast> pendingToasts = new LinkedList<>();

    /**
     * Construct a Toast with default message and duration.
     */
    public Toast() {
        this("", LENGTH_SHORT);
    }

    /**
     * Construct a Toast with a given message and default duration.
     *
     * @param message The message to be shown.
     */
    public Toast(String message) {
        this(message, LENGTH_SHORT);
    }

    /**
     * Construct a Toast with a given message and duration.
     *
     * @param message The message to be shown
     * @param duration The duration for the toast.
     */
    public Toast(String message, Duration duration) {
        setMessage(message);
        setDuration(duration);
    }

    /**
     * The message to be shown in the Toast.
     */
    private final StringProperty message = new SimpleStringProperty();

    /**
     * Set the message of a toast.
     *
     * @param text the message
     */
    public final void setMessage(String text) {
        message.set(text);
    }

    /**
     * Returns the message.
     *
     * @return the message
     */
    public final String getMessage() {
        return message.get();
    }


    /**
     * The message property of the toast.
     *
     * @return A StringProperty for the message.
     */
    public final StringProperty messageProperty() {
        return message;
    }


    /**
     * The duration, how long to show the toast message.
     */
    private final ObjectProperty<Duration> duration = new SimpleObjectProperty<>();

    /**
     * Set the duration of a toast.
     *
     * @param duration defines the period to show the toast
     */
    public final void setDuration(Duration duration) {
        this.duration.set(duration);
    }

    /**
     * Returns the duration.
     *
     * @return the duration
     */
    public final Duration getDuration() {
        return duration.get();
    }

    /**
     * The duration property of the toast.
     *
     * @return An ObjectProperty for the duration.
     */
    public final ObjectProperty<Duration> durationProperty() {
        return duration;
    }

    private final StringProperty id = new SimpleStringProperty();

    /**
     * A property to store an id for a Toast. This id can be used
     * to match several toasts of a single view.
     * @return the property with the toast id
     * @see #setId
     */
    public final StringProperty idProperty() {
        return id;
    }

    /**
     * Sets an id for a toast.
     * @param id A string to identify a Toast
     * @see #idProperty
     */
    public final void setId(String id) {
        this.id.setValue(id);
    }

    /**
     * The id, returned as a string.
     * @return the id
     * @see #idProperty
     */
    public final String getId() {
        return id.get();
    }

    /**
     * Causes the toast message to be visible.
     */
    public void show() {
        // toastView is created when Toast is first loaded, and its constructor reads the
        // MobileApplication glass pane, so the application instance must exist by then. While
        // another toast is on screen, this one waits in the queue. Showing the same Toast twice
        // queues it twice.
        if (toastView.isShowing()) {
            pendingToasts.add(this);
        } else {
            toastView.show(this);
        }
    }

    /**
     * Causes the toast message not to be visible.
     */
    public void cancel() {
        // A queued toast has one occurrence removed, and the view is not touched. Otherwise the
        // view cancels it only if it is the toast currently on screen.
        if (pendingToasts.contains(this)) {
            pendingToasts.remove(this);
        } else {
            toastView.cancel(this);
        }
    }
}
