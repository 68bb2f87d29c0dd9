package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.animation.ShrinkExpandAnimation;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;
import javafx.animation.Transition;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

/**
 * The FloatingActionButton is a specialized Button that is rendered
 * in a specific UI element, by default they are represented by a circular shape, 
 * with a color matching the primary color of the theme and a material icon in the center, 
 * although they can also be rectangular with rounded corners.
 * 
 * They are used to invoke the primary action of a view. 
 * They have elevation and a special z-position above other views to denote specialty. 
 * As per the Material Design guidelines, only one in an application.
 * However, Charm allows the creation of more buttons, but it is recommended to set them 
 * as {@link #STYLE_CLASS_MINI} to correctly render several fabs.
 *  
 * Text and icon
 * A FloatingActionButton wraps a {@link javafx.scene.control.Button} instance. Its text is mapped to
 * {@link javafx.scene.control.Button#textProperty()}, therefore to set an icon, use one of the
 * icon-text CSS classes available in charm, for example:
 * 
 * {@code 
 * FloatingActionButton fab = new FloatingActionButton();
 * fab.getStyleClass().add(MaterialDesignIcon.EDIT.styleClass());
 * }
 * 
 * Custom location
 * There are currently 5 preferred positions (4 corners and 1 bottom center), and they 
 * could be customized by creating a function to determine the placement, for example, 
 * the following creates a FloatingActionButton at the top center of its container:
 * {@code
 * fab.setFloatingActionButtonHandler(buttonLayer -> {
 *    Layer layer = buttonLayer.getLayer();
 *    Node btn = buttonLayer.floatingActionButton;
 *    double width = layer.getWidth();
 *    double actionButtonWidth = btn.prefWidth(-1);
 *    return new Point2D(width/2 - actionButtonWidth/2, 24);
 * })
 * }
 */
public class FloatingActionButton {

    /**
     * Horizontal or vertical padding, in pixels, of the FloatingActionButton 
     * in reference to its container
     */
    private static final double ACTION_BUTTON_PADDING = 24;

    /**
     * Space, in pixels, between the primary and secondary buttons
     */
    private static final double SECONDARY_BUTTON_SPACE = 15;
    
    /**
     * Add this class to layout the FloatingActionButton as mini size
     */
    public static final String STYLE_CLASS_MINI = "mini";

    /**
     * Layout the FABs on the top-left position of the container
     */
    public static final Function<FloatingActionButton,Point2D> TOP_LEFT = buttonLayer -> {
        // With no anchor node, TOP_LEFT ignores the container size and places the button 24 px
        // from the left and top edges.
        Node btn = buttonLayer.floatingActionButton;

        // When attachTo(Node) has set an anchor, every preset places the button against that
        // node's bounds instead of the layer's.
        if (FloatingActionButton.anchor != null) {
            return boundsWithNode(btn, Pos.TOP_LEFT);
        }
        return new Point2D(ACTION_BUTTON_PADDING, ACTION_BUTTON_PADDING);
    };
    
    /**
     * Layout the FABs on the top-right position of the container
     */
    public static final Function<FloatingActionButton,Point2D> TOP_RIGHT = buttonLayer -> {
        double w = buttonLayer.getLayer().getWidth();
        Node btn = buttonLayer.floatingActionButton;
        double actionButtonWidth = btn.prefWidth(-1);

        if (FloatingActionButton.anchor != null) {
            return boundsWithNode(btn, Pos.TOP_RIGHT);
        }
        // Example: layer width 400 and button width 56 give x = 400 - 56 - 24 = 320, y = 24.
        return new Point2D(w - actionButtonWidth - ACTION_BUTTON_PADDING, ACTION_BUTTON_PADDING);
    };
    
    /**
     * Layout the FABs on the bottom-left position of the container
     */
    public static final Function<FloatingActionButton,Point2D> BOTTOM_LEFT = buttonLayer -> {
        double h = buttonLayer.getLayer().getHeight();
        Node btn = buttonLayer.floatingActionButton;
        double actionButtonWidth = btn.prefWidth(-1);
        // Height is asked for at the preferred width so a content-biased button gets a matching
        // height.
        double actionButtonHeight = btn.prefHeight(actionButtonWidth);

        if (FloatingActionButton.anchor != null) {
            return boundsWithNode(btn, Pos.BOTTOM_LEFT);
        }
        return new Point2D(ACTION_BUTTON_PADDING, h - actionButtonHeight - ACTION_BUTTON_PADDING);
    };
    
