package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.glisten.control.skin.PopupRenderer;
import com.gluonhq.impl.charm.glisten.control.skin.util.PopupPlacementUtils;

import javafx.beans.NamedArg;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/**
 * A Popup View.
 *
 * Example:
 * <pre><code>
 * PopupView popup = new PopupView(ownerNode);
 * popup.setContent(myNode);
 * popup.show();
 *
 * </code></pre>
 */
public class PopupView extends Layer {

    /**
     * Anchor node handed to PopupPlacementUtils on every layout pass to place the popup relative
     * to it.
     */
    private final Node ownerNode;
    private final PopupRenderer renderer;
    private final ScrollPane rootNode;
    private GlassPane glassPane;

    /**
     * Set by show() and hide(), and cleared by the first layout pass that runs while showing, so
     * the renderer animation starts once per transition.
     */
    private boolean requiresAnimation = false;

    private final DoubleProperty verticalOffset = new SimpleDoubleProperty(0.0);
    private final BooleanProperty autoFix = new SimpleBooleanProperty(true);

    /**
     * Creates an instance of a popup
     *
     * @param ownerNode Node that initiated the popup
     */
    public PopupView(@NamedArg("ownerNode") Node ownerNode) {
        this.ownerNode = ownerNode;
        this.renderer = new PopupRenderer();
        rootNode = renderer.getRootNode();
        getChildren().add(rootNode);

        // Without a MobileApplication the popup is not added to any glass pane, and show() cannot
        // supply a default layout pane.
        MobileApplication mobileApplication = MobileApplication.getInstance();
        if (mobileApplication != null) {
            glassPane = mobileApplication.getGlassPane();
            glassPane.getLayers().add(this);
        }
        getStyleClass().setAll("popup-view");
        // Only later changes to prefWidth reach the renderer; the value at construction time is
        // not forwarded.
        prefWidthProperty().addListener((observable, oldValue, newValue) -> {
            renderer.setPrefWidth(newValue.doubleValue());
        });
    }

    /**
     * Creates an instance of a popup with provided content
     *
     * @param ownerNode Node that initiated the popup
     * @param content content to show in the popup
     */
    public PopupView(Node ownerNode, Node content) {
        this(ownerNode);
        setContent(content);
    }

    /**
     * The content of the popup view.
     *
     * @return the content of the popup view
     */
    public final ObjectProperty<Node> contentProperty() {
        return renderer.contentProperty();
    }

    /**
     * Sets the content of the popup view
     *
     * @param content the content
     */
    public final void setContent(Node content) {
        this.renderer.setContent(content);
    }

    /**
     * Gets the content of the popup view
     *
     * @return the content of the popup view
     */
    public final Node getContent() {
        return this.renderer.getContent();
    }

    /**
     * Sets the offset between the owner node and the popup
     *
     * @param offset the vertical offset
     */
    public final void setVerticalOffset(double offset) {
        this.verticalOffset.set(offset);
    }

    /**
     * Gets the offset between the owner node and the popup
     *
     * @return the vertical offset
     */
    public double getVerticalOffset() {
        return this.verticalOffset.get();
    }

    /**
     * The verticalOffset property
     *
     * @return the vertical offset property
     */
    public DoubleProperty verticalOffsetProperty() {
        return verticalOffset;
    }

    /**
     * Sets the autoFix property to set if the pops needs to adjust
     * if not enough space is available
     *
     * @param value true to autofix
     */
    public final void setAutoFix(boolean value) {
        this.autoFix.set(value);
    }

    /**
     * Gets the value of autoFix
     * @return true if auto fix
     */
    public final boolean isAutoFix() {
        return this.autoFix.get();
    }

    /**
     * The property for the autoFix
     * @return the autoFix property
     */
    public final BooleanProperty autoFixProperty() {
        return autoFix;
    }

    /** {@inheritDoc} */
    @Override
    public void show() {
        // A second show() while already showing returns early, so the entry animation is not
        // restarted.
        if (isShowing()) {
            return;
        }
        requiresAnimation = true;
        rootNode.setVisible(true);
        // The glass pane is only a fallback; a layout pane set beforehand is kept.
        if (mobileLayoutPaneProperty().get() == null && glassPane != null) {
            mobileLayoutPaneProperty().set(glassPane);
        }
        super.show();
    }

    /** {@inheritDoc} */
    @Override
    public void hide() {
        // The flag stays set while hidden, because layoutChildren() returns early when not
        // showing; it is consumed at the next layout pass after show().
        requiresAnimation = true;
        setShowing(false);
        super.hide();
    }

    /** {@inheritDoc} */
    @Override 
    public void layoutChildren() {
        if (!isShowing()) {
            return;
        }

        // Width is measured first and height is asked for that width, so wrapping content gets the
        // right height.
        double width = rootNode.prefWidth(-1);
        double height = rootNode.prefHeight(width);

        // Resized before placement, so the position is computed from the popup's final size.
        rootNode.resize(width, height);
        Point2D pos = PopupPlacementUtils.calculatePopupPosition(ownerNode, rootNode, isAutoFix(), getVerticalOffset());
        rootNode.relocate(pos.getX(), pos.getY());
        
        if (requiresAnimation) {
            requiresAnimation = false;
            // Opacity is set to 0 first, so the popup is not drawn fully opaque at its new spot
            // before renderer.animate() runs.
            rootNode.setOpacity(0);
            renderer.animate();
        }
    }
}
