package com.gluonhq.cloudlink.client.push;

import com.gluonhq.attach.device.DeviceService;
import com.gluonhq.attach.pushnotifications.PushNotificationsService;
import com.gluonhq.attach.util.Platform;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.push.DeviceToken;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Allows to enable push notifications at the Gluon CloudLink service and to subscribe topics.
 * <p>
 * The client allows to enable push functionality for a mobile application in order to register a device token after
 * receiving it from the platform specific push notification service. Additionally,
 * subscriptions to one or multiple topics are managed by this client.
 * </p>
 *
 * @see com.gluonhq.cloudlink.client.push.TopicSubscription
 */
public class PushClient {

    private static final Logger LOG = Logger.getLogger(PushClient.class.getName());
    /**
     * Only these two platforms get a push token and a server registration; everywhere else
     * enable() just logs a warning.
     */
    private static final EnumSet<Platform> supportedPlatforms = EnumSet.of(Platform.ANDROID, Platform.IOS);

    /**
     * Becomes true only after the server accepts the device token, not when enable() returns.
     * subscribe() and unsubscribe() throw until then.
     */
    private ReadOnlyBooleanWrapper enabled = new ReadOnlyBooleanWrapper(false);
    /**
     * Set at most once per client, so only the first token is ever registered. It stays set even
     * if that request fails, so this instance never sends the registration again.
     */
    private final AtomicBoolean registrationSent = new AtomicBoolean();

    /**
     * Requests the push token from the corresponding platform specific push notification service.
     *
     * @param gcmSenderId The Google Cloud Messaging (GCM) sender id, ignored
     * @deprecated use {@link #enable()} instead
     */
    @Deprecated
    public void enable(String gcmSenderId) {
        enable();
    }


    /**
     * Requests the push token from the corresponding platform specific push notification service.
     */
    public void enable() {
        // Only guards against calls made after registration has succeeded. A second call before
        // then adds another token listener, and registrationSent stops any duplicate request.
        if (!isEnabled()) {
            if (supportedPlatforms.contains(Platform.getCurrent())) {
                PushNotificationsService pushNotificationsService = PushNotificationsService.create()
                        .orElseThrow(() -> new IllegalStateException("Attach Push Notifications Service is not available. Please make sure that the 'push-notifications' plugin is configured in the Gluon Mobile project."));
                CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
                // Runs before the token listener is added, so missing credentials fail here
                // instead of inside a later callback.
                cloudLinkConfiguration.validateCredentials();

                // The token arrives asynchronously after register(). Null values are skipped, so
                // only a real token reaches registerDeviceToken.
                pushNotificationsService.tokenProperty().addListener((obs, ov, nv) -> {
                    if (nv != null) {
                        registerDeviceToken(nv);
                    }
                });

                // The listener must be in place before this call, or a token delivered at once
                // could be missed.
                pushNotificationsService.register();
            } else {
                LOG.log(Level.WARNING, "Push Client is not supported on the current platform: {0}", Platform.getCurrent());
            }
         }
    }

    /**
     * Returns true if push functionality was enabled, otherwise false.
     *
     * @return true if push functionality was enabled, otherwise false.
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Indicates whether push functionality is enabled or not.
     *
     * @return true if push functionality is enabled, otherwise false.
     */
    public ReadOnlyBooleanProperty enabledProperty() {
        return enabled.getReadOnlyProperty();
    }

    /**
     * Subscribes the device for push notifications to the provided topic.
     *
     * @param topic The topic for which device would like to receive push notifications
     * @return object representing the topic to which the device has been subscribed
     * @throws IllegalStateException thrown if the device is not yet registered
     */
    public GluonObservableObject<TopicSubscription> subscribe(String topic) throws IllegalStateException {
        GluonObservableObject<TopicSubscription> topicSubscription;

        // Throws rather than returning a failed object, because no device is known to the server
        // yet.
        if (!isEnabled()) {
            throw new IllegalStateException("The device is not yet registered. Please call PushClient.enable() first, before (un)subscribing topics.");
        }

        if (supportedPlatforms.contains(Platform.getCurrent())) {
            DeviceService deviceService = DeviceService.create()
                    .orElseThrow(() -> new IllegalStateException("Attach Device Service is not available. Please make sure that the 'device' plugin is configured in the Gluon Mobile project."));
            CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

            // Read timeout is 30 * 1000 = 30000 ms and connect timeout is 60 * 1000 = 60000 ms.
            // The same values are used for every CloudLink request in these clients.
            RestClient restClient = RestClient.create()
                    .host(cloudLinkConfiguration.getHost("push"))
                    .path("/client/subscribe")
                    .method("POST")
                    .readTimeout(30 * 1000)
                    .connectTimeout(60 * 1000)
                    .formParam("deviceIdentifier", deviceService.getUuid())
                    .formParam("topic", topic)
                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

            topicSubscription = DataProvider.retrieveObject(restClient.createObjectDataReader(TopicSubscription.class));
            topicSubscription.setOnFailed(event -> LOG.log(Level.WARNING, "Failed to register device for topic " + topic + ".", event.getSource().getException()));
            // The handler reads the device and topic from the server response, not from the local
            // arguments.
            topicSubscription.setOnSucceeded(event -> LOG.log(Level.INFO, "Successfully subscribed device " + topicSubscription.get().getDeviceIdentifier() + " to topic " + topicSubscription.get().getTopic()));
        } else {
            // On an unsupported platform no request is made. The caller gets an object that is
            // already FAILED and carries the exception.
            topicSubscription = new GluonObservableObject<>();
            topicSubscription.setState(ConnectState.FAILED);
            topicSubscription.setException(new IllegalStateException("Push Client is not supported on the current platform: " + Platform.getCurrent()));
        }

        return topicSubscription;
    }

