/*
 * Displays one Toast at a time as a glass-pane layer. The message label fades in, stays for the
 * toast's duration, then fades out. When it finishes, the next toast in Toast.pendingToasts is
 * shown, or the layer is disposed if none are waiting. Toast.show adds to that queue while this
 * view is showing.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.scene.control.Label;
import javafx.util.Duration;

class ToastView extends Layer {

    private static final Duration FADE_DURATION = Duration.millis(300);

    private final Label message;

    private final GlassPane glassPane;

    private final FadeTransition showTransition;
    private final FadeTransition hideTransition;

    /**
     * The toast on screen; cancel acts only when handed this same toast.
     */
    private Toast currentToast;

    private Transition transition;

    ToastView() {
        message = new Label();
     
        showTransition = new FadeTransition(FADE_DURATION, message);
        showTransition.setFromValue(0.0);
        showTransition.setToValue(1.0);
        
        hideTransition = new FadeTransition(FADE_DURATION, message);
        hideTransition.setFromValue(1.0);
        hideTransition.setToValue(0.0);
        // Finishing the fade-out advances the queue, so pending toasts play one after another.
        hideTransition.setOnFinished(event -> {
            hide();
            showNextOrDispose();
        });

        // Read once, when Toast's static field creates this view.
        glassPane = MobileApplication.getInstance().getGlassPane();

        getChildren().add(message);
        getStyleClass().add("toast");
        setAutoHide(false);
    }

    @Override
    public void layoutChildren() {
        double glassPaneWidth = glassPane.getWidth();
        double glassPaneHeight = glassPane.getHeight();
        double toastPrefWidth = message.prefWidth(-1);
        double toastPrefHeight = message.prefHeight(toastPrefWidth);
        
        // Centred horizontally, top edge at 80% of the pane height; a 600-high pane puts it at y
        // 480.
        double x = snapPosition(glassPaneWidth / 2 - toastPrefWidth / 2);
        double y = snapPosition(glassPaneHeight * .8);
        double width = snapSize(toastPrefWidth);
        double height = snapSize(toastPrefHeight);
        message.resizeRelocate(x, y, width, height);
    }

    void show(Toast toast) {
        currentToast = toast;
        Duration duration = toast.getDuration();
        
        // Chained shows reuse the layer, so it is added only once.
        if (!glassPane.getLayers().contains(this)) {
            glassPane.getLayers().add(this);
        }
        
        message.setText(toast.getMessage());
        // Rebuilt for each toast because the pause length varies; the two fades are shared.
        transition = new SequentialTransition(
                    showTransition,
                    new PauseTransition(duration),
                    hideTransition);
        show();
        transition.playFromStart();
        // Clicks pass through, keeping the screen below interactive.
        setMouseTransparent(true);
    }

    void cancel(Toast toast) {
        if (toast.equals(currentToast)) {
            // Hides only while the sequence still runs, then moves the queue on either way.
            if (transition != null && transition.getStatus() == Animation.Status.RUNNING) {
                transition.stop();
                hide();
            }
            showNextOrDispose();
        }
    }

    private void showNextOrDispose() {
        if (Toast.pendingToasts.isEmpty()) {
            dispose();
        } else {
            show(Toast.pendingToasts.remove(0));
        }
    }

}
