package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.BottomNavigationSkin;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

/**
 * A bar of toggle buttons, one of which is selected at a time. In {@link Type#SHIFTING} mode the
 * selected button is wider; {@link Type#FIXED} gives every button the same width.
 */
public class BottomNavigation extends Control {

    /**
     * How the buttons share the width.
     */
    public enum Type { FIXED, SHIFTING }

    private final ObservableList<Node> actionItems = FXCollections.observableArrayList();
    private final ObjectProperty<Type> type = new SimpleObjectProperty<>(this, "type", Type.FIXED);
    private final ToggleGroup toggleGroup = new ToggleGroup();

    /**
     * Creates an empty bottom navigation.
     */
    public BottomNavigation() {
        getStyleClass().add("bottom-navigation");
        // toggle buttons join one group; a new selection changes the widths in SHIFTING mode
        actionItems.addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                c.getRemoved().stream().filter(n -> n instanceof ToggleButton && !actionItems.contains(n))
                        .forEach(n -> ((ToggleButton) n).setToggleGroup(null));
                c.getAddedSubList().stream().filter(n -> n instanceof ToggleButton)
                        .forEach(n -> ((ToggleButton) n).setToggleGroup(toggleGroup));
            }
        });
        toggleGroup.selectedToggleProperty().addListener((obs, ov, nv) -> {
            // a tap on the selected button keeps it selected
            if (nv == null && actionItems.contains(ov)) {
                ov.setSelected(true);
            }
            requestLayout();
        });
    }

    public final ObservableList<Node> getActionItems() { return actionItems; }

    public final ObjectProperty<Type> typeProperty() { return type; }
    public final Type getType() { return type.get(); }
    public final void setType(Type value) { type.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new BottomNavigationSkin(this);
    }
}