    /**
     * Layout the FABs on the bottom-center position of the container
     */
    public static final Function<FloatingActionButton,Point2D> BOTTOM_CENTER = buttonLayer -> {
        double w = buttonLayer.getLayer().getWidth();
        double h = buttonLayer.getLayer().getHeight();
        Node btn = buttonLayer.floatingActionButton;
        double actionButtonWidth = btn.prefWidth(-1);
        double actionButtonHeight = btn.prefHeight(actionButtonWidth);

        if (FloatingActionButton.anchor != null) {
            return boundsWithNode(btn, Pos.BOTTOM_CENTER);
        }
        // Example: layer 400 x 600 with a 56 x 56 button gives (400/2 - 28, 600 - 56 - 24) = (172,
        // 520).
        return new Point2D(w/2 - actionButtonWidth/2, h - actionButtonHeight - ACTION_BUTTON_PADDING);
    };
    
    /**
     * Layout the FABs on the bottom-right position of the container
     */
    public static final Function<FloatingActionButton,Point2D> BOTTOM_RIGHT = buttonLayer -> {
        double w = buttonLayer.getLayer().getWidth();
        double h = buttonLayer.getLayer().getHeight();
        Node btn = buttonLayer.floatingActionButton;
        double actionButtonWidth = btn.prefWidth(-1);
        double actionButtonHeight = btn.prefHeight(actionButtonWidth);

        if (FloatingActionButton.anchor != null) {
            return boundsWithNode(btn, Pos.BOTTOM_RIGHT);
        }
        // Example: layer 400 x 600 with a 56 x 56 button gives (320, 520).
        return new Point2D(w - actionButtonWidth - ACTION_BUTTON_PADDING, h - actionButtonHeight - ACTION_BUTTON_PADDING);
    };

    private Layer floatingActionLayer;
    private final Button floatingActionButton;
    /**
     * Static, so every instance shares the last anchor passed to attachTo(Node).
     */
    private static Node anchor;
    /**
     * Scene translation of the anchor, recorded by attachTo(Node) and when the anchor's scene
     * changes; boundsWithNode subtracts it so later translations are measured from that point.
     */
    private static Point2D defaultTxy;
    /**
     * The scene listener of the current anchor, removed when another anchor is attached.
     */
    private static ChangeListener<Scene> sceneListener;
    private Side secondarySide;
    /**
     * A null handler makes layoutChildren skip positioning, and the buttons keep their last
     * location.
     */
    private Function<FloatingActionButton, Point2D> actionButtonHandler ;
    /**
     * Set when the handler is replaced; the next layout pass animates the move once and clears it.
     */
    private boolean isNewActionButtonHandler = false;
    /**
     * True until the first direct relocation, so the very first placement jumps instead of
     * animating.
     */
    private boolean isInitialActionButtonHandler;
    private Animation actionAnimation = null;
    /**
     * True while the show/hide shrink-expand animation runs; layout then neither relocates nor
     * resizes, so it does not fight that animation.
     */
    private boolean isActionButtonVisibilityChanging = false;
    
    /**
     * Attach the FABs implicitly to a Node. Only one root Node 
     * can be attached at the time, the last one set is the working one.
     * @param node particular {@link javafx.scene.Node} that will be 
     * the anchor to avoid displacement of the FABs.
     */
    public static final void attachTo(Node node) {
        // Replaces the anchor for all instances, not just this one; the old anchor's listener goes.
        if (FloatingActionButton.anchor != null) {
            FloatingActionButton.anchor.sceneProperty().removeListener(sceneListener);
        }
        FloatingActionButton.anchor = node;

        // A null node throws NullPointerException here. defaultTxy is recorded now, for an anchor
        // already in a scene, and again whenever the scene changes.
        sceneListener = (observable, oldValue, newValue) -> {
            defaultTxy = new Point2D(node.getLocalToSceneTransform().getTx(), node.getLocalToSceneTransform().getTy());
        };
        sceneListener.changed(node.sceneProperty(), null, node.getScene());
        node.sceneProperty().addListener(sceneListener);
    }

