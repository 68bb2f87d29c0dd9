/*
 * Shows the selected menu item's text next to an arrow and mirrors the control's item list into a
 * Menu. Pressing the button registers a layer factory and shows a MenuPopupView anchored to the
 * button. The factory unregisters itself when the popup hides. Each item carries an action handler
 * that makes it the control's selected item, and a listener on that selection updates the label.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.DropdownButton;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;

import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class DropdownButtonSkin extends SkinBase<DropdownButton> {

    /**
     * One fixed layer name shared by every instance; the factory behind it exists only from a
     * press until its popup hides.
     */
    private static final String DROP_POPUP_VIEW_NAME = "$$$DropdownButtonSkin$$$";

    /**
     * Holds the same MenuItem objects as the control's list, in the same order, so indexes from
     * list changes apply to it directly.
     */
    private final Menu menu;
    private final HBox container;
    private final Label text;
    private final Region arrow;

    /**
     * Keeps the exact handler instance added to each item, since removeEventHandler needs that
     * same instance to detach it.
     */
    private final HashMap<MenuItem, EventHandler<ActionEvent>> menuItemToListener = new HashMap<>();

    public DropdownButtonSkin(DropdownButton control) {
        super(control);

        text = new Label();
        arrow = new Region();
        container = new HBox();
        menu = new Menu();

        container.getStyleClass().add("container");
        arrow.getStyleClass().add("arrow");

        // Existing items are copied in before the listener is added, so later changes arrive as
        // differences against a matching menu.
        addMenuItems(0, getSkinnable().getItems());
        control.getItems().addListener((ListChangeListener<MenuItem>) c -> menuItemsChanged(c));

        container.setAlignment(Pos.CENTER);
        container.getChildren().addAll(text, arrow);
        getChildren().add(container);

        //Initial selection
        if (control.getSelectedItem() != null) {
            setSelectedItem(control.getSelectedItem());
        }
        // Reads the property again instead of using newValue; both give the same item, and a null
        // selection clears the text.
        control.selectedItemProperty().addListener((observable, oldValue, newValue) -> setSelectedItem(control.getSelectedItem()));

        container.setOnMousePressed(e -> onMousePressedOnDropDownButton());
    }

    /**
     * Does nothing without a MobileApplication instance. The popup is built lazily when the layer
     * is shown, and its width is matched to the button's width at that moment.
     */
    private void onMousePressedOnDropDownButton() {
        MobileApplication mobileApplication = MobileApplication.getInstance();
        if (mobileApplication != null) {
            mobileApplication.addLayerFactory(DROP_POPUP_VIEW_NAME, () -> {
                MenuPopupView menuPopupView = new MenuPopupView(container, menu);
                menuPopupView.setPrefWidth(container.getBoundsInLocal().getWidth());
                menuPopupView.showingProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                        Boolean newValue) {
                        // Once the popup hides, the factory is removed and this listener detaches
                        // itself, so the next press builds a fresh popup.
                        if (!newValue) {
                            mobileApplication.removeLayerFactory(DROP_POPUP_VIEW_NAME);
                            menuPopupView.showingProperty().removeListener(this);
                        }
                    }
                });
                return menuPopupView;
            });

            mobileApplication.showLayer(DROP_POPUP_VIEW_NAME);
        }
    }

    /**
     * Removed items leave the menu and lose the handler recorded for them. Added items then go in
     * at their index and get a selection handler.
     */
    private void menuItemsChanged(final ListChangeListener.Change<? extends MenuItem> changed) {
        while (changed.next()) {
            // Removals are handled before additions, so in a replace change the index from getFrom
            // is valid against the shortened menu.
            if (changed.wasRemoved()) {
                menu.getItems().removeAll(changed.getRemoved());
                for (MenuItem menuItem : changed.getRemoved()) {
                    EventHandler<ActionEvent> eventHandler = menuItemToListener.get(menuItem);
                    menuItem.removeEventHandler(ActionEvent.ACTION, eventHandler);
                    menuItemToListener.remove(menuItem);
                }
            }
            if (changed.wasAdded()) {
                addMenuItems(changed.getFrom(), changed.getAddedSubList());
            }
        }
    }

    /**
     * The items go into the menu at the index. Each item's action makes it the control's selected
     * item. Returning early on an empty list keeps get(0) below in range. If nothing is selected
     * yet, the first item of the whole menu becomes selected, not necessarily one just added.
     */
    private void addMenuItems(int index, List<? extends MenuItem> items) {
        if (items.isEmpty()) {
            return;
        }
        menu.getItems().addAll(index, items);
        for (MenuItem menuItem : items) {
            // The handler captures its own item, so choosing it selects exactly that item.
            EventHandler<ActionEvent> eventHandler = event -> getSkinnable().setSelectedItem(menuItem);
            menuItem.addEventHandler(ActionEvent.ACTION, eventHandler);
            menuItemToListener.put(menuItem, eventHandler);
        }
        if (getSkinnable().getSelectedItem() == null) {
            getSkinnable().setSelectedItem(menu.getItems().get(0));
        }
    }

    /**
     * Only the label text follows the selection; no selection shows no text.
     */
    private void setSelectedItem(MenuItem menuItem) {
        text.setText(menuItem == null ? null : menuItem.getText());
    }

    /**
     * Preferred size is the container's preferred size plus the insets, and max equals preferred,
     * so the button does not stretch.
     */
    @Override
    protected double computePrefWidth(final double height, final double topInset, final double rightInset,
            final double bottomInset, final double leftInset) {
        return leftInset + container.prefWidth(height) + rightInset;
    }

    @Override
    protected double computePrefHeight(final double width, final double topInset, final double rightInset,
            final double bottomInset, final double leftInset) {
        return topInset + container.prefHeight(width) + bottomInset;
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

}
