package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.TextField;

import javafx.scene.control.SkinBase;

/**
 * Skin of {@link TextField}: a JavaFX text field bound both ways to the control's text.
 */
public class TextFieldSkin extends SkinBase<TextField> {

    protected final javafx.scene.control.TextField innerTextControl = new javafx.scene.control.TextField();

    public TextFieldSkin(TextField control) {
        super(control);
        innerTextControl.textProperty().bindBidirectional(control.textProperty());
        innerTextControl.promptTextProperty().bind(control.promptTextProperty());
        getChildren().add(innerTextControl);
    }
}
