/*
 * Builds a full-screen dialog as a View: it keeps a title, a clear-icon close button and a list of
 * action buttons, and copies them into the app bar only when updateAppBar is called, also tagging
 * the app bar with the dialog-fullscreen class. The HIDDEN handler takes that class off the
 * application's app bar again, so the styling lasts only while the view is shown.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

class FullScreenDialogView extends View {

    private Node title;
    private final Region closeButton = MaterialDesignIcon.CLEAR.button();
    private final ObservableList<ButtonBase> buttons = FXCollections.observableArrayList();

    public FullScreenDialogView(String name) {
        super(name);
        getStyleClass().add("dialog-fullscreen");
        closeButton.getStyleClass().add("close-button");
        addEventHandler(LifecycleEvent.HIDDEN, (event) -> MobileApplication.getInstance().getAppBar().getStyleClass().remove("dialog-fullscreen"));

    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        appBar.getStyleClass().add("dialog-fullscreen");
        appBar.setNavIcon(closeButton);
        appBar.setTitle(title);
        // setAll copies the list as it is now, so buttons added later appear only after the next
        // updateAppBar call; a title passed to setTitle likewise waits for that call.
        appBar.getActionItems().setAll(buttons);
    }
    
    public final ObservableList<ButtonBase> getButtons() {
        return buttons;
    }
    
    public final void setTitle(Node title) {
        this.title = title;
    }
    
    public final void setContent(Node content) {
        setCenter(content);
    }
    
    public final void setOnCloseButtonPressed(EventHandler<MouseEvent> eventHandler) {
        closeButton.setOnMousePressed(eventHandler);
    }
}
