/*
 * Computes where to place a popup in scene coordinates: at the owner node's top-left corner plus a
 * vertical offset, kept at least EDGE_PADDING from the left and top edges. With autofix, it is
 * pulled back so that its preferred size fits inside the scene.
 */
package com.gluonhq.impl.charm.glisten.control.skin.util;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;

public class PopupPlacementUtils {

    private static final int EDGE_PADDING = 7;

    public static Point2D calculatePopupPosition(Node ownerNode, Node popupRoot, boolean autofix, double yOffset) {
        // Calculate where to show the popup
        Bounds b = ownerNode.getLocalToSceneTransform().transform(ownerNode.getLayoutBounds());
        double x = Math.max(b.getMinX(), EDGE_PADDING);
        double y = Math.max(b.getMinY() + yOffset, EDGE_PADDING);
        if (autofix) {
            Scene scene = ownerNode.getScene();
            double sceneWidth = scene.getWidth();
            double sceneHeight = scene.getHeight();

            // Passing -1 asks for the preferred size without a constraint on the other dimension.
            final double popupWidth = popupRoot.prefWidth(-1);
            final double popupHeight = popupRoot.prefHeight(-1);

            // Example: scene width 400, popup width 150 and x 300 give 450 > 400, so x becomes 400
            // - 150 - 7 = 243.
            if (x + popupWidth > sceneWidth) {
                x = sceneWidth - popupWidth - EDGE_PADDING;
            }
            if (y + popupHeight > sceneHeight) {
                y = sceneHeight - popupHeight - EDGE_PADDING;
            }
        }
        return new Point2D(x, y);
    }
}
