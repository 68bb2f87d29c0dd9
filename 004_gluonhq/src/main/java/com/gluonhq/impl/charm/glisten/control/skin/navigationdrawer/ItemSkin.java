package com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;

/**
 * Draws a drawer item: its graphic and title in a row. The item sets its own :selected
 * pseudo-class.
 */
public class ItemSkin extends SkinBase<NavigationDrawer.Item> {

    public ItemSkin(NavigationDrawer.Item item) {
        super(item);
        Label label = new Label();
        label.getStyleClass().add("item-label");
        label.textProperty().bind(item.titleProperty());
        label.graphicProperty().bind(item.graphicProperty());
        label.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(label);
    }
}
