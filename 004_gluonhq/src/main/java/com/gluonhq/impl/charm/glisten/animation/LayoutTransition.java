/*
 * Moves a node's layout position in a straight line over one cycle of the given duration, from
 * where it stands when the transition starts running to the target set through setEndX and setEndY
 * (an unset target is 0). The status listener records the start point each time the status turns
 * RUNNING, and interpolate reads it.
 */
package com.gluonhq.impl.charm.glisten.animation;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.util.Duration;

public final class LayoutTransition extends Transition {

    private final Node node;

    private double startX;

    private double startY;

    private double endX;

    private double endY;

    public LayoutTransition(Duration duration, final Node node) {
        this.setCycleDuration(duration);
        this.setCycleCount(1);
        this.node = node;
        statusProperty().addListener((Observable o) -> {
            if (getStatus() == Animation.Status.RUNNING) {
                startX = node.getLayoutX();
                startY = node.getLayoutY();
            }
        });
    }

    public void setEndX(double value) {
        this.endX = value;
    }

    public void setEndY(double value) {
        this.endY = value;
    }

    @Override
    protected void interpolate(double frac) {
        // With start (0, 0), end (100, 40) and frac 0.5 the node is placed at (50, 20).
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        node.setLayoutX(startX + (deltaX * frac));
        node.setLayoutY(startY + (deltaY * frac));
    }
}
