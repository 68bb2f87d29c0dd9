package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.TextAreaSkin;

import javafx.scene.control.Skin;

/**
 * TextArea allows users to enter plain text.
 * <p>
 * Code example:</p>
 *
 * <pre>
 * {@code
 * TextArea textArea = new TextArea();
 * textArea.setPromptText("This is a prompt text.");
 * textArea.setFloatText("This is the floating text.");
 * }
 * </pre>
 */
public class TextArea extends TextInput {

    /**
     * Create a TextArea
     */
    public TextArea() {
        this("");
    }

    /**
     * Create a TextArea with text
     * @param text the text
     */
    public TextArea(String text) {
        // setAll then replaces any style classes TextInput added, leaving only charm-text-area.
        // The no-argument constructor passes an empty string, not null.
        setText(text);
        getStyleClass().setAll("charm-text-area");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new TextAreaSkin(this);
    }
}
