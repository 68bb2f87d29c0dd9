package com.gluonhq.cloudlink.client.usage;

import com.gluonhq.attach.device.DeviceService;
import com.gluonhq.attach.util.Platform;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.usage.Device;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows to gain insight in how often and on which devices the application is actually used by sending
 * device information to the Gluon CloudLink service as soon as the client is being registered.
 * <p>
 * The client registers device specific information at the remote server, such as the platform, model,
 * platform version and locale of the device.
 * </p>
 */
public class UsageClient {

    private static final Logger LOG = Logger.getLogger(UsageClient.class.getName());
    private static final EnumSet<Platform> supportedPlatforms = EnumSet.of(Platform.ANDROID, Platform.IOS);

    /**
     * Set before the request is sent and never reset, so a failed registration is not retried by
     * later enable() calls.
     */
    private final AtomicBoolean registrationSent = new AtomicBoolean();

    /**
     * Enables data tracking for a mobile application. The device is registered only once per client.
     */
    public void enable() {
        // On unsupported platforms nothing is sent and only a warning is logged.
        if (supportedPlatforms.contains(Platform.getCurrent())) {
            // The service lookup and the credential check run on every call, even after the
            // registration was sent. A missing plugin or bad credentials therefore throw each
            // time.
            DeviceService deviceService = DeviceService.create()
                    .orElseThrow(() -> new IllegalStateException("Attach Device Service is not available. Please make sure that the 'device' plugin is configured in the Gluon Mobile project."));
            CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
            cloudLinkConfiguration.validateCredentials();

            if (registrationSent.compareAndSet(false, true)) {
                LOG.log(Level.INFO, "Registering Device " + deviceService.getUuid() + " at Gluon CloudLink.");

                RestClient client = RestClient.create()
                        .host(cloudLinkConfiguration.getHost("usage"))
                        .path("/client/register")
                        .method("POST")
                        .readTimeout(30 * 1000)
                        .connectTimeout(60 * 1000)
                        .formParam("deviceIdentifier", deviceService.getUuid())
                        .formParam("platform", Platform.getCurrent().name())
                        .formParam("platformModel", deviceService.getModel())
                        .formParam("platformString", deviceService.getPlatform())
                        .formParam("platformVersion", deviceService.getVersion())
                        .formParam("locale", Locale.getDefault().toString())
                        .consumerKey(cloudLinkConfiguration.getApplicationKey())
                        .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

                // The response is only watched for failures. No success handler is set and the
                // result is not kept.
                GluonObservableObject<Device> registeredDevice = DataProvider.retrieveObject(client.createObjectDataReader(Device.class));
                registeredDevice.setOnFailed(event -> LOG.log(Level.WARNING, "Failed to register device.", event.getSource().getException()));
            }
        } else {
            LOG.log(Level.WARNING, "Usage Client is not supported on the current platform: {0}", Platform.getCurrent());
        }
    }

}
