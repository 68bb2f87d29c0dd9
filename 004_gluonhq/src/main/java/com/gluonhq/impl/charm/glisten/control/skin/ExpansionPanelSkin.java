/*
 * Shows one of two content nodes of an ExpansionPanel, collapsed or expanded, with a toggle button
 * pinned to the top-right corner, and animates the height between them. The button flips the
 * control's expanded property. The listener on that property swaps which content sits at child
 * index 0 and starts a 350 ms transition. The flags animateDown and animateUp and the fraction
 * animateFrac are shared by the transition, layoutChildren and computePrefHeight. During a
 * transition the preferred height and the clip height are interpolated from them, so they must be
 * set before the transition plays.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Default skin class for the {@link ExpansionPanel} control.
 *
 * @see ExpansionPanel
 */
public class ExpansionPanelSkin extends SkinBase<ExpansionPanel> {

    private static final Duration animateUpDownDuration = Duration.millis(350);

    private final StackPane expandButtonContainer = new StackPane();

    private final Button expandButton;
    /**
     * At most one of animateDown and animateUp is true while a transition runs, and both are false
     * when it is idle.
     */
    private boolean animateDown;
    private boolean animateUp;
    /**
     * Reaches 1.0 when a transition is at its end and 0.0 when it is at its start; collapsing runs
     * it from 1 down to 0.
     */
    private double animateFrac = 1.0;

    public ExpansionPanelSkin(final ExpansionPanel control) {
        super(control);

        // The button starts with the down arrow, and its text is switched to the up arrow whenever
        // the panel is expanded.
        expandButton = MaterialDesignIcon.KEYBOARD_ARROW_DOWN.button();
        expandButtonContainer.getChildren().add(expandButton);
        getChildren().add(expandButtonContainer);

        expandButton.getStyleClass().add("expand-button");
        expandButtonContainer.getStyleClass().add("expand-button-container");

        expandButton.setOnAction(e -> control.setExpanded(!control.isExpanded()));
        // Only changes to the property cause content swaps and animation, so setting expanded
        // directly on the control behaves like a button press.
        control.expandedProperty().addListener(o -> updateExpandedState());

        if (control.isExpanded()) {
            expandButton.setText(MaterialDesignIcon.KEYBOARD_ARROW_UP.text);
            // Child 0 is the content node, when there is one, because layoutChildren reads it
            // from index 0. The button container stays after it.
            final Node expandedContent = control.getExpandedContent();
            if (expandedContent != null) {
                getChildren().add(0, expandedContent);
            }
        } else {
            final Node collapsedContent = control.getCollapsedContent();
            if (collapsedContent != null) {
                getChildren().add(0, collapsedContent);
            }
        }
    }

    /**
     * Runs only when both content nodes exist, so the animated branch of computePrefHeight can
     * call prefHeight on both without a null check.
     */
    private void updateExpandedState() {
        final ExpansionPanel control = getSkinnable();
        final Node collapsedContent = control.getCollapsedContent();
        final Node expandedContent = control.getExpandedContent();
        if (collapsedContent != null && expandedContent != null) {
            if (control.isExpanded()) {
                // On expand, the swap happens at once, so the expanded node is visible while it
                // grows from the collapsed height.
                getChildren().remove(control.getCollapsedContent());
                getChildren().add(0, control.getExpandedContent());
                animateDown = true;
            } else {
                // On collapse, the expanded node stays in place until the transition finishes, so
                // it shrinks visibly before the collapsed node replaces it.
                animateUp = true;
            }
            expandButton.setText(control.isExpanded() ?
                    MaterialDesignIcon.KEYBOARD_ARROW_UP.text : MaterialDesignIcon.KEYBOARD_ARROW_DOWN.text);

            final Transition transition = new Transition() {
                { setCycleDuration(animateUpDownDuration); }
                @Override
                protected void interpolate(double frac) {
                    // For a collapse, frac 0.25 gives animateFrac 0.75, so the height moves from
                    // the expanded size toward the collapsed size.
                    animateFrac = animateDown ? frac : (1 - frac);
                    getSkinnable().requestLayout();
                }
            };
            transition.setOnFinished(e -> {
                if (animateUp) {
                    getChildren().remove(control.getExpandedContent());
                    getChildren().add(0, control.getCollapsedContent());
                }
                // Clearing the flags returns computePrefHeight to the plain pref height of the
                // current content.
                animateDown = false;
                animateUp = false;
                animateFrac = 1.0;
                expandButton.setDisable(false);
            });
            // Starting from 0 prevents one frame from using the stale value 1.0. Disabling the
            // button blocks a second toggle until onFinished re-enables it.
            animateFrac = 0.0;
            expandButton.setDisable(true);
            transition.playFromStart();
        }
    }

    @Override 
    protected void layoutChildren(double contentX, double contentY, double contentWidth, double contentHeight) {
        final ExpansionPanel control = getSkinnable();
        final Node collapsedContent = control.getCollapsedContent();
        final Node expandedContent = control.getExpandedContent();

        // If the content for the current state is missing, the button is hidden and nothing is
        // laid out.
        if (control.isExpanded() && expandedContent == null ||
                (! control.isExpanded() && collapsedContent == null)) {
            expandButtonContainer.setVisible(false);
            return;
        }
        expandButtonContainer.setVisible(true);

        // The content area already excludes the insets.
        double width = contentWidth;
        double height = contentHeight;

        final double collapsedPrefHeight = collapsedContent == null ? 0 :
            collapsedContent.prefHeight(width);
        final double heightDisplacement = height - collapsedPrefHeight;

        // With collapsed pref 50, height 200 and animateFrac 0.5, the clip height is 50 + 150 ×
        // 0.5 = 125.
        double clipHeight = collapsedPrefHeight + (heightDisplacement * animateFrac);

        // clip content
        final Rectangle clip = new Rectangle(width, clipHeight);

        // expand/collapse button
        final double expandButtonContainerPrefWidth = expandButtonContainer.prefWidth(-1);
        final double expandButtonContainerPrefHeight = expandButtonContainer.prefHeight(expandButtonContainerPrefWidth);
        expandButtonContainer.resize(expandButtonContainerPrefWidth, expandButtonContainerPrefHeight);
        // Aligns the button's right edge with the right edge of the content area.
        expandButtonContainer.setLayoutX(snappedLeftInset() + width - expandButtonContainerPrefWidth);
        expandButtonContainer.setLayoutY(snappedTopInset());

        // Index 0 holds the current content whenever the early return above was not taken.
        Node content = getChildren().get(0);
        content.resize(width, clipHeight);
        content.setClip(clip);
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        final ExpansionPanel control = getSkinnable();

        // When idle, the result is the pref height of whichever content matches the state, or 0 if
        // that content is missing.
        if (! animateDown && ! animateUp) {
            if (control.isExpanded()) {
                Node expandedNode = control.getExpandedContent();
                if (expandedNode == null) {
                    return 0;
                }
                return control.getExpandedContent().prefHeight(width);
            } else {
                Node collapsedNode = control.getCollapsedContent();
                if (collapsedNode == null) {
                    return 0;
                }
                return control.getCollapsedContent().prefHeight(width);
            }
        } else {
            final double collapsedPrefHeight = control.getCollapsedContent().prefHeight(width);
            final double heightDisplacement = control.getExpandedContent().prefHeight(width) - collapsedPrefHeight;
            // With collapsed 40, expanded 240 and animateFrac 0.25, this gives 40 + 200 × 0.25 =
            // 90.
            return collapsedPrefHeight + (heightDisplacement * animateFrac);
        }
    }

}
