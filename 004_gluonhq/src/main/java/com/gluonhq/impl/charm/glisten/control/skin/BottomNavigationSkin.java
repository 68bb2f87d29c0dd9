/*
 * Lays out a BottomNavigation's action items in a row. Each managed ToggleButton gets an equal
 * width capped at 168, and the row is centred when the cap leaves space. The SHIFTING type gives
 * the selected button an extra 50 taken from the shared width. The skin's children mirror the
 * control's action items; on every change to that list, each selected toggle is re-fired an
 * ActionEvent. A type change sets the "fixed" pseudo-class. Two helpers slide the whole control by
 * its height.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.BottomNavigation;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.TranslateTransition;
import javafx.beans.InvalidationListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.control.ToggleButton;
import javafx.util.Duration;

public class BottomNavigationSkin extends SkinBase<BottomNavigation> {

    private static final double SHIFTING_DELTA = 50;
    private static final double MAX_NODE_WIDTH = 168;
    private static final PseudoClass PSEUDO_CLASS_FIXED = 
                   PseudoClass.getPseudoClass("fixed");
    
    private TranslateTransition transition;

    public BottomNavigationSkin(BottomNavigation control) {
        super(control);

        refreshBottomNavigation();
        // Children are the control's own action item nodes, so no wrapper nodes sit between them
        // and the skin.
        getChildren().setAll(getSkinnable().getActionItems());
        initializeListener(control);
        updatePseudoClass(control);
    }

    @Override
    protected void layoutChildren(final double contentX,
               final double contentY, final double width, final double height) {
        List<Node> actionItems = getSkinnable().getActionItems();
        List<Node> managedActionItems = new ArrayList<>();
        boolean isShifting = getSkinnable().getType() == BottomNavigation.Type.SHIFTING;
        double selectionDelta = isShifting ? SHIFTING_DELTA : 0;
        // Item height comes from the control's preferred height rather than the height passed in.
        double effectiveHeight = getSkinnable().prefHeight(width) - contentY - snappedBottomInset();
        double effectiveWidth = width;
        // Get managed nodes
        for (Node actionItem : actionItems) {
            if (actionItem.isManaged()) {
                managedActionItems.add(actionItem);
            }
        }

        double prefNodeWidth, currentX;
        //Config positions and sizes.
        if (effectiveWidth < MAX_NODE_WIDTH * managedActionItems.size()) {
            prefNodeWidth = (effectiveWidth - selectionDelta) / 
                    (managedActionItems.isEmpty() ? 1 : managedActionItems.size());
            currentX = contentX;
        } else {
            prefNodeWidth = MAX_NODE_WIDTH;
            // At or above the cap, items are 168 wide and the row is centred: a width of 600 with
            // 3 items starts 48 after contentX.
            currentX = contentX + (effectiveWidth - MAX_NODE_WIDTH * 
                                   managedActionItems.size()) / 2;
        }
        for (Node node : managedActionItems) {
            // Only ToggleButtons are sized and placed; any other managed item is left where it is.
            if (node instanceof ToggleButton) {
                ToggleButton button = (ToggleButton) node;
                double actualNodeWidth = prefNodeWidth;
                if (isShifting && button.isSelected()) {
                    actualNodeWidth += selectionDelta;
                }
                node.resizeRelocate(currentX, contentY, actualNodeWidth, effectiveHeight);
                currentX += actualNodeWidth;
            }
        }
    }

    @Override
    protected double computePrefHeight(double width, double topInset, 
                          double rightInset, double bottomInset, double leftInset) {
        double prefHeight = 0;

        // Get node pref height
        for (Node node : getChildren()) {
            if (node.isManaged()) {
                // Height is the tallest managed child's preferred height plus the insets.
                prefHeight = Math.max(node.prefHeight(width), prefHeight);
            }
        }

        return topInset + prefHeight + bottomInset;
    }

    @Override
    protected double computePrefWidth(double height, double topInset,
            double rightInset, double bottomInset, double leftInset) {
        double prefWidth = 0;
        double spacing = 10;

        // Get computed node width
        for (Node node : getChildren()) {
            if (node.isManaged()) {
                // Adds 10 of spacing after every managed child, including the last one.
                prefWidth += node.prefWidth(height) + spacing;
            }
        }

        return leftInset + prefWidth + rightInset;
    }

    private void refreshBottomNavigation() {
        for (Node item : getSkinnable().getActionItems()) {
            if (item instanceof ToggleButton && ((ToggleButton) item).isSelected()) {
                // Runs the action handling of every toggle that is already selected, so handlers
                // attached to the current selection are triggered.
                item.fireEvent(new ActionEvent());
            }
        }
    }

    private void initializeListener(BottomNavigation control) {
        control.getActionItems().addListener((InvalidationListener) observable -> {
            // Children are reset before the action events are re-fired, so the handlers see the
            // new item list in place.
            getChildren().setAll(getSkinnable().getActionItems());
            refreshBottomNavigation();
        });
        control.typeProperty().addListener((observable, oldValue, newValue) -> {
            updatePseudoClass(control);
            control.requestFocus();
        });
    }

    private void updatePseudoClass(BottomNavigation control) {
        control.pseudoClassStateChanged(PSEUDO_CLASS_FIXED, 
                control.getType() == BottomNavigation.Type.FIXED);
    }

    private void downwardAnimation(BottomNavigation control) {
        // Any running slide is stopped first, so two translations never run on the control
        // together.
        if (transition != null) {
            transition.stop();
        }
        transition = new TranslateTransition(Duration.millis(1500), control);
        transition.setByY(control.getHeight());
        // Setting the control unmanaged makes its parent's layout ignore it while it slides down
        // by its height.
        control.setManaged(false);
        transition.play();
    }

    private void upwardAnimation(BottomNavigation control) {
        if (transition != null) {
            transition.stop();
        }
        transition = new TranslateTransition(Duration.millis(1500), control);
        transition.setByY(-control.getHeight());
        // Setting the control managed again returns it to its parent's layout while it slides back
        // up by its height.
        control.setManaged(true);
        transition.play();
    }
}
