package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.impl.charm.glisten.control.skin.MenuRenderer;

import javafx.beans.NamedArg;
import javafx.geometry.Side;
import javafx.scene.control.Menu;

/**
 * This is a view based on the {@link SidePopupView} class, that allows to render a 
 * {@link Menu} in a view that is displayed as a Popup (no new Stage is created). It takes 
 * the {@link Menu} as parameter, and can be displayed by using {@link Layer#show() }.
 * The side where the menu is displayed can be set as parameter.
 */
public class MenuSidePopupView extends SidePopupView {

    private Menu menu;

    /**
     * Constructor, with default parameter {@link Side#BOTTOM }
     *
     * @param menu menu with the content to be rendered by the popup
     */
    public MenuSidePopupView(@NamedArg("menu") Menu menu) {
        this(menu, Side.BOTTOM);
    }

    /**
     * Constructor
     *
     * @param menu menu with the content to be rendered by the popup
     * @param side popup side where the menu is rendered
     */
    public MenuSidePopupView(@NamedArg("menu") Menu menu, @NamedArg("side") Side side) {
        // The renderer itself is not kept; only its root node is handed to the side popup.
        super(new MenuRenderer(menu).getMenuRootNode(), side, true);
        this.menu = menu;
        // Any menu action closes the popup.
        menu.setOnAction(e -> hide());
    }

    @Override
    public void hide() {
        menu.hide();
        // Assumes MobileApplication.getInstance() is non-null; the layer is looked up by this
        // view's id.
        MobileApplication.getInstance().hideLayer(getId());
        super.hide();
    }
}
