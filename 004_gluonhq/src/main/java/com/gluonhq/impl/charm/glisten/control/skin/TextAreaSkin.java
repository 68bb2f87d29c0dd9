package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.TextArea;

import javafx.scene.control.SkinBase;

/**
 * Skin of {@link TextArea}: a wrapping JavaFX text area bound both ways to the control's text.
 */
public class TextAreaSkin extends SkinBase<TextArea> {

    private final javafx.scene.control.TextArea area = new javafx.scene.control.TextArea();

    public TextAreaSkin(TextArea control) {
        super(control);
        area.setWrapText(true);
        area.textProperty().bindBidirectional(control.textProperty());
        area.promptTextProperty().bind(control.promptTextProperty());
        getChildren().add(area);
    }
}
