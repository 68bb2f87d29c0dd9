package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.util.Duration;

/**
 * A transition of zero duration that changes nothing: the default show transition of a layer.
 */
public class NoTransition extends Transition {

    public NoTransition() {
        setCycleDuration(Duration.ZERO);
    }

    @Override
    protected void interpolate(double frac) {
        // nothing to animate
    }
}
