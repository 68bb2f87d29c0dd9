package com.gluonhq.charm.glisten.layout.layer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * SnackbarPopup is a popup at the bottom of the app. 
 * Shows a simple message in the label, with an optional button for actions with a consequence.
 * By default, it shows for 5 seconds after it is shown, then it is automatically hidden again.
 */
public class SnackbarPopupView extends SidePopupView {
    /**
     * Delay after each message before the snackbar hides itself.
     */
    private static final Duration TIMEOUT_DURATION = Duration.seconds(5);
    
    public final static String ID = "$$$SnackbarView$$$";
    
    private final HBox rootHBox;
    private final Label label;
    private final Region spacer;
    private final Button actionButton;
    private Timeline hideTimeline;
    
    /**
     * Constructor
     */
    public SnackbarPopupView() {
        // No background fade. The HBox becomes the content, which the superclass adds as the first
        // child; it is read back as child 0 below.
        super(new HBox(), Side.BOTTOM, false);
        setId(ID);
        // a press elsewhere goes on to the app; the bar hides by its timer or a tap on it
        setAutoHide(false);
        label = new Label();
        spacer = new Region();
        actionButton = new Button();
        actionButton.getStyleClass().add("flat");
        
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        this.rootHBox = (HBox) getChildren().get(0);
        rootHBox.getStyleClass().setAll("snackbar");
        // A tap anywhere on the bar dismisses it.
        rootHBox.setOnMousePressed(e -> hide());
        rootHBox.getChildren().addAll(label, spacer, actionButton);
        rootHBox.setAlignment(Pos.CENTER);
    }
    
    /**
     * Displays the snackbar popup with the given text
     * @param text The text to show
     */
    public final void show(String text) {
        show(text, null, null);
    }
    
    /**
     * Displays the snackbar popup with the given text, and a possible action
     * @param text Text to show
     * @param actionText Text for the action button, if null or empty, no button will be shown
     * @param evtHandler Event handler when the action button is pressed
     */
    public final void show(String text, String actionText, EventHandler<ActionEvent> evtHandler) {
        // A new message waits until the current one has finished hiding, then shows with its own
        // timer.
        if (isShowing()) {
            // Hide the old snackbar before displaying the new one.
            // Add a listener to know when the old snackbar is hidden.
            ChangeListener<? super Boolean> listener = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    // Reacts only to the change to hidden; the listener removes itself so it fires
                    // once.
                    if (!newValue) {
                        // remove listener again
                        showingProperty().removeListener(this);
                        doShow(text, actionText, evtHandler);
                    }
                }
            };
            showingProperty().addListener(listener);
            hide();     // starts hiding the snackbar
        } else {
            doShow(text, actionText, evtHandler);
        }
    }
    
    private void doShow(String text, String actionText, EventHandler<ActionEvent> evtHandler) {
        label.setText(text);
        actionButton.setText(actionText);
        // The action always dismisses the snackbar, with or without a handler.
        actionButton.setOnAction(e -> {
            if (evtHandler != null) {
                evtHandler.handle(e);
            }
            hide();
        });
        // With no action text, the button is hidden and unmanaged, so it takes no space in the
        // row.
        actionButton.setVisible(actionText != null && !actionText.isEmpty());
        actionButton.setManaged(actionButton.isVisible());
        
        // a timer left over from an earlier message must not hide this one early
        if (hideTimeline != null) {
            hideTimeline.stop();
        }
        // A KeyFrame without values only marks time, so this timeline is a 5 s delay that ends in
        // hide().
        hideTimeline = new Timeline(new KeyFrame(TIMEOUT_DURATION));
        hideTimeline.setOnFinished(e -> hide());
        hideTimeline.playFromStart();
        
        // The timer starts before show(), so the 5 s include the slide-in.
        show();
    }
}
