/*
 * Stacks expansion panels vertically at the full content width. A one-pixel separator goes between
 * neighbouring collapsed panels, and a gap of CARD_GAP surrounds expanded ones. The skin rebuilds
 * the children whenever the item list changes. The inner Container attaches an expand listener to
 * each panel. On a toggle, that listener fixes up the separators next to the panel and animates
 * the panel's gap, with layoutChildren reading the shared animation fields on every frame.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.control.ExpansionPanelContainer;

import java.util.HashMap;

import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class ExpansionPanelContainerSkin extends SkinBase<ExpansionPanelContainer> {

    /**
     * Vertical space, in layout units, above and below an expanded panel.
     */
    private static final double CARD_GAP = 20;
    private static final Duration ANIMATION_DURATION = Duration.millis(350);

    private Container container;
    
    public ExpansionPanelContainerSkin(ExpansionPanelContainer control) {
        super(control);

        container = new Container();
        this.getChildren().add(container);

        // Any change to the items, whatever its kind, rebuilds every child from scratch.
        control.getItems().addListener((ListChangeListener<ExpansionPanel>) (change -> refreshContainer()));
        refreshContainer();
        
        container.getStyleClass().add("container");
    }
    
    private void refreshContainer() {
        // Puts a separator between every pair of consecutive panels, whatever their expanded
        // state; only the expand listener removes separators later.
        container.getChildren().clear();
        ObservableList<ExpansionPanel> items = getSkinnable().getItems();
        for (int i=0; i<items.size(); i++) {
            if (i>0) {
                container.getChildren().add(createSeparator());
            }
            container.getChildren().add(items.get(i));
        }
    }

    private Separator createSeparator() {
        Separator s = new Separator(Orientation.HORIZONTAL);
        s.setPrefHeight(1);
        return s;
    }

    private class Container extends Region {

        /**
         * Direction of the current animation: true while a gap opens, false while it closes.
         */
        private boolean expandAnimation;
        /**
         * Fraction of CARD_GAP applied to animatedPanel; it rests at 1.
         */
        private double animationFrac;
        /**
         * The panel whose gap is animating, or null when no animation applies.
         */
        private ExpansionPanel animatedPanel;
        /** The running gap animation; a new toggle stops it, as the fields above are shared. */
        private Transition transition;

        /**
         * Stores each listener so the same instance can be removed when its panel leaves the
         * items.
         */
        private HashMap<ExpansionPanel, ExpandListener> expansionPanelListeners = new HashMap<>();

        public Container() {
            animationFrac = 1;
            getSkinnable().getItems().addListener((ListChangeListener<ExpansionPanel>) c -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        for (ExpansionPanel expansionPanel : c.getAddedSubList()) {
                            ExpandListener expandListener = new ExpandListener(expansionPanel);
                            expansionPanel.expandedProperty().addListener(expandListener);
                            expansionPanelListeners.put(expansionPanel, expandListener);
                        }
                    }
                    if (c.wasRemoved()) {
                        for (ExpansionPanel expansionPanel : c.getRemoved()) {
                            expansionPanel.expandedProperty().removeListener(expansionPanelListeners.remove(expansionPanel));
                        }
                    }
                }
            });
            for (ExpansionPanel expansionPanel : getSkinnable().getItems()) {
                ExpandListener expandListener = new ExpandListener(expansionPanel);
                expansionPanel.expandedProperty().addListener(expandListener);
                expansionPanelListeners.put(expansionPanel, expandListener);
            }
        }

        @Override
        public ObservableList<Node> getChildren() {
            return super.getChildren();
        }

        /**
         * Example: two expanded panels of heights 48 and 100 put the first at y 0 and the second
         * at 68, a single gap of 20 with no double gap. Two collapsed panels with a separator
         * between them sit at 0 and 49.
         */
        @Override
        protected void layoutChildren() {
            double x = snappedLeftInset();
            double y = snappedTopInset();
            double width = getWidth() - snappedLeftInset() - snappedRightInset();

            for (Node node : getChildren()) {
                double prefHeight = node.prefHeight(width);
                node.setLayoutX(x);
                if (node instanceof ExpansionPanel) {
                    ExpansionPanel expansionPanel = (ExpansionPanel)node;

                    ObservableList<ExpansionPanel> items = getSkinnable().getItems();

                    int itemIndex = items.indexOf(expansionPanel);
                    // The first item gets no gap above, and an expanded predecessor has already
                    // added its own gap below.
                    if (items.indexOf(expansionPanel) != 0) {
                        ExpansionPanel predecessor = items.get(itemIndex - 1);
                        if (!predecessor.isExpanded()) {
                            if (animatedPanel == expansionPanel) {
                                // Example: halfway through expanding, animationFrac is 0.5, giving
                                // a gap of 10.
                                y += animationFrac * CARD_GAP;
                            } else if (expansionPanel.isExpanded()) {
                                y += CARD_GAP;
                            }
                        }
                    }
                    expansionPanel.setLayoutY(y);
                    // The last item gets no gap below.
                    if (items.indexOf(expansionPanel) != items.size() - 1) {
                        if (animatedPanel == expansionPanel) {
                            y += animationFrac * CARD_GAP;
                        } else if (expansionPanel.isExpanded()) {
                            y += CARD_GAP;
                        }
                    }
                } else {
                    node.setLayoutY(y);
                }
                node.resize(width, prefHeight);
                y += prefHeight;
            }
        }

        private class ExpandListener implements ChangeListener<Boolean> {

            private ExpansionPanel expansionPanel;

            public ExpandListener(ExpansionPanel expansionPanel) {
                this.expansionPanel = expansionPanel;
            }

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Container.this.animatedPanel = expansionPanel;
                // This index is among the children, separators included, not among the items.
                int index = Container.this.getChildren().indexOf(expansionPanel);
                if (newValue) {
                    if (index > 0 && getChildren().get(index-1) instanceof Separator) {
                        getChildren().remove(index-1);
                        // Removing the node before the panel shifts it down one place, so the
                        // index is moved back to keep pointing at the panel.
                        index--;
                    }
                    if (index != getChildren().size()-1 && getChildren().get(index+1) instanceof Separator) {
                        getChildren().remove(index+1);
                    }
                    expandAnimation = true;
                } else {
                    if (index > 0) {
                        Node node = getChildren().get(index - 1);
                        if (node instanceof ExpansionPanel) {
                            ExpansionPanel prev = (ExpansionPanel)node;
                            if (!prev.isExpanded()) {
                                getChildren().add(index, createSeparator());
                                // Inserting the separator before the panel pushes it up one place,
                                // so the index is advanced to match.
                                index++;
                            }
                        }
                    }
                    if (index != getChildren().size()-1) {
                        Node node = getChildren().get(index + 1);
                        if (node instanceof ExpansionPanel) {
                            ExpansionPanel next = (ExpansionPanel)node;
                            if (!next.isExpanded()) {
                                getChildren().add(index + 1, createSeparator());
                            }
                        }
                    }

                    expandAnimation = false;
                }

                // Expanding runs the gap from 0 up to full, and collapsing runs it from full down
                // to 0. On finish animationFrac returns to 1 and animatedPanel to null, after
                // which the gap depends only on isExpanded, which matches the final frame in both
                // directions. An animation still running for an earlier toggle stops first.
                if (transition != null) {
                    transition.stop();
                }
                transition = new Transition() {
                    {
                        setCycleDuration(ANIMATION_DURATION);
                    }
                    @Override
                    protected void interpolate(double frac) {
                        // Collapsing runs 1 - frac, so the gap shrinks from full to nothing over
                        // the same duration.
                        Container.this.animationFrac = expandAnimation ? frac : 1 - frac;
                        // Each frame asks for a new layout, which reads the updated animationFrac.
                        Container.this.requestLayout();
                    }
                };
                transition.setOnFinished(event -> {
                    Container.this.animationFrac = 1;
                    Container.this.animatedPanel = null;
                });
                transition.playFromStart();
            }
        }
    }


}
