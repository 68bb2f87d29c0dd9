/*
 * Draws a pull-to-refresh indicator as two unmanaged shapes, a filled disc with an arc over it,
 * both centred by layoutChildren. update runs on every change of mode, pull progress or scene: it
 * either gives the arc a fixed length and spins it, or maps the pull progress to the arc's angles.
 * Radius changes only ask for a new layout. The spin timeline is stopped in every mode other than
 * REFRESHING, and on dispose.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.impl.charm.glisten.control.RefreshIndicator;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.SkinBase;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * Skin of {@link RefreshIndicator}: a disc of the indicator's radius holding an arc. While
 * PULLING the arc grows and turns with the pull progress; while REFRESHING it spins.
 */
public class RefreshIndicatorSkin extends SkinBase<RefreshIndicator> {

    private final Circle circle = new Circle();
    private final Arc arc = new Arc();
    /**
     * A clockwise turn each second: the start goes from the top (90) to -270 at constant speed.
     * Both ends point the same way, so the loop shows no jump.
     */
    private final Timeline spin = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(arc.startAngleProperty(), 90)),
            new KeyFrame(Duration.seconds(1), new KeyValue(arc.startAngleProperty(), -270, Interpolator.LINEAR)));

    public RefreshIndicatorSkin(RefreshIndicator control) {
        super(control);
        circle.getStyleClass().add("circle");
        circle.setFill(Color.WHITE);
        circle.setStroke(Color.gray(0.8));
        arc.getStyleClass().add("arc");
        arc.setFill(null);
        arc.setStroke(Color.DODGERBLUE);
        arc.setStrokeWidth(2.5);
        circle.setManaged(false);
        arc.setManaged(false);
        // The circle comes first so the arc paints over the disc.
        getChildren().addAll(circle, arc);
        spin.setCycleCount(Animation.INDEFINITE);
        registerChangeListener(control.modeProperty(), e -> update());
        registerChangeListener(control.pullProgressProperty(), e -> update());
        registerChangeListener(control.sceneProperty(), e -> update());
        registerChangeListener(control.radiusProperty(), e -> control.requestLayout());
        update();
    }

    private void update() {
        RefreshIndicator control = getSkinnable();
        if (control.getMode() == RefreshIndicator.Mode.REFRESHING) {
            // A fixed three-quarter arc; while refreshing, only its start angle is animated.
            arc.setLength(-270);
            // The spin starts only once the control is in a scene; the scene listener calls update
            // again when the control gets one.
            if (control.getScene() != null) {
                spin.play();
            }
        } else {
            spin.stop();
            // Pull is clamped to [0, 1]. Example: pull 0.5 gives start 0 (three o'clock) and
            // length -150; a full pull gives start -90 and length -300. As the user pulls, the arc
            // turns half a revolution and grows to five sixths of a circle.
            double pull = Math.max(0, Math.min(1, control.getPullProgress()));
            arc.setStartAngle(90 - 180 * pull);
            arc.setLength(-300 * pull);
        }
    }

    /**
     * The shapes are centred in the area; the list skin leaves the indicator unsized, so they are
     * centred on its layout position.
     */
    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        double r = getSkinnable().getRadius();
        circle.setCenterX(x + w / 2);
        circle.setCenterY(y + h / 2);
        circle.setRadius(r);
        arc.setCenterX(x + w / 2);
        arc.setCenterY(y + h / 2);
        // The arc sits at 0.55 of the disc radius, e.g. 11 for radius 20, so it stays inside the
        // disc together with its 2.5 stroke.
        arc.setRadiusX(r * 0.55);
        arc.setRadiusY(r * 0.55);
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The preferred size is the disc's diameter plus insets.
        return leftInset + 2 * getSkinnable().getRadius() + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + 2 * getSkinnable().getRadius() + bottomInset;
    }

    @Override
    public void dispose() {
        spin.stop();
        super.dispose();
    }
}
