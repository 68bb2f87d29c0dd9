package com.gluonhq.impl.charm.glisten.connect.view;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Each instance passes its fixed login method along with every click.
 */
final class LoginMethodHandler implements EventHandler<Event> {

    private final String loginMethod;

    private LoginMethodHandler(String loginMethod) {
        this.loginMethod = loginMethod;
    }

    private static EventHandler get$Lambda(String loginMethod) {
        return new LoginMethodHandler(loginMethod);
    }

    @Override
    public void handle(Event event) {
        // The cast throws ClassCastException unless this handler only ever receives mouse events.
        GlistenAuthenticationView.onLoginMethodClicked(this.loginMethod, (MouseEvent) event);
    }

    public static EventHandler lambdaFactory$(String loginMethod) {
        EventHandler<Event> handlerValue = new LoginMethodHandler(loginMethod);
        return handlerValue;
    }
}
