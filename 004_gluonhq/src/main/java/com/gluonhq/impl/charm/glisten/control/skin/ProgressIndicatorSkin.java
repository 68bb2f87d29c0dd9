/*
 * Draws a progress ring as one unmanaged arc, sized and placed only by layoutChildren. update sets
 * the arc from the control's state and runs on every change of indeterminate, progress or scene,
 * while radius changes only ask for a new layout. Angles follow the JavaFX Arc rules: a start of
 * 90 is the top and a negative length runs clockwise. The spin timeline is stopped when the
 * control is determinate, when it is not in a scene, and on dispose.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ProgressIndicator;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.SkinBase;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

/**
 * Skin of {@link ProgressIndicator}: an arc of the indicator's radius, as long as the progress,
 * or a spinning three-quarter arc while indeterminate.
 */
public class ProgressIndicatorSkin extends SkinBase<ProgressIndicator> {

    private final Arc arc = new Arc();
    /**
     * One clockwise turn per second: the start angle goes from 90 to -270 at constant speed. Both
     * ends point the same way, so the indefinite cycle loops without a jump.
     */
    private final Timeline spin = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(arc.startAngleProperty(), 90)),
            new KeyFrame(Duration.seconds(1), new KeyValue(arc.startAngleProperty(), -270, Interpolator.LINEAR)));

    public ProgressIndicatorSkin(ProgressIndicator control) {
        super(control);
        arc.getStyleClass().add("arc");
        arc.setFill(null);
        arc.setStroke(Color.DODGERBLUE);
        arc.setStrokeWidth(3);
        arc.setStrokeLineCap(StrokeLineCap.ROUND);
        // Unmanaged, so layoutChildren here alone decides its size and place.
        arc.setManaged(false);
        getChildren().add(arc);
        spin.setCycleCount(Animation.INDEFINITE);
        registerChangeListener(control.indeterminateProperty(), e -> update());
        registerChangeListener(control.progressProperty(), e -> update());
        registerChangeListener(control.sceneProperty(), e -> update());
        registerChangeListener(control.radiusProperty(), e -> control.requestLayout());
        update();
    }

    private void update() {
        ProgressIndicator control = getSkinnable();
        if (control.isIndeterminate()) {
            arc.setLength(-270);
            // Spins only while the control is in a scene; the scene listener calls update again
            // when that changes.
            if (control.getScene() != null) {
                spin.play();
            } else {
                spin.stop();
            }
        } else {
            spin.stop();
            // Puts the start back at the top, since spinning may have left it at any angle.
            arc.setStartAngle(90);
            // Example: progress 0.25 gives a length of -90, a clockwise quarter starting from the
            // top; progress above 1 is capped at a full circle.
            arc.setLength(-360 * Math.min(1, control.getProgress()));
        }
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // The radius is the smaller of the control's radius and half the shorter side, minus half
        // the stroke so the stroke stays inside the area; e.g. radius 16 in a 40 by 24 area gives
        // min(16, 12) - 1.5 = 10.5. It never goes below 0.
        double r = Math.max(0, Math.min(getSkinnable().getRadius(), Math.min(w, h) / 2) - arc.getStrokeWidth() / 2);
        arc.setCenterX(x + w / 2);
        arc.setCenterY(y + h / 2);
        arc.setRadiusX(r);
        arc.setRadiusY(r);
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The preferred size is the diameter plus insets, whatever the stroke width.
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
