package com.gluonhq.charm.glisten.control;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;

/**
 * Base of the text controls: the text, a prompt shown while it is empty and a float text shown
 * above the input.
 */
public abstract class TextInput extends Control {

    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    private final StringProperty promptText = new SimpleStringProperty(this, "promptText", "");
    private final StringProperty floatText = new SimpleStringProperty(this, "floatText", "");

    public final StringProperty textProperty() { return text; }
    public final String getText() { return text.get(); }
    public final void setText(String value) { text.set(value); }

    public final StringProperty promptTextProperty() { return promptText; }
    public final void setPromptText(String value) { promptText.set(value); }

    public final StringProperty floatTextProperty() { return floatText; }
    public final void setFloatText(String value) { floatText.set(value); }
}
