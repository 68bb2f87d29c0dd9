package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.impl.charm.glisten.control.skin.util.CircularRippleEffect;

import javafx.scene.control.Button;
import javafx.scene.control.skin.ButtonSkin;

/**
 * Default skin class for the {@link Button} control.
 *
 * @see Button
 */
public class GlistenButtonSkin extends ButtonSkin {

    public GlistenButtonSkin(Button button) {
        super(button);
        // Adds the circular ripple after the superclass has built the button's skin.
        CircularRippleEffect.apply(this);
    }
}
