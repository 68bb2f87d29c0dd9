package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.DropdownButtonSkin;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;

/**
 * A button showing the selected menu item; a press opens the menu in a popup, and choosing an
 * item selects it. The first item is selected when none is.
 */
public class DropdownButton extends Control {

    private final ObservableList<MenuItem> items = FXCollections.observableArrayList();
    private final ObjectProperty<MenuItem> selectedItem = new SimpleObjectProperty<>(this, "selectedItem");

    /**
     * Creates a dropdown button.
     *
     * @param items the menu items
     */
    public DropdownButton(MenuItem... items) {
        getStyleClass().add("dropdown-button");
        this.items.addAll(items);
    }

    public final ObservableList<MenuItem> getItems() { return items; }

    public final ObjectProperty<MenuItem> selectedItemProperty() { return selectedItem; }
    public final MenuItem getSelectedItem() { return selectedItem.get(); }
    public final void setSelectedItem(MenuItem value) { selectedItem.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new DropdownButtonSkin(this);
    }
}