    /**
     * Create a FloatingActionButton with a default text {@code ADD}
     * without a handler.
     **/
    public FloatingActionButton() {
        // Both flags start true, so the first layout pass relocates directly rather than
        // animating.
        actionButtonHandler = FloatingActionButton.BOTTOM_RIGHT;
        isNewActionButtonHandler = true;
        isInitialActionButtonHandler = true;
        floatingActionButton = new Button();
        floatingActionButton.getStyleClass().addAll("round", "action", "icon-text", "fab");
        // Text, onAction and id are bound, so they can only be changed through this wrapper's
        // properties; setting them on the inner Button throws because they are bound.
        floatingActionButton.onActionProperty().bind(onActionProperty());
        floatingActionButton.setText(getText());
        floatingActionButton.textProperty().bind(textProperty());
        floatingActionButton.idProperty().bind(idProperty());
        // Visibility is copied, not bound; the visible property's invalidated() keeps the two in
        // step.
        floatingActionButton.setVisible(isVisible());
    }

    /**
     * Create a FloatingActionButton specifying the text and the EventHandler
     * @param text text that will be displayed in the FloatingActionButton, 
     * see {@link MaterialDesignIcon} to customize it with icons.
     * @param onAction The event handler that will be notified when this button is pressed
     */
    public FloatingActionButton(String text, EventHandler<ActionEvent> onAction) {
        this();
        // Null or empty text keeps the default ADD icon text.
        if (text != null && !text.isEmpty()) {
            setText(text);
        }
        if (onAction != null) {
            setOnAction(onAction);
        }
    }

    private final StringProperty textProperty = new SimpleStringProperty(this, "text", MaterialDesignIcon.ADD.text);

    /**
     * Variation of {@link javafx.scene.control.Button#textProperty()}
     * @return the text of this button, one {@link com.gluonhq.charm.glisten.visual.MaterialDesignIcon#text icon text}
     */
    public final StringProperty textProperty() {
        return textProperty;
    }

    /**
     * Return the text(icon) of the button
     * @return The text of the button
     */
    public final String getText() {
        return textProperty.get();
    }

    /**
     * Sets a new icon or text in the button
     * @param text {@link com.gluonhq.charm.glisten.visual.MaterialDesignIcon#text icon or text} 
     * that will replace the current icon/text
     */
    public final void setText(String text) {
        textProperty.set(text);
    }

    private final ObjectProperty<EventHandler<ActionEvent>> onActionProperty = new SimpleObjectProperty<>(this, "onAction");

