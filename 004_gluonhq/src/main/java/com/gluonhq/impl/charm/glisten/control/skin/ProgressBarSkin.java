/*
 * Draws a progress bar from two regions: a track that fills the content area and a bar laid over
 * it. Progress changes only request a layout, while indeterminate and scene changes go through
 * updateAnimation, which runs the looping timeline only when the control is indeterminate and in a
 * scene. The timeline drives sweep from 0 to 1 every 1.5 s, and each change of sweep requests a
 * layout, so layoutChildren reads the new value on every pass. dispose stops the timeline before
 * the skin is detached.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ProgressBar;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Skin of {@link ProgressBar}: a track and a bar as wide as the progress, or, while indeterminate,
 * a bar a third as wide sweeping across the track.
 */
public class ProgressBarSkin extends SkinBase<ProgressBar> {

    private final Region track = new Region();
    private final Region bar = new Region();
    private final DoubleProperty sweep = new SimpleDoubleProperty();
    /**
     * Sweep is the fraction of one pass across the track: at 0 the bar lies wholly left of the
     * track, and at 1 wholly right of it.
     */
    private final Timeline timeline = new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(sweep, 0)),
            new KeyFrame(Duration.seconds(1.5), new KeyValue(sweep, 1)));

    public ProgressBarSkin(ProgressBar control) {
        super(control);
        track.getStyleClass().add("track");
        bar.getStyleClass().add("bar");
        // The track is added first so the bar paints above it.
        getChildren().addAll(track, bar);
        timeline.setCycleCount(Animation.INDEFINITE);
        registerChangeListener(control.indeterminateProperty(), e -> updateAnimation());
        registerChangeListener(control.progressProperty(), e -> control.requestLayout());
        registerChangeListener(control.sceneProperty(), e -> updateAnimation());
        // Without this listener the animated value would change with no new layout pass, and the
        // bar would not move.
        sweep.addListener(o -> control.requestLayout());
        // Runs once here so that a control which is already indeterminate and in a scene starts
        // animating.
        updateAnimation();
    }

    private void updateAnimation() {
        if (getSkinnable().isIndeterminate() && getSkinnable().getScene() != null) {
            timeline.play();
        } else {
            timeline.stop();
        }
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        track.resizeRelocate(x, y, w, h);
        if (getSkinnable().isIndeterminate()) {
            // the bar enters from the left edge and leaves at the right one, clipped to the track
            double bw = w / 3;
            // The bar travels w + bw so it starts just off the left edge and ends just off the
            // right; e.g. with w 300 and bw 100, sweep 0 gives bx -100, sweep 0.5 gives 100, and
            // sweep 1 gives 300.
            double bx = -bw + sweep.get() * (w + bw);
            double left = Math.max(0, bx);
            // Example: with bx -40, left is 0 and the width is min(300, 60) - 0 = 60, so only the
            // part over the track is drawn.
            bar.resizeRelocate(x + left, y, Math.max(0, Math.min(w, bx + bw) - left), h);
        } else {
            // Progress is clamped to [0, 1], so a negative value gives an empty bar and a value
            // above 1 fills the track.
            bar.resizeRelocate(x, y, w * Math.min(1, Math.max(0, getSkinnable().getProgress())), h);
        }
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The preferred size is 100 by 4 plus insets; the unbounded max width lets parents stretch
        // the bar.
        return leftInset + 100 + rightInset;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return topInset + 4 + bottomInset;
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return Double.MAX_VALUE;
    }

    @Override
    public void dispose() {
        timeline.stop();
        super.dispose();
    }
}
