/*
 * Builds the header from three labels in a VBox aligned to the bottom left, each bound to one
 * header property, and turns mouse clicks on the header into ActionEvents. The click handler is
 * kept in a field because removing it needs the same instance; dispose removes it so that a
 * replaced skin no longer fires actions.
 */
package com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer;

import com.gluonhq.charm.glisten.control.NavigationDrawer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Draws a drawer header: the graphic above the title, the subtitle below. A click fires the
 * header's onAction handler.
 */
public class HeaderSkin extends SkinBase<NavigationDrawer.Header> {

    private final EventHandler<MouseEvent> clickHandler;

    public HeaderSkin(NavigationDrawer.Header header) {
        super(header);
        Label graphic = new Label();
        graphic.graphicProperty().bind(header.graphicProperty());
        Label title = new Label();
        title.getStyleClass().add("title");
        title.textProperty().bind(header.titleProperty());
        Label subtitle = new Label();
        subtitle.getStyleClass().add("subtitle");
        subtitle.textProperty().bind(header.subtitleProperty());
        VBox box = new VBox(graphic, title, subtitle);
        box.setAlignment(Pos.BOTTOM_LEFT);
        getChildren().add(box);

        // Reads onAction at click time, so a handler set after the skin was created still runs;
        // with no handler the click is ignored.
        clickHandler = e -> {
            EventHandler<ActionEvent> onAction = header.getOnAction();
            if (onAction != null) {
                // The header is both the source and the target of the event.
                onAction.handle(new ActionEvent(header, header));
            }
        };
        header.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    @Override
    public void dispose() {
        getSkinnable().removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
        super.dispose();
    }
}
