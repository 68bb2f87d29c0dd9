package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.text.Font;

/**
 * Material Design icons. Each constant holds its glyph in {@link #text}, drawn with the Material
 * Icons font (MaterialIcons-Regular.ttf from the material-design-icons webjar), which is loaded
 * when this enum is first used. Nodes showing a glyph carry the style class {@code icon-text}.
 */
public enum MaterialDesignIcon {

    ADD("\ue145"),
    ARROW_BACK("\ue5c4"),
    CLEAR("\ue14c"),
    EDIT("\ue3c9"),
    EMPTY(""),
    HOME("\ue88a"),
    KEYBOARD_ARROW_DOWN("\ue313"),
    KEYBOARD_ARROW_UP("\ue316"),
    MORE_VERT("\ue5d4"),
    WARNING("\ue002");

    /** The style class of the nodes that show a glyph; it selects the icon font. */
    private static final String ICON_STYLE_CLASS = "icon-text";
    private static final String FONT_PATH =
            "META-INF/resources/webjars/material-design-icons/4.0.0/MaterialIcons-Regular.ttf";
    private static final Font FONT = Font.loadFont(
            MaterialDesignIcon.class.getClassLoader().getResource(FONT_PATH).toExternalForm(), 24);

    /** The glyph of this icon in the Material Icons font. */
    public final String text;

    MaterialDesignIcon(String text) {
        this.text = text;
    }

    /**
     * Returns a new button showing this icon.
     *
     * @return the button
     */
    public Button button() {
        Button button = new Button(text);
        button.getStyleClass().addAll("icon-button", ICON_STYLE_CLASS);
        button.setFont(FONT);
        return button;
    }

    /**
     * Returns a new button showing this icon that runs the handler when fired.
     *
     * @param handler the action handler
     * @return the button
     */
    public Button button(EventHandler<ActionEvent> handler) {
        Button button = button();
        button.setOnAction(handler);
        return button;
    }

    /**
     * Returns a new label showing this icon.
     *
     * @return a {@link Label}
     */
    public Node graphic() {
        return graphic(null);
    }

    /**
     * Returns a new label showing this icon, with an extra style class.
     *
     * @param styleClass the style class to add, or null
     * @return a {@link Label}
     */
    public Node graphic(String styleClass) {
        Label label = new Label(text);
        label.getStyleClass().add(ICON_STYLE_CLASS);
        if (styleClass != null) {
            label.getStyleClass().add(styleClass);
        }
        label.setFont(FONT);
        return label;
    }
}
