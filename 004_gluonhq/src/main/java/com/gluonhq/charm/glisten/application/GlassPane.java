package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.MobileLayoutPane;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * The root of the application's scene: it holds the main pane (app bar and current view) and
 * draws the application's layers above it. A press outside a showing auto-hide layer hides that
 * layer (and goes no further), and the topmost showing layer with a background fade above 0 gets
 * a dark overlay of that opacity under it.
 */
public class GlassPane extends MobileLayoutPane {

    private final Node root;
    private final Region fade = new Region();

    GlassPane(Node root) {
        super(root);
        this.root = root;
        fade.getStyleClass().add("fade");
        fade.setStyle("-fx-background-color: black;");
        fade.setManaged(false);
        fade.setVisible(false);
        getChildren().add(fade);

        InvalidationListener fadeListener = o -> updateFade();
        getLayers().addListener((ListChangeListener<Layer>) c -> {
            while (c.next()) {
                for (Layer layer : c.getAddedSubList()) {
                    // a layer that has not been shown yet is not drawn
                    if (!layer.isShowing()) {
                        layer.setVisible(false);
                    }
                    layer.backgroundFadeProperty().addListener(fadeListener);
                    layer.showingProperty().addListener(fadeListener);
                }
                for (Layer layer : c.getRemoved()) {
                    layer.backgroundFadeProperty().removeListener(fadeListener);
                    layer.showingProperty().removeListener(fadeListener);
                }
            }
            updateFade();
        });
        addEventFilter(MouseEvent.MOUSE_PRESSED, this::autoHide);
    }

    /**
     * @return the main pane, whose top is the app bar and whose center is the current view
     */
    public Node getRoot() {
        return root;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        fade.resizeRelocate(0, 0, getWidth(), getHeight());
    }

    private void autoHide(MouseEvent event) {
        Node target = event.getTarget() instanceof Node ? (Node) event.getTarget() : null;
        List<Layer> layers = getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!layer.isShowing() || !layer.isVisible()) {
                continue;
            }
            if (isInside(target, layer)) {
                return;
            }
            if (layer.isAutoHide()) {
                layer.setShowing(false);
                event.consume();
                return;
            }
        }
    }

    private static boolean isInside(Node node, Node ancestor) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void updateFade() {
        Layer top = null;
        for (Layer layer : getLayers()) {
            if (layer.isShowing() && layer.getBackgroundFade() > 0) {
                top = layer;
            }
        }
        if (top == null) {
            fade.setVisible(false);
            return;
        }
        fade.setOpacity(top.getBackgroundFade());
        fade.setVisible(true);
        int index = getChildren().indexOf(top);
        if (getChildren().indexOf(fade) != index - 1) {
            getChildren().remove(fade);
            getChildren().add(getChildren().indexOf(top), fade);
        }
    }
}
