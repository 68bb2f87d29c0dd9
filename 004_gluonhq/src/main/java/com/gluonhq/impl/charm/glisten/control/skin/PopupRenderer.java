package com.gluonhq.impl.charm.glisten.control.skin;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

/**
 * Supports the rendering of a Popup on mobile. A content Node is shown in
 * the center of a BorderPane wrapped in a ScrollPane.
 *
 */
public class PopupRenderer {

    // the BorderPane holding the content is wrapped in a ScrollPane
    private final ScrollPane rootNode;
    private final BorderPane container;

    /**
     * Creates a new PopupRenderer.
     */
    public PopupRenderer() {
        container = new BorderPane();
        container.getStyleClass().setAll("container"); //$NON-NLS-1$
        rootNode = new ScrollPane(container);
        rootNode.getStyleClass().setAll("root-node"); //$NON-NLS-1$
        // Content fills the scroll pane's width. For example, a width of 300 gives a minimum
        // container width of 298.
        container.minWidthProperty().bind(
                rootNode.widthProperty().subtract(2));
    }
 
    /**
     * Every change moves the new value into the center. Setting null clears the center.
     */
    private final ObjectProperty<Node> content = new SimpleObjectProperty<Node>() {
        @Override
        protected void invalidated() {
            container.setCenter(get());
        }
    };

    /**
     * Set the content to be rendered inside the Popup.
     *
     * @param content The Node to be rendered as a Popup.
     */
    final public void setContent(final Node content) {
        this.content.set(content);
    }

    /**
     * Gets the currently set content, or null if there is no content at
     * this time.
     *
     * @return the Node currently set as the content of this Popup.
     */
    final public Node getContent() {
        return content.get();
    }

    /**
     * The content object to be rendered. This is a Property object which can be
     * set with a Node argument.
     *
     * @return The Property wrapped Object.
     */
    final public ObjectProperty<Node> contentProperty() {
        return content;
    }
    
    /**
     * Sets the preferred display width of this PopupRenderer.
     * @param width The preferred width of the popup content.
     */
    public void setPrefWidth(double width) {
        container.setPrefWidth(width);
    }

    /**
     * Gets the root node of this PopupRenderer, and which represents the Popup.
     * @return the Node that represents this Popup
     */
    public ScrollPane getRootNode() {
        return rootNode;
    }

    /**
     * Animates this Popup.
     */
    public void animate() {
        // Fades in from opacity 0 to 1 over 250 ms, playing once. A new transition is created on
        // every call.
        Animation displayAnimation = new Transition() {
            {
                setCycleDuration(Duration.millis(250));
                setCycleCount(1);
            }

            @Override
            protected void interpolate(double frac) {
                rootNode.setOpacity(frac);
                rootNode.requestLayout();
            }
        };
        displayAnimation.playFromStart();
    }
}
