// Stand-in for com.gluonhq.attach.pushnotifications.PushNotificationsService: register() hands
// out a generated device token through tokenProperty().
package com.gluonhq.attach.pushnotifications;

import java.util.Optional;
import javafx.beans.property.ReadOnlyStringProperty;

/**
 * Registers the device for push notifications and publishes the token it receives.
 */
public interface PushNotificationsService {

    /**
     * Returns the push notifications service of this application; every call gives the same one.
     *
     * @return the service, always present here
     */
    static Optional<PushNotificationsService> create() {
        return Optional.of(DesktopPushNotificationsService.INSTANCE);
    }

    /**
     * The device token, null until {@link #register()} has delivered one.
     *
     * @return the token property
     */
    ReadOnlyStringProperty tokenProperty();

    /**
     * Asks for a device token. It arrives in {@link #tokenProperty()}: later on the JavaFX
     * application thread when the toolkit runs, otherwise at once.
     */
    void register();
}
