package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.impl.charm.glisten.control.skin.MenuRenderer;
import com.gluonhq.impl.charm.glisten.control.skin.util.PopupPlacementUtils;

import javafx.beans.NamedArg;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.ScrollPane;

/**
 * This is a view based on the {@link Layer} class, that does not create a new Stage, but relies 
 * fully on Nodes attached to the scene graph, which makes it independent of the platform (not limited to mobile), 
 * and able to add animations or render JavaFX nodes on top of it, like {@link com.gluonhq.charm.glisten.control.AppBar} for example.
 * It takes as parameter a {@link Node} and an instance of a {@link Menu} and renders the menu on top of the node.
 *
 * The menu can be shown by using {@link Layer#show()}
 */
public class MenuPopupView extends Layer {

    
    private final Node ownerNode;
    private final Menu menu;
    private final MenuRenderer menuRenderer;
    private final ScrollPane menuRootNode;
    private GlassPane glassPane;

    /**
     * Set by show() and hide(); layoutChildren consumes it so the menu animation runs once per
     * change rather than on every layout pass.
     */
    private boolean requiresAnimation = false;

    /**
     * Constructor
     *
     * @param ownerNode node to render the menu on top of, for example a {@link javafx.scene.control.MenuButton} or any other node
     * @param menu instance of the menu to be displayed on top of the node
     */
    public MenuPopupView(@NamedArg("ownerNode") Node ownerNode, @NamedArg("menu") Menu menu) {
        this.ownerNode = ownerNode;
        this.menu = menu;
        // Closing the menu by any other means also hides this layer.
        menu.showingProperty().addListener(o -> { if (!menu.isShowing()) hide(); });
        menuRenderer = new MenuRenderer(menu);
        menuRootNode = menuRenderer.getMenuRootNode();
        getChildren().add(menuRootNode);

        MobileApplication mobileApplication = MobileApplication.getInstance();
        // Without a MobileApplication instance, glassPane stays null and this view is not added to
        // any layer list.
        if (mobileApplication != null) {
            glassPane = mobileApplication.getGlassPane();
            glassPane.getLayers().add(this);
        }
        prefWidthProperty().addListener((obs, ov, nv)-> menuRenderer.setPrefWidth(nv.doubleValue()));
    }

    @Override
    public void show() {
        requiresAnimation = true;
        menuRootNode.setVisible(true);
        // The glass pane becomes the layout pane only if none has been set yet.
        if (mobileLayoutPaneProperty().get() == null && glassPane != null) {
            mobileLayoutPaneProperty().set(glassPane);
        }
        menu.show();
        super.show();
    }

    @Override
    public void hide() {
        requiresAnimation = true;
        // Marked not showing first, so layoutChildren returns early from now on; the menu closes
        // too, also when the layer is dismissed by an outside press.
        setShowing(false);
        menu.hide();
        super.hide();
    }

    @Override
    public void layoutChildren() {

        if (!isShowing())
            return;

        final double menuWidth = menuRootNode.prefWidth(-1);
        final double menuHeight = menuRootNode.prefHeight(menuWidth);

        menuRootNode.resize(menuWidth, menuHeight);

        // Position is recomputed relative to the owner node on every layout pass.
        final Point2D menuPos = PopupPlacementUtils.calculatePopupPosition(ownerNode, menuRootNode, true, 0);
        menuRootNode.relocate(menuPos.getX(), menuPos.getY());

        if (requiresAnimation) {
            requiresAnimation = false;
            // The flag is cleared first, so later layout passes do not restart the animation.
            menuRootNode.setOpacity(0);
            menuRenderer.animate();
        }
    }

}