    /**
     * Unsubscribes the device from push notifications for the provided topic.
     *
     * @param topic The topic for which device no longer wants to receive push notifications
     * @return empty response to indicate that the unsubscription took place
     * @throws IllegalStateException thrown if the device is not yet registered
     */
    public GluonObservableObject<Void> unsubscribe(String topic) throws IllegalStateException {
        GluonObservableObject<Void> unsubscribeResponse;

        if (!isEnabled()) {
            throw new IllegalStateException("The device is not yet registered. Please call PushClient.enable() first, before (un)subscribing topics.");
        }

        // Created up front because removeObject fills in the object passed to it rather than
        // returning a new one.
        unsubscribeResponse = new GluonObservableObject<>();

        if (supportedPlatforms.contains(Platform.getCurrent())) {
            DeviceService deviceService = DeviceService.create()
                    .orElseThrow(() -> new IllegalStateException("Attach Device Service is not available. Please make sure that the 'device' plugin is configured in the Gluon Mobile project."));
            CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

            RestClient restClient = RestClient.create()
                    .host(cloudLinkConfiguration.getHost("push"))
                    .path("/client/unsubscribe")
                    .method("POST")
                    .readTimeout(30 * 1000)
                    .connectTimeout(60 * 1000)
                    .formParam("deviceIdentifier", deviceService.getUuid())
                    .formParam("topic", topic)
                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

            DataProvider.removeObject(unsubscribeResponse, restClient.createObjectDataRemover(Void.class));
            unsubscribeResponse.setOnFailed(event -> LOG.log(Level.WARNING, "Failed to unregister device from topic " + topic + ".", event.getSource().getException()));
            unsubscribeResponse.setOnSucceeded(event -> LOG.log(Level.INFO, "Successfully unsubscribed device " + deviceService.getUuid()  + " from topic " + topic));
        } else {
            unsubscribeResponse.setState(ConnectState.FAILED);
            unsubscribeResponse.setException(new IllegalStateException("Push Client is not supported on the current platform: " + Platform.getCurrent()));
        }

        return unsubscribeResponse;
    }

    /**
     * Called from the token listener, possibly more than once. Only the first call that wins the
     * compare-and-set sends a request.
     */
    private void registerDeviceToken(final String deviceToken) {
        if (registrationSent.compareAndSet(false, true)) {
            DeviceService deviceService = DeviceService.create()
                    .orElseThrow(() -> new IllegalStateException("Attach Device Service is not available. Please make sure that the 'device' plugin is configured in the Gluon Mobile project."));
            CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
            LOG.log(Level.INFO, "Registering Device Token " + deviceToken + " for device " + deviceService.getUuid() + " at Gluon CloudLink.");

            RestClient client = RestClient.create()
                    .host(cloudLinkConfiguration.getHost("push"))
                    .path("/client/register")
                    .method("POST")
                    .readTimeout(30 * 1000)
                    .connectTimeout(60 * 1000)
                    .formParam("deviceIdentifier", deviceService.getUuid())
                    .formParam("deviceToken", deviceToken)
                    .formParam("platform", Platform.getCurrent().name())
                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

            GluonObservableObject<DeviceToken> gluonDeviceToken = DataProvider.retrieveObject(client.createObjectDataReader(DeviceToken.class));
            gluonDeviceToken.setOnFailed(event -> LOG.log(Level.WARNING, "Failed to register device for push notifications.", event.getSource().getException()));
            // This is the only place where push becomes enabled. A failed request leaves it false.
            gluonDeviceToken.setOnSucceeded(event -> enabled.set(true));

        }
    }

}
