package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.TextFieldSkin;

import javafx.scene.control.Skin;

/**
 * A single-line text input.
 */
public class TextField extends TextInput {

    /**
     * Creates an empty text field.
     */
    public TextField() {
        getStyleClass().add("charm-text-field");
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TextFieldSkin(this);
    }
}
