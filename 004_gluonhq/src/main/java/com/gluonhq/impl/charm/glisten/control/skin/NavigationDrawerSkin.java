/*
 * Lays out a navigation drawer: the header at the top of a BorderPane, and below it a scrolling
 * VBox with the items followed by the footer. Every change to the header, the item list or the
 * footer rebuilds the layout through refreshNavigationDrawer. That method also attaches one shared
 * click handler to each item, which records the selection and fires ITEM_SELECTED on the control.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.DisplayService;
import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * @see NavigationDrawer
 */
public class NavigationDrawerSkin extends SkinBase<NavigationDrawer> {
    private final BorderPane content;
    private final ScrollPane scroller;
    private final VBox container = new VBox();
    /**
     * Each width is the scene width minus a margin, capped at the maximum; the TABLET pair is used
     * when DisplayService reports a tablet.
     */
    private static final int MOBILE_SUBTRAHEND = 56;
    private static final int MOBILE_MAX_WIDTH = 320;
    private static final int MOBILE_SUBTRAHEND_TABLET = 64;
    private static final int MOBILE_MAX_WIDTH_TABLET = 400;

    // shared by all items so that refreshing does not register it twice
    private final EventHandler<MouseEvent> itemClickHandler = event -> {
        // The source is the item node that the handler was registered on.
        final Node item = (Node) event.getSource();
        getSkinnable().setSelectedItem(item);
        Event.fireEvent(getSkinnable(), new Event(NavigationDrawer.ITEM_SELECTED));
    };
    
    public NavigationDrawerSkin(final NavigationDrawer navigationDrawer) {
        super(navigationDrawer);
        container.getStyleClass().add("container");
        scroller = new ScrollPane(container);
        scroller.setFitToWidth(true);
        content = new BorderPane();
        content.setCenter(scroller);
        
        // The control must already be in a scene here, because getScene() is dereferenced. With a
        // scene width of 360, this gives min(304, 320) = 304.
        double prefWidth = Math.min(navigationDrawer.getScene().getWidth() - MOBILE_SUBTRAHEND, MOBILE_MAX_WIDTH); // default for all others
        content.setPrefWidth(Services.get(DisplayService.class).
                map(s -> s.isTablet() ? 
                            Math.min(navigationDrawer.getScene().getWidth() - MOBILE_SUBTRAHEND_TABLET, MOBILE_MAX_WIDTH_TABLET) 
                            : prefWidth)
                .orElse(prefWidth));
        // The maximum width is 320 whether or not the device is a tablet.
        content.setMaxWidth(MOBILE_MAX_WIDTH);
        getChildren().add(content);
        refreshNavigationDrawer();
        
        // Each listener calls the full rebuild, so one change of any kind refreshes header, items
        // and footer together.
        getSkinnable().headerProperty().addListener((c) -> refreshNavigationDrawer());
        getSkinnable().getItems().addListener((InvalidationListener) (observable) -> refreshNavigationDrawer());
        getSkinnable().footerProperty().addListener((observable) -> refreshNavigationDrawer());
    }
    
    @Override
    protected void layoutChildren(final double x, final double y, final double w, final double h) {
        // The BorderPane fills the entire content area given to the skin.
        content.resizeRelocate(x, y, w, h);
    }
    
    private void refreshNavigationDrawer() {
        final Node header = getSkinnable().getHeader();
        final ObservableList<Node> items = getSkinnable().getItems();
        final Node footer = getSkinnable().getFooter();
        
        content.setTop(header);
        container.getChildren().clear();
        
        if (items != null) {
            // The item nodes are placed in the container directly, not copied, so a node that
            // already has a parent is moved from it.
            container.getChildren().setAll(items);
            for (final Node item: items) {
                // Removing the handler before adding it keeps a single registration per item
                // across repeated refreshes.
                item.removeEventHandler(MouseEvent.MOUSE_CLICKED, itemClickHandler);
                item.addEventHandler(MouseEvent.MOUSE_CLICKED, itemClickHandler);
            }
        }
        if (footer != null) {
            container.getChildren().add(footer);
        }
    }
}
