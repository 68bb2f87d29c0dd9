package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.impl.charm.glisten.control.skin.util.CircularRippleEffect;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.skin.ToggleButtonSkin;

/**
 * Default skin class for the {@link ToggleButton} control.
 *
 * @see ToggleButton
 */
public class GlistenToggleButtonSkin extends ToggleButtonSkin {

    public GlistenToggleButtonSkin(ToggleButton button) {
        super(button);
        // Adds the circular ripple after the superclass has built the toggle button's skin.
        CircularRippleEffect.apply(this);
    }
}
