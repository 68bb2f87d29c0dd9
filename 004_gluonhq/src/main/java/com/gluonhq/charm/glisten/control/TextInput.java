/*
 * Holds the text and prompt text as string properties that subclasses such as TextField inherit.
 * The class is abstract and supplies no skin of its own.
 */
package com.gluonhq.charm.glisten.control;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;

/**
 * Base of the text controls: the text and a prompt shown while it is empty.
 */
public abstract class TextInput extends Control {

    /**
     * Both start as the empty string, not null, though setText(null) can still make the text null.
     */
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    private final StringProperty promptText = new SimpleStringProperty(this, "promptText", "");

    public final StringProperty textProperty() { return text; }
    public final String getText() { return text.get(); }
    public final void setText(String value) { text.set(value); }

    public final StringProperty promptTextProperty() { return promptText; }
    /**
     * The prompt has a setter and a property but no plain getter.
     */
    public final void setPromptText(String value) { promptText.set(value); }
}
