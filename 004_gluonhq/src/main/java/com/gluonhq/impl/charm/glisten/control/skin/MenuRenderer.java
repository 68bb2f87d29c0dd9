package com.gluonhq.impl.charm.glisten.control.skin;

import java.util.HashMap;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Supports the rendering of a Menu on mobile. The menu items are shown in a
 * VBox wrapped in a ScrollPane, and are made to fill the width of the
 * MenuRenderer.
 *
 */
public class MenuRenderer {
    // the VBox holding the menu item nodes is wrapped in a ScrollPane
    private final ScrollPane menuRootNode;
    private final VBox menuVBox;
    /**
     * Maps each item to its rendered node, so removed items can be located in the VBox.
     */
    private final HashMap<MenuItem, Node> menuItemToNode = new HashMap<>();

    /**
     * Creates a new MenuRenderer.
     */
    public MenuRenderer() {
        menuVBox = new VBox();
        menuVBox.getStyleClass().setAll("container"); //$NON-NLS-1$
        menuRootNode = new ScrollPane(menuVBox);
        menuRootNode.getStyleClass().setAll("menu"); //$NON-NLS-1$
        // Items fill the scroll pane's width. For example, a width of 300 gives a minimum VBox
        // width of 298.
        menuVBox.minWidthProperty().bind(
                menuRootNode.widthProperty().subtract(2));
    }

    /**
     * Creates a new instance and sets the given Menu to be displayed.
     * @param menu menu
     */
    public MenuRenderer(Menu menu) {
        this();
        for (MenuItem mi : menu.getItems()) {
            Node n = createMenuItem(menu, mi);
            menuItemToNode.put(mi, n);
            menuVBox.getChildren().add(n);
        }
        // Keeps the VBox in sync with later changes to the menu's items.
        menu.getItems().addListener(
                (ListChangeListener.Change<? extends MenuItem> c) -> {
                    menuItemsChanged(menu, menuVBox, c);
                });
    }

    /**
     * Sets the preferred display width of this MenuRenderer.
     * @param width The preferred width of the menu content.
     */
    public void setPrefWidth(double width) {
        menuVBox.setPrefWidth(width);
    }

    private void menuItemsChanged(final Menu menu, final VBox vboxMenu,
            final ListChangeListener.Change<? extends MenuItem> c) {
        while (c.next()) {
            if (c.wasAdded()) {
                // New nodes are inserted at the index the items were added at.
                int index = c.getFrom();
                for (MenuItem mi : c.getAddedSubList()) {
                    Node n = createMenuItem(menu, mi);
                    menuItemToNode.put(mi, n);
                    vboxMenu.getChildren().add(index++, n);
                }
            }
            if (c.wasRemoved()) {
                for (MenuItem mi : c.getRemoved()) {
                    vboxMenu.getChildren().remove(menuItemToNode.get(mi));
                    menuItemToNode.remove(mi);
                }
            }
        }
    }

    /**
     * Gets the root node of this MenuRenderer, and which represents the Menu.
     * @return the Node that represents this Menu
     */
    public ScrollPane getMenuRootNode() {
        return menuRootNode;
    }

    /**
     * Animates this Menu.
     */
    public void animate() {
        // Fades in from opacity 0 to 1 over 250 ms. A new transition is created on every call.
        Animation displayAnimation = new Transition() {
            {
                setCycleDuration(Duration.millis(250));
                setCycleCount(1);
            }

            @Override
            protected void interpolate(double frac) {
                menuRootNode.setOpacity(frac);
                menuRootNode.requestLayout();
            }
        };
        displayAnimation.playFromStart();
    }

    private static Node createMenuItem(final Menu menu, final MenuItem menuItem) {
        // Check and radio items get a bidirectional selected binding, so the control and the menu
        // item stay in step. All other items render as a Label.
        if (menuItem instanceof CheckMenuItem) {
            CheckBox cb = bindMenuItem(menu, menuItem, new CheckBox());
            cb.selectedProperty().bindBidirectional(
                    ((CheckMenuItem)menuItem).selectedProperty());
            return cb;
        } else if (menuItem instanceof RadioMenuItem) {
            RadioButton rb = bindMenuItem(menu, menuItem, new RadioButton());
            rb.selectedProperty().bindBidirectional(
                    ((RadioMenuItem)menuItem).selectedProperty());
            return rb;
        }

        return bindMenuItem(menu, menuItem, new Label());
    }

    private static <T extends Labeled> T bindMenuItem(final Menu menu,
            final MenuItem menuItem, T labeled) {
        labeled.getStyleClass().addAll("menu-item"); //$NON-NLS-1$
        labeled.disableProperty().bind(menuItem.disableProperty());
        labeled.textProperty().bind(menuItem.textProperty());
        labeled.graphicProperty().bind(menuItem.graphicProperty());
        // An unbounded max width lets the VBox stretch the node across the full width.
        labeled.setMaxWidth(Double.MAX_VALUE);
        // A click fires the item's action and then hides the menu.
        labeled.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            menuItem.fire();
            menu.hide();
        });

        return labeled;
    }
}