    /**
     * Variation of {@link javafx.scene.control.Button#onActionProperty() } 
     * @return the action handler associated with this button
     */
    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        return onActionProperty;
    }

    /**
     * Returns the action handler associated with this button, or null
     * @return the action handler associated with this button, or null
     */
    public final EventHandler<ActionEvent> getOnAction() {
        return onActionProperty.get();
    }

    /**
     * Sets the action handler for this button.
     * @param onAction the action handler for this button
     */
    public final void setOnAction(EventHandler<ActionEvent> onAction) {
        onActionProperty.set(onAction);
    }

    /**
     * invalidated() runs on every change; a layout is requested only once the layer exists.
     */
    private final BooleanProperty visible = new SimpleBooleanProperty(this, "visible", true) {
        @Override
        protected void invalidated() {
            floatingActionButton.setVisible(isVisible());
            if (floatingActionLayer != null) {
                floatingActionLayer.requestLayout();
            }
        }
    };
    
    /**
     * Variation of {@link Node#visibleProperty() }
     * @return whether the button is visible or not
     */
    public final BooleanProperty visibleProperty() {
        return visible;
    }

    /**
     * Returns whether the button is visible or not
     * @return true or false
     */
    public final boolean isVisible() {
        return visible.get();
    }

    /**
     * Sets the visibility of the button, calls requestLayout on the {@link Layer}
     * @param value is the new visibility of the button
     */
    public final void setVisible(boolean value) {
        visible.set(value);
    }

    private final StringProperty id = new SimpleStringProperty();
    
    /**
     * Variation of {@link Node#idProperty() }
     * @return the id of the button
     */
    public final StringProperty idProperty() {
        return id;
    }
    
    /**
     * Sets the id for the button
     * @param id id to be added to the button
     */
    public final void setId(String id) {
        this.id.setValue(id);
    }
    
    /**
     * Returns the id of the button
     * @return the id associated with the button.
     */
    public final String getId() {
        return id.get();
    }

    /**
     * Set a custom Function to layout the FABs
     * @param handler The function to layout this button,
     *          it receives a {@link FloatingActionButton} and returns a Point2D.
     */
    public final void setFloatingActionButtonHandler(Function<FloatingActionButton, Point2D> handler) {
        // The constructor always sets a handler, so any non-null handler passed here counts as new
        // and triggers an animated move.
        if (actionButtonHandler != null && handler != null) {
            isNewActionButtonHandler = true;
        }
        actionButtonHandler = handler;
        // the layer may not exist yet, so create it before requesting a layout
        if (floatingActionLayer == null) {
            createLayer();
        }
        floatingActionLayer.requestLayout();
    }

    /**
     * Get the Glisten {@link Layer} containing the button
     */
    public final Layer getLayer() {
        if (floatingActionLayer == null) {
            createLayer();
        }
        return floatingActionLayer;
    }

    /**
     * Attach a new Floating ActionButton to a FloatingActionButton layer,
     * and display a secondary FAB animating.
     * @param primaryFAB the primary FAB that fires the secondary FAB animation
     * @param pos where the secondary action fab will be attached upon the primary action button
     */
    public final void attachTo(FloatingActionButton primaryFAB, Side pos) {
        // This check runs before the two assignments below, so when it throws, this button's
        // layer and the primary's side stay as they were.
        if (primaryFAB.getLayer().getChildren().size() > 1) {
            throw new IllegalStateException("Cannot attach more than 2 FloatingActionButton to a layer");
        }
        // The secondary shares the primary's layer; the primary is child 0 and this button becomes
        // child 1.
        this.floatingActionLayer = primaryFAB.getLayer();
        // The side is stored on the primary because the layer's layoutChildren reads the primary's
        // fields.
        primaryFAB.secondarySide = pos;
        floatingActionLayer.getChildren().add(this.floatingActionButton);
        floatingActionLayer.requestLayout();
    }
    
    /**
     * Get the StyleClass of the internal button
     * @return the css style class added to this fab
     */
    public final ObservableList<String> getStyleClass() {
        return floatingActionButton.getStyleClass();
    }

    /**
     * Create a Layer with the {@link javafx.scene.control.Button} added as a child.
     * Call this method in case this FloatingActionButton is the primary one.
     */
    private void createLayer() {
        // The layout logic reads this instance's fields, so only the primary's layer positions
        // both buttons.
        floatingActionLayer = new Layer() {
            @Override
            public void layoutChildren() {
                // Positioning is skipped during show/hide animation or when the handler is null.
                if (!isActionButtonVisibilityChanging && actionButtonHandler != null) {
                    Point2D primaryPos = actionButtonHandler.apply(FloatingActionButton.this);
                    double width = floatingActionButton.prefWidth(-1);
                    // Taking the larger of width and height keeps the spacing right for non-square
                    // buttons.
                    double diameter = Math.max(width, floatingActionButton.prefHeight(width));
                    Point2D secondaryPos = primaryPos;
                    
                    // The secondary is offset only while the primary is visible; otherwise it
                    // takes the primary's position. The default side is TOP.
                    if (floatingActionLayer.getChildren().size() > 1
                            && floatingActionLayer.getChildren().get(0).isVisible()) {
                        secondaryPos = positionForSecondaryButton(primaryPos, diameter, 
                                secondarySide == null ? Side.TOP : secondarySide);
                    }
                    // A new handler animates only after the first placement and only without an
                    // anchor node; anchored placements are always relocated directly.
                    if (!isInitialActionButtonHandler && FloatingActionButton.anchor == null &&
                            isNewActionButtonHandler) {
                        isNewActionButtonHandler = false;

                        // Start points are read from the buttons' current layout, so the move
                        // starts from where they are now.
                        Map<Button, FABPosition> positionMap = new HashMap<>();
                        positionMap.put(floatingActionButton, new FABPosition(floatingActionButton, primaryPos));
                        if (getChildren().size() > 1) {
                            Button secondaryButton = (Button) getChildren().get(1);
                            positionMap.put(secondaryButton, new FABPosition(secondaryButton, secondaryPos));
                        }
                        actionAnimation = new Transition() {
                            {
                                setCycleDuration(Duration.millis(250));
                                setCycleCount(1);
                            }

                            @Override
                            protected void interpolate(double frac) {
                                for (Map.Entry<Button, FABPosition> entry : positionMap.entrySet()) {
                                    Button button = entry.getKey();
                                    FABPosition value = entry.getValue();
                                    // Each button moves by frac of its delta. Example: x from 100
                                    // to 300 at frac 0.5 gives 200.
                                    button.setLayoutX(value.startX + frac * value.deltaX);
                                    button.setLayoutY(value.startY + frac * value.deltaY);
                                }
                            }
                        };
                        actionAnimation.playFromStart();
                    } else if (actionAnimation == null || actionAnimation.getStatus() == Animation.Status.STOPPED) {
                        floatingActionButton.relocate(primaryPos.getX(), primaryPos.getY());
                        if (getChildren().size() > 1) {
                            getChildren().get(1).relocate(secondaryPos.getX(), secondaryPos.getY());
                        }
                        // From here on, handler changes are animated.
                        isInitialActionButtonHandler = false;
                    }
                }
                if (!isActionButtonVisibilityChanging) {
                    // Every child is resized to its preferred size. The cast assumes all children
                    // are Buttons, which the shown code is the only one to add.
                    for (Node node : floatingActionLayer.getChildren()) {
                        Button btn = (Button) node;
                        double actionButtonWidth = btn.prefWidth(-1);
                        double actionButtonHeight = btn.prefHeight(actionButtonWidth);
                        btn.resize(actionButtonWidth, actionButtonHeight);
                    }
                }
            }
        };
        floatingActionLayer.showingProperty().addListener((Observable observable) -> {
            boolean visible = floatingActionLayer.isShowing();
            // Reacts only when the layer's showing state and the primary's visibility disagree.
            if ((visible && !floatingActionButton.isVisible()) || 
                    (!visible && floatingActionButton.isVisible())) {
                // A running move is stopped so it does not overlap the shrink/expand.
                if (actionAnimation != null) {
                    actionAnimation.stop();
                }
                isActionButtonVisibilityChanging = true;
                // On show, buttons are made visible before expanding so the expansion is seen; on
                // hide, they become invisible only after shrinking finishes.
                if (visible) {
                    childrenVisibility(visible);
                }
                ParallelTransition parallelTransition = new ParallelTransition();
                for (Node button: getLayer().getChildren()) {
                    parallelTransition.getChildren().add(new ShrinkExpandAnimation(button, visible));
                }
                parallelTransition.setOnFinished(event -> {
                    childrenVisibility(visible);
                    // Layout resumes only after all buttons have finished animating.
                    isActionButtonVisibilityChanging = false;
                });
                parallelTransition.play();
            }
        });
        floatingActionLayer.getChildren().add(this.floatingActionButton);
    }
    
    /**
     * Calculate the location of the secondary button based on the location of the
     * primary button, its diameter, and the given {@link Side} position.
     * @param primaryPosition location of the primary button
     * @param diameter diameter of the primary button
     * @param pos side of the primary button where the secondary button goes
     * @return the new position for the secondary button
     */
    private Point2D positionForSecondaryButton(Point2D primaryPosition, double diameter, Side pos) {
        Point2D point2D = null;
        // Side has four values, all covered, so the result is never null for a non-null pos; a
        // null pos throws at the switch.
        switch(pos) {
            case TOP:
                // Example: primary at (320, 520) with diameter 56 gives (320, 520 - 56 - 15) =
                // (320, 449).
                point2D = new Point2D(primaryPosition.getX(), 
                        primaryPosition.getY() - diameter - SECONDARY_BUTTON_SPACE);
                break;
            case RIGHT:
                point2D = new Point2D(primaryPosition.getX() + diameter + SECONDARY_BUTTON_SPACE, 
                        primaryPosition.getY());
                break;
            case LEFT:
                point2D = new Point2D(primaryPosition.getX() - diameter - SECONDARY_BUTTON_SPACE, 
                        primaryPosition.getY());
                break;
            case BOTTOM:
                point2D = new Point2D(primaryPosition.getX(), 
                        primaryPosition.getY() + diameter + SECONDARY_BUTTON_SPACE);
                break;
        }
        return point2D;
    }
    
    /**
     * Set the children visibility, all of them must have the same visibility
     * @param visible new visibility for all children
     */
    private void childrenVisibility(boolean visible) {
        // Applies to every child, so primary and secondary always share visibility.
        for (Node node : getLayer().getChildren()) {
            node.setVisible(visible);
        }
    }
    
    /**
     * Layout the FAB based on the properties of the
     * {@code floatingActionButton}, and the given width, height and
     * position of another {@link Node}
     * @param floatingActionButton the button to be placed
     * @param position location of the node used as guide. Can only be
     *                 TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER or BOTTOM_RIGHT.
     * @return a new Point2D with the x and y location of the FAB.
     */
    private static Point2D boundsWithNode(Node floatingActionButton, Pos position) {
        // Callers check that node is non-null. The listener below also reads defaultTxy, which
        // attachTo(Node) records.
        Node node = FloatingActionButton.anchor;
        double nodeHeight = node.getLayoutBounds().getHeight();
        double nodeWidth = node.getLayoutBounds().getWidth();
        // The anchor's layout position is captured once; later movement is followed through the
        // translate listener.
        double nodeX = node.getLayoutX();
        double nodeY = node.getLayoutY();
        double actionButtonWidth = floatingActionButton.prefWidth(-1);
        double actionButtonHeight = floatingActionButton.prefHeight(actionButtonWidth);

        // keep the FAB following the attached node through translations; the listener of the
        // button's previous pass is removed, so each button has one
        ChangeListener<Transform> listener = (observable, oldValue, newValue) -> {
            // Example: nodeX 0, defaultTxy x 0 and the anchor scrolled to scene tx -40 give
            // translateX -40.
            floatingActionButton.setTranslateX(newValue.getTx() - nodeX - defaultTxy.getX());
            floatingActionButton.setTranslateY(newValue.getTy() - nodeY - defaultTxy.getY());
        };
        Runnable removal = () -> node.localToSceneTransformProperty().removeListener(listener);
        Object previous = floatingActionButton.getProperties().put("anchorListener", removal);
        if (previous != null) {
            ((Runnable) previous).run();
        }
        node.localToSceneTransformProperty().addListener(listener);
        if (position == Pos.TOP_LEFT) {
            // y = nodeY minus half the button height, so the button straddles the anchor's top
            // edge.
            return new Point2D(nodeX + ACTION_BUTTON_PADDING, nodeY - actionButtonHeight/2);
        } else if (position == Pos.TOP_RIGHT) {
            return new Point2D(nodeWidth + nodeX - actionButtonWidth - ACTION_BUTTON_PADDING, nodeY - actionButtonHeight/2);
        } else if (position == Pos.BOTTOM_LEFT) {
            return new Point2D(nodeX + ACTION_BUTTON_PADDING, nodeY + nodeHeight - actionButtonHeight/2);
        } else if (position == Pos.BOTTOM_CENTER) {
            return new Point2D(nodeX + nodeWidth / 2 - actionButtonWidth/2, nodeY + nodeHeight - actionButtonHeight/2);
        } else {
            // Any other Pos, which in practice means BOTTOM_RIGHT.
            return new Point2D(nodeWidth + nodeX - actionButtonWidth - ACTION_BUTTON_PADDING, nodeY + nodeHeight - actionButtonHeight/2);
        }
    }

    /**
     * Simple helper class to hold values needed for animating the location
     * of a button within a Layer.
     */
    private class FABPosition {
        /**
         * Start layout position and distance to the target, fixed when the animation is built.
         */
        final double startX;
        final double startY;
        final double deltaX;
        final double deltaY;

        FABPosition(Node node, Point2D position) {
            startX = node.getLayoutX();
            startY = node.getLayoutY();
            deltaX = position.getX() - startX;
            deltaY = position.getY() - startY;
        }
    }
    
    /**
     * Anchor positions used by boundsWithNode; this is not javafx.geometry.Pos.
     */
    private enum Pos {
        
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

}
