/*
 * Binds a fixed login type string to a JavaFX event handler that forwards each event, with that
 * type, to the authentication view's static click callback.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Each instance passes its fixed login type along with every click.
 */
final class LoginMethodHandler implements EventHandler<Event> {

    private final String loginType;

    private LoginMethodHandler(String loginType) {
        this.loginType = loginType;
    }

    @Override
    public void handle(Event event) {
        // The cast throws ClassCastException if this handler receives an event that is not a
        // MouseEvent.
        GlistenAuthenticationView.onLoginMethodClicked(this.loginType, (MouseEvent) event);
    }

    public static EventHandler forLoginType(String loginType) {
        return new LoginMethodHandler(loginType);
    }
}
