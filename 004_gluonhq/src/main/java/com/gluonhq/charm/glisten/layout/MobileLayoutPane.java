package com.gluonhq.charm.glisten.layout;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

/**
 * Base Layout for a MobileApplication, allowing to split categories into
 * Layers.
 *
 */
public class MobileLayoutPane extends BorderPane {

    public static final double DEFAULT_BACKGROUND_FADE_LEVEL = 0.5;
    public static final Duration DEFAULT_ANIMATION_DURATION = Duration.millis(300);

    private ObservableList<Layer> layers = FXCollections.observableArrayList();

    /**
     * Creates an empty Layout BorderPane.
     */
    public MobileLayoutPane() {
        this(null);
    }

    /**
     * Creates a Layout BorderPane with a given center Node.
     * 
     * @param center a view Node to be the center of the main BorderPane
     */
    public MobileLayoutPane(Node center) {

        if (center != null) {
            setCenter(center);
        }

        layers.addListener((ListChangeListener<Layer>) c -> {

            while (c.next()) {
                if (c.wasAdded()) {
                    // Layers are appended after the BorderPane's own content, so they draw above
                    // it, in list order.
                    getChildren().addAll(c.getAddedSubList());
                    for (Layer layer : c.getAddedSubList()) {
                        // initialize() runs before the pane reference is set, so inside it
                        // getMobileLayoutPane() does not yet return this pane.
                        layer.initialize();
                        layer.setMobileLayoutPane(MobileLayoutPane.this);
                    }
                }
                if (c.wasRemoved()) {
                    getChildren().removeAll(c.getRemoved());
                    for (Layer layer : c.getRemoved()) {
                        // dispose() runs while the layer still references this pane, so any hide
                        // it triggers can still request the glass pane's layout; the reference is
                        // cleared after.
                        layer.dispose();
                        layer.setMobileLayoutPane(null);
                    }
                }
            }
        });
    }

    /**
     * List of the {@link Layer layers} of this layout pane.
     * @return the layers of this layout pane
     */
    public ObservableList<Layer> getLayers() { return layers; }

    /**
     * Layout the children, then size each registered Layer to fill this pane and lay it out.
     */
    @Override
    protected void layoutChildren() {

        super.layoutChildren();

        // Position and size all the layers
        final double w = getWidth();
        final double h= getHeight();

        // BorderPane places only its region nodes, so each layer is sized here to cover the whole
        // pane, e.g. a 360x640 pane gives every layer bounds (0, 0, 360, 640).
        for (Layer layer : getLayers()) {
            layer.resizeRelocate(0, 0, w, h);
            layer.layoutChildren();
        }
    }
}
