/*
 * Scales a node evenly on both axes over 200 ms, growing or shrinking it as chosen at
 * construction.
 */
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Scales a node from 0 to 1 (expand) or from 1 to 0 (shrink).
 */
public class ShrinkExpandAnimation extends Transition {

    private final Node node;
    private final boolean expand;

    public ShrinkExpandAnimation(Node node, boolean expand) {
        this.node = node;
        this.expand = expand;
        setCycleDuration(Duration.millis(200));
    }

    @Override
    protected void interpolate(double frac) {
        // frac runs from 0 to 1 over the cycle: at 0.25 an expanding node is at 0.25 and a
        // shrinking one at 0.75, ending at 1 or 0.
        double scale = expand ? frac : 1 - frac;
        node.setScaleX(scale);
        node.setScaleY(scale);
    }
}
