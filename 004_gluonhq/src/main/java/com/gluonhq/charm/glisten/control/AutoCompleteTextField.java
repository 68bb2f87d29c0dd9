package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.AutoCompleteTextFieldSkin;

import java.util.List;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.util.Duration;

/**
 * A text field that, once typing pauses for {@link #getCompleterWaitDuration()}, runs the completer
 * on the text and lists the results in a popup under the field. The chosen result becomes the
 * field's value and its text.
 *
 * @param <T> the result type
 */
public class AutoCompleteTextField<T> extends TextField {

    /**
     * When the completer runs.
     */
    public enum CompleterMode {
        /** after each pause in typing */
        SEARCH_AUTOMATICALLY
    }

    private final ObjectProperty<Function<String, List<T>>> completer = new SimpleObjectProperty<>(this, "completer");
    private final Function<T, Node> resultNodeFactory = t -> {
        Label label = new Label(String.valueOf(t));
        label.setUserData(AutoCompleteTextFieldSkin.DEFAULT_RESULT_NODE_FACTORY);
        return label;
    };
    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");

    /**
     * Creates the field.
     */
    public AutoCompleteTextField() {
        getStyleClass().add("auto-complete-text-field");
        // the skin hands the chosen result over through the properties map
        getProperties().addListener((MapChangeListener<Object, Object>) c -> {
            if (c.wasAdded() && AutoCompleteTextFieldSkin.SET_VALUE.equals(c.getKey())) {
                getProperties().remove(AutoCompleteTextFieldSkin.SET_VALUE);
                setValue((T) c.getValueAdded());
                setText(String.valueOf(getValue()));
            }
        });
    }

    public final Function<String, List<T>> getCompleter() { return completer.get(); }
    public final void setCompleter(Function<String, List<T>> value) { completer.set(value); }

    /** @return the pause in typing after which the completer runs: 250 ms */
    public final Duration getCompleterWaitDuration() { return Duration.millis(250); }

    public final CompleterMode getCompleterMode() { return CompleterMode.SEARCH_AUTOMATICALLY; }

    /** @return the factory of the result nodes: a label showing the result's text */
    public final Function<T, Node> getResultNodeFactory() { return resultNodeFactory; }

    public final ObjectProperty<T> valueProperty() { return value; }
    public final T getValue() { return value.get(); }
    public final void setValue(T v) { value.set(v); }

    /**
     * Runs the completer on the text, unless there is none or the text shows the chosen value.
     */
    public void search() {
        if (getCompleter() != null && (getValue() == null || !String.valueOf(getValue()).equals(getText()))) {
            fireEvent(new AutoCompleteEvent(AutoCompleteEvent.ON_SEARCH));
        }
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AutoCompleteTextFieldSkin<T>(this);
    }

    /**
     * Fired on the field to run the completer.
     */
    public static class AutoCompleteEvent extends Event {

        public static final EventType<AutoCompleteEvent> ON_SEARCH = new EventType<>(Event.ANY, "AUTO_COMPLETE_ON_SEARCH");

        public AutoCompleteEvent(EventType<AutoCompleteEvent> type) {
            super(type);
        }
    }
}
