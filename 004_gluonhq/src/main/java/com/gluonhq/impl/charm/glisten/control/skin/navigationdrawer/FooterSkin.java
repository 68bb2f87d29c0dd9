/*
 * Shows a footer as one label bound to the footer's title and graphic, so the label follows them
 * with no listeners.
 */
package com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;

/**
 * Draws a drawer footer: its graphic and title in a row.
 */
public class FooterSkin extends SkinBase<NavigationDrawer.Footer> {

    public FooterSkin(NavigationDrawer.Footer footer) {
        super(footer);
        Label label = new Label();
        label.getStyleClass().add("footer-label");
        label.textProperty().bind(footer.titleProperty());
        label.graphicProperty().bind(footer.graphicProperty());
        // The unbounded max width lets the label stretch across the footer instead of stopping at
        // its text width.
        label.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(label);
    }
}
