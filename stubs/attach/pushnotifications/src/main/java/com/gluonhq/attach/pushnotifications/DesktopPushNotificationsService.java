// Stand-in for the desktop implementation of
// com.gluonhq.attach.pushnotifications.PushNotificationsService.
package com.gluonhq.attach.pushnotifications;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Generates one random token per run and delivers it on registration, through the JavaFX
 * application thread when the toolkit runs, otherwise at once.
 */
final class DesktopPushNotificationsService implements PushNotificationsService {

    static final DesktopPushNotificationsService INSTANCE = new DesktopPushNotificationsService();

    private static final Logger LOG = Logger.getLogger(DesktopPushNotificationsService.class.getName());

    private final ReadOnlyStringWrapper token = new ReadOnlyStringWrapper(this, "token");
    private final String generated = UUID.randomUUID().toString().replace("-", "");

    private DesktopPushNotificationsService() {
    }

    @Override
    public ReadOnlyStringProperty tokenProperty() {
        return token.getReadOnlyProperty();
    }

    @Override
    public void register() {
        try {
            Platform.runLater(() -> token.set(generated));
        } catch (IllegalStateException e) {
            // no JavaFX toolkit: deliver on the calling thread
            LOG.log(Level.FINE, "JavaFX toolkit not running, delivering the token at once");
            token.set(generated);
        }
    }
}
