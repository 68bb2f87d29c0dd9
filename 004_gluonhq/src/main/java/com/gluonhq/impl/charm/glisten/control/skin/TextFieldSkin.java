package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.TextField;

import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;

/**
 * Skin of {@link TextField}: a JavaFX text field bound both ways to the control's text, with the
 * float text above it when there is one.
 */
public class TextFieldSkin extends SkinBase<TextField> {

    protected final javafx.scene.control.TextField innerTextControl = new javafx.scene.control.TextField();
    private final Label floatLabel = new Label();

    public TextFieldSkin(TextField control) {
        super(control);
        innerTextControl.textProperty().bindBidirectional(control.textProperty());
        innerTextControl.promptTextProperty().bind(control.promptTextProperty());
        floatLabel.textProperty().bind(control.floatTextProperty());
        floatLabel.getStyleClass().add("float-text");
        floatLabel.managedProperty().bind(floatLabel.textProperty().isNotEmpty());
        floatLabel.visibleProperty().bind(floatLabel.managedProperty());
        getChildren().addAll(floatLabel, innerTextControl);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        double fh = floatLabel.isManaged() ? floatLabel.prefHeight(w) : 0;
        floatLabel.resizeRelocate(x, y, w, fh);
        innerTextControl.resizeRelocate(x, y + fh, w, h - fh);
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + (floatLabel.isManaged() ? floatLabel.prefHeight(width) : 0)
                + innerTextControl.prefHeight(width) + bottomInset;
    }
}
