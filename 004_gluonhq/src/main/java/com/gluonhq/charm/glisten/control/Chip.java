/*
 * Keeps a chip's state in observable properties: text, image, deletable flag and delete handler.
 * The control draws nothing itself; the skin made in createDefaultSkin is built against it.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ChipSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;

/**
 * A compact element with a text, an optional round image on the left and an optional delete
 * cross. Pressing the cross calls {@link #getOnDeleteAction()} with the chip as source.
 */
public class Chip extends Control {

    /**
     * Starts as the empty string, but the constructor overwrites it at once, so passing null to
     * the constructor leaves the text null rather than empty.
     */
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    private final ObjectProperty<Image> graphic = new SimpleObjectProperty<>(this, "graphic");
    /**
     * False by default, so a new chip is not deletable until this is set.
     */
    private final BooleanProperty deletable = new SimpleBooleanProperty(this, "deletable");
    private final ObjectProperty<EventHandler<ActionEvent>> onDeleteAction =
            new SimpleObjectProperty<>(this, "onDeleteAction");

    /**
     * Creates a chip.
     *
     * @param text the text
     */
    public Chip(String text) {
        // Adds rather than replaces, so any style classes already present stay alongside the chip
        // class that CSS selects on.
        getStyleClass().add("chip");
        setText(text);
    }

    public final StringProperty textProperty() { return text; }
    public final String getText() { return text.get(); }
    public final void setText(String value) { text.set(value); }

    public final ObjectProperty<Image> graphicProperty() { return graphic; }
    public final Image getGraphic() { return graphic.get(); }
    public final void setGraphic(Image value) { graphic.set(value); }

    public final BooleanProperty deletableProperty() { return deletable; }
    public final boolean isDeletable() { return deletable.get(); }
    public final void setDeletable(boolean value) { deletable.set(value); }

    /**
     * No property accessor is exposed for the handler, so outside code can set and read it but
     * cannot bind to it or listen for changes.
     */
    public final EventHandler<ActionEvent> getOnDeleteAction() { return onDeleteAction.get(); }
    public final void setOnDeleteAction(EventHandler<ActionEvent> value) { onDeleteAction.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        // JavaFX calls this when the chip needs a skin and none was set through CSS or setSkin.
        return new ChipSkin(this);
    }
}
