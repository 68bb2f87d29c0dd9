/*
 * Shows a Material Design icon as text in one Label that fills the whole region. Setting content
 * fires a listener that copies the icon's text into the label, or clears it when content is null;
 * the label's centered content display and its full-size layout keep the glyph in the middle.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.beans.DefaultProperty;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

/**
 * A region that shows a {@link MaterialDesignIcon} in a label filling the whole region.
 */
@DefaultProperty("content")
public final class Icon extends Region {

    private Label label;

    public Icon() {
        // setAll leaves icon as the only style class on this region.
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
        label = (Label) MaterialDesignIcon.EMPTY.graphic(null);
        label.setContentDisplay(ContentDisplay.CENTER);
        getChildren().add(label);
        contentProperty.addListener((o) -> label.setText(getContent() == null ? null
                : getContent().text));

    }

    /**
     * The named argument lets FXML pass content to this constructor; the listener added by this()
     * is already in place, so the label text is set right away.
     */
    public Icon(@NamedArg("content") MaterialDesignIcon content) {
        this();
        setContent(content);
    }

    private final ObjectProperty<MaterialDesignIcon> contentProperty = new SimpleObjectProperty(null);

    /**
     * The content is the visual representation of this Icon.
     *
     * @return the property representing the content of this control
     */
    public final ObjectProperty<MaterialDesignIcon> contentProperty() {
        return contentProperty;
    }

    public final MaterialDesignIcon getContent() {
        return contentProperty.get();
    }

    public final void setContent(MaterialDesignIcon icon) {
        contentProperty.set(icon);
    }


    @Override
    protected void layoutChildren() {
        // Insets are not subtracted, so the label covers the region from its top-left corner to
        // its full width and height.
        label.resizeRelocate(0, 0, getWidth(), getHeight());
    }

    private static final String DEFAULT_STYLE_CLASS = "icon";
}
