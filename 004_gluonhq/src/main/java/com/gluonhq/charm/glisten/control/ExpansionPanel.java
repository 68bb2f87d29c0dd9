/*
 * Models a control that holds one node for its collapsed state and one for its expanded state,
 * plus an expanded flag that starts false; displaying them is left to the ExpansionPanelSkin that
 * createDefaultSkin builds from this control. Two nested regions serve as ready-made contents:
 * CollapsedPanel lays its title nodes out in one row, and ExpandedPanel stacks a content node, a
 * separator and a button bar whose last button is styled as the default. Each class adds its own
 * style class so CSS can target it.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ExpansionPanelSkin;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Control;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;

/**
 * <p>A panel with a collapsed and an expanded content; the {@code expanded} property
 * tells which of the two is shown.</p>
 * 
 * <p>See an example below:</p>
 * 
 * <pre>
 * <code>
 * ExpansionPanel expansionPanel = new ExpansionPanel(collapsedPanel, expandedPanel);
 * </code>
 * </pre>
 */
public class ExpansionPanel extends Control {

    public ExpansionPanel() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }

    /**
     * Goes through the no-argument constructor first, so the style class is added before the two
     * contents are stored; either node may be null.
     */
    public ExpansionPanel(Node collapsedNode, Node expandedNode) {
        this();
        setCollapsedContent(collapsedNode);
        setExpandedContent(expandedNode);
    }

    private final ObjectProperty<Node> collapsedContentProperty = new SimpleObjectProperty<>();

    public final ObjectProperty<Node> collapsedContentProperty() {
        return collapsedContentProperty;
    }

    public final void setCollapsedContent(Node content) {
        collapsedContentProperty.set(content);
    }

    public final Node getCollapsedContent() {
        return collapsedContentProperty.get();
    }

    private final ObjectProperty<Node> expandedContentProperty = new SimpleObjectProperty<>();

    public final ObjectProperty<Node> expandedContentProperty() {
        return expandedContentProperty;
    }

    public final void setExpandedContent(Node content) {
        expandedContentProperty.set(content);
    }

    public final Node getExpandedContent() {
        return expandedContentProperty.get();
    }

    /**
     * Starts as false, so a new panel is not expanded until setExpanded(true) or a binding changes
     * it.
     */
    private final BooleanProperty expandedProperty = new SimpleBooleanProperty(false);
    
    /**
     * Returns a boolean property that decides whether this panel is expanded or not.
     * @return a boolean property
     */
    public final BooleanProperty expandedProperty() {
        return expandedProperty;
    }

    public final void setExpanded(boolean expanded) {
        expandedProperty.set(expanded);
    }

    public final boolean isExpanded() {
        return expandedProperty.get();
    }

    private static final String DEFAULT_STYLE_CLASS = "expansion-panel";

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ExpansionPanelSkin(this);
    }

    
    /**
     * titleNodes is the default property, so elements nested inside a CollapsedPanel in FXML go
     * into that list rather than into getChildren().
     */
    @DefaultProperty("titleNodes")
    public static class CollapsedPanel extends Region {

        private static final String DEFAULT_STYLE_CLASS = "collapsed-panel";

        public CollapsedPanel() {
            // Every change to titleNodes rebuilds the children from scratch in list order, so the
            // list alone decides what is shown; only the node at index 1, the second one, gets the
            // center-text style class, and it gets it again on each rebuild.
            titleNodes.addListener((ListChangeListener<Node>) (c) -> {
                getChildren().clear();
                for (int i = 0; i < titleNodes.size(); i++) {
                    Node titleNode = titleNodes.get(i);
                    getChildren().add(titleNode);
                    if (i == 1) {
                        titleNode.getStyleClass().add("center-text");
                    }
                }
            });
            getStyleClass().add(DEFAULT_STYLE_CLASS);
        }

        /**
         * Private with no setter, so the list the constructor listens to is always the one
         * getTitleNodes returns.
         */
        private ObservableList<Node> titleNodes = FXCollections.observableArrayList();

        public ObservableList<Node> getTitleNodes() {
            return titleNodes;
        }

        @Override
        protected void layoutChildren() {
            // Children are placed left to right from the left inset, each filling the inner
            // height; with three children and an inner width of 300, the first gets 99 and the
            // other two get 0.67 / 2 * 300 = 100.5 each, ending at x = 300.
            double x = snappedLeftInset();
            double y = snappedTopInset();
            final double width = getWidth() - snappedRightInset() - snappedLeftInset();
            final double height = getHeight() - snappedBottomInset() - snappedTopInset();
            for (int i=0; i<getChildren().size(); i++) {
                Node node = getChildren().get(i);
                node.setLayoutX(x);
                node.setLayoutY(y);
                double nodeWidth;
                // the first node takes a third of the width, the others share the rest
                if (i == 0) {
                    nodeWidth = 0.33 * width;
                } else {
                    // Reached only with at least two children, so the divisor is never zero; a
                    // single child takes just 33% of the width and the rest stays empty.
                    nodeWidth = (0.67 / (getChildren().size() - 1)) * width;
                }
                node.resize(nodeWidth, height);
                x += nodeWidth;
            }
        }

        @Override
        protected double computePrefHeight(double prefWidth) {
            // Returns the tallest child's preferred height for the given width plus the vertical
            // insets; with no children it is just the insets.
            double height = 0;
            for (Node node : getChildren()) {
                height = Math.max(node.prefHeight(prefWidth), height);
            }
            return height + snappedTopInset() + snappedBottomInset();
        }
    }

    /**
     * Children end up in the order content, separator, button bar, and layoutChildren stacks them
     * top to bottom in that order.
     */
    public static class ExpandedPanel extends Region {

        private static final String DEFAULT_STYLE_CLASS = "expanded-panel";

        private FlowPane buttonBar;

        public ExpandedPanel() {
            buttonBar = new FlowPane();
            buttonBar.getStyleClass().add("button-bar");
            getChildren().add(new Separator(Orientation.HORIZONTAL));
            getChildren().add(buttonBar);
            buttonBar.setAlignment(Pos.CENTER_RIGHT);
            // The old content is removed. Null content adds nothing; otherwise it is inserted at
            // index 0, above the separator.
            contentProperty.addListener((obs, oldContent, content) -> {
                getChildren().remove(oldContent);
                if (content == null) {
                    return;
                }
                content.getStyleClass().add("content");
                getChildren().add(0, content);
            });
            // Each change clears and refills the bar in list order, adding flat and light to every
            // button; with an empty list the method returns early and no button is marked as the
            // default.
            buttons.addListener((ListChangeListener<ButtonBase>) (c) -> {
                buttonBar.getChildren().clear();
                for (final ButtonBase button : buttons) {
                    button.getStyleClass().addAll("flat", "light");
                    button.getStyleClass().remove("default-button");
                    buttonBar.getChildren().add(button);
                }
                if (buttonBar.getChildren().isEmpty()) {
                    return;
                }

                // default button
                Node lastButton = buttonBar.getChildren().get(buttonBar.getChildren().size() - 1);
                // The last button becomes the default one; the loop above took the class off the
                // others.
                if (!lastButton.getStyleClass().contains("default-button")) {
                    lastButton.getStyleClass().add("default-button");
                }
            });
            getStyleClass().add(DEFAULT_STYLE_CLASS);
        }

        public final ObjectProperty<Node> contentProperty() {
            return contentProperty;
        }

        public final Node getContent() {
            return contentProperty.get();
        }

        public final void setContent(Node content) {
            contentProperty.set(content);
        }

        private ObjectProperty<Node> contentProperty = new SimpleObjectProperty<>();

        public final ObservableList<ButtonBase> getButtons() {
            return buttons;
        }

        /**
         * Field initializers run before the constructor body, so this list and the content
         * property already exist when the constructor adds its listeners.
         */
        private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();

        @Override
        protected void layoutChildren() {
            // Each child gets the full inner width and its preferred height for that width, and
            // the next one starts just below it; with a top inset of 0 and content, separator and
            // bar preferring 100, 2 and 40, they sit at y = 0, 100 and 102.
            double width = getWidth() - snappedRightInset() - snappedLeftInset();
            double y = snappedTopInset();
            double x = snappedLeftInset();
            for (Node child : getChildren()) {
                double prefHeight = child.prefHeight(width);
                child.resizeRelocate(x, y, width, prefHeight);
                y += prefHeight;
            }
        }
    }

}
