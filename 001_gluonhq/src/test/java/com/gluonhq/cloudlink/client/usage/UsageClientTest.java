/*
 * Checks that UsageClient.enable on a mobile platform registers this device with the local server.
 * The record must carry the platform, the device model, the application key and ordered first-seen
 * and last-seen times. A second test checks that enable does nothing on the default platform and
 * throws on ANDROID when the configuration fails.
 */
package com.gluonhq.cloudlink.client.usage;

import com.gluonhq.attach.device.DeviceService;
import com.gluonhq.attach.util.Platform;
import com.gluonhq.cloudlink.client.data.CloudTestSupport;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Usage registration of this device at the local server.
 */
class UsageClientTest extends CloudTestSupport {

    @Test
    void registersThisDeviceOnMobilePlatforms() throws Exception {
        DeviceService device = DeviceService.create().get();
        // The time taken before enable, so a record left by an earlier run cannot satisfy the wait
        // below.
        long before = System.currentTimeMillis();
        with(Platform.PLATFORM_PROPERTY, "IOS", () -> new UsageClient().enable());
        // Polls until the server has this device and its lastSeenDate is at or after the start
        // time, since registration is not awaited by enable.
        eventually(() -> SERVER.getDevice(device.getUuid()) != null
                && SERVER.getDevice(device.getUuid()).getJsonNumber("lastSeenDate").longValue() >= before);
        JsonObject seen = SERVER.getDevice(device.getUuid());
        assertEquals("IOS", seen.getString("platform"));
        assertEquals(device.getModel(), seen.getString("platformModel"));
        // The application key must match the one in the test configuration.
        assertEquals("test-key", seen.getString("applicationKey"));
        // A device seen once may have equal first and last dates, hence less-or-equal.
        assertTrue(seen.getJsonNumber("firstSeenDate").longValue() <= seen.getJsonNumber("lastSeenDate").longValue());
    }

    @Test
    void desktopIsNotSupported() throws Exception {
        // nothing is tried on DESKTOP, so even credentials that fail the check do not matter
        with(CloudLinkConfiguration.CONFIG_PROPERTY, "no-secret.json", () -> new UsageClient().enable());
        // On ANDROID, unlike the default platform, the failing configuration makes enable throw.
        with(Platform.PLATFORM_PROPERTY, "ANDROID", () -> with(CloudLinkConfiguration.CONFIG_PROPERTY, "no-secret.json",
                () -> assertThrows(IllegalStateException.class, () -> new UsageClient().enable())));
    }
}
