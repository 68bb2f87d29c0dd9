package com.gluonhq.impl.charm.glisten.control.skin.util;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Adds a ripple to a button skin: a press draws a circle from the press point that grows to
 * cover the button while it fades out, clipped to the button.
 */
public final class CircularRippleEffect {

    private CircularRippleEffect() {
    }

    /**
     * @param skin the skin of a button or toggle button
     */
    public static void apply(SkinBase<? extends ButtonBase> skin) {
        ButtonBase button = skin.getSkinnable();
        Circle ripple = new Circle(0, Color.gray(0.5, 0.3));
        ripple.getStyleClass().add("ripple");
        ripple.setManaged(false);
        ripple.setMouseTransparent(true);
        ripple.setOpacity(0);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(button.widthProperty());
        clip.heightProperty().bind(button.heightProperty());
        ripple.setClip(clip);
        Timeline timeline = new Timeline();
        button.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            double w = button.getWidth(), h = button.getHeight();
            // far enough to reach the farthest corner from the press point
            double reach = Math.hypot(Math.max(e.getX(), w - e.getX()), Math.max(e.getY(), h - e.getY()));
            ripple.setCenterX(e.getX());
            ripple.setCenterY(e.getY());
            timeline.stop();
            timeline.getKeyFrames().setAll(
                    new KeyFrame(Duration.ZERO, new KeyValue(ripple.radiusProperty(), 0), new KeyValue(ripple.opacityProperty(), 1)),
                    new KeyFrame(Duration.millis(400), new KeyValue(ripple.radiusProperty(), reach, Interpolator.EASE_OUT)),
                    new KeyFrame(Duration.millis(600), new KeyValue(ripple.opacityProperty(), 0)));
            timeline.playFromStart();
        });
        skin.getChildren().add(0, ripple);
        // the labeled skin resets its children when the graphic or text changes
        skin.getChildren().addListener((ListChangeListener<Node>) c -> {
            if (!skin.getChildren().contains(ripple)) {
                skin.getChildren().add(0, ripple);
            }
        });
    }
}
