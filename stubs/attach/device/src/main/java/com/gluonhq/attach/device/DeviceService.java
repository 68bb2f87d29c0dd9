// Stand-in for com.gluonhq.attach.device.DeviceService: this machine's id, model, OS name and
// version.
package com.gluonhq.attach.device;

import java.util.Optional;

/**
 * Describes the device the application runs on.
 */
public interface DeviceService {

    /**
     * Returns the device service of this platform.
     *
     * @return the service, always present here
     */
    static Optional<DeviceService> create() {
        return Optional.of(DesktopDeviceService.INSTANCE);
    }

    /**
     * Returns an identifier of this device that stays the same between runs.
     *
     * @return the device id
     */
    String getUuid();

    /**
     * Returns the model of this device.
     *
     * @return the model
     */
    String getModel();

    /**
     * Returns the name of the operating system.
     *
     * @return the platform name
     */
    String getPlatform();

    /**
     * Returns the version of the operating system.
     *
     * @return the version
     */
    String getVersion();
}
