/*
 * Runs PushClient against the local server, with the platform property switched to ANDROID or IOS
 * through with(...). Enabling can succeed only once in a run, so enabledClient enables one shared
 * client lazily and every test reuses it. The first call to enabledClient also checks that
 * subscribing before enable throws. The tests check subscriptions for topic and device UUID,
 * expect a repeated unsubscribe to fail with 404, and expect other platforms to refuse or fail.
 */
package com.gluonhq.cloudlink.client.push;

import com.gluonhq.attach.device.DeviceService;
import com.gluonhq.attach.util.Platform;
import com.gluonhq.cloudlink.client.data.CloudTestSupport;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Push registration and topic subscriptions, with the platform stand-in reporting ANDROID.
 */
class PushClientTest extends CloudTestSupport {

    /** The push token is handed out once per run, so one client is enabled for all tests. */
    private static PushClient enabled;

    /**
     * The null check and synchronized keep enable to a single call, even if two tests reach this
     * at once.
     */
    private static synchronized PushClient enabledClient() throws Exception {
        if (enabled == null) {
            PushClient client = new PushClient();
            with(Platform.PLATFORM_PROPERTY, "ANDROID", () -> {
                // Subscribing before enable must throw IllegalStateException.
                assertThrows(IllegalStateException.class, () -> client.subscribe("early"));
                client.enable();
                // Waits until the enabled property turns true before the client is shared.
                await(() -> client.enabledProperty().get());
            });
            enabled = client;
        }
        return enabled;
    }

    @Test
    void enablesThenSubscribesAndUnsubscribes() throws Exception {
        PushClient client = enabledClient();
        String topic = newId();
        with(Platform.PLATFORM_PROPERTY, "ANDROID", () -> {
            GluonObservableObject<TopicSubscription> subscription = client.subscribe(topic);
            done(subscription);
            assertEquals(topic, subscription.get().getTopic());
            // The subscription must carry this device's UUID as reported by DeviceService.
            assertEquals(DeviceService.create().get().getUuid(), subscription.get().getDeviceIdentifier());
            done(client.unsubscribe(topic));
            // The topic is already gone, so a second unsubscribe is expected to fail with a
            // message containing 404.
            assertTrue(failed(client.unsubscribe(topic)).getMessage().contains("404"));
        });
    }

    @Test
    void desktopIsNotSupported() throws Exception {
        // nothing is tried on DESKTOP, so even credentials that fail the check do not matter
        with(CloudLinkConfiguration.CONFIG_PROPERTY, "no-secret.json", () -> new PushClient().enable());
        // On IOS the same bad configuration makes enable throw, so the credentials are checked
        // there, unlike on the default platform.
        with(Platform.PLATFORM_PROPERTY, "IOS", () -> with(CloudLinkConfiguration.CONFIG_PROPERTY, "no-secret.json",
                () -> assertThrows(IllegalStateException.class, () -> new PushClient().enable())));

        // Outside with(...) the platform is no longer ANDROID, and the shared client's subscribe
        // and unsubscribe are expected to come back FAILED instead of throwing.
        GluonObservableObject<TopicSubscription> subscription = enabledClient().subscribe("news");
        assertEquals(ConnectState.FAILED, subscription.getState());
        assertEquals(ConnectState.FAILED, enabledClient().unsubscribe("news").getState());
    }
}
