// Stand-in for the desktop implementation of com.gluonhq.attach.device.DeviceService.
package com.gluonhq.attach.device;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the device facts from this machine: the id is a name-based UUID of the machine id (or of
 * host and user name when there is none), the model is the hardware product name (or the CPU
 * architecture), platform and version come from the operating system.
 */
final class DesktopDeviceService implements DeviceService {

    static final DesktopDeviceService INSTANCE = new DesktopDeviceService();

    private static final Logger LOG = Logger.getLogger(DesktopDeviceService.class.getName());

    private final String uuid;
    private final String model;

    private DesktopDeviceService() {
        String machineId = read("/etc/machine-id");
        if (machineId == null) {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                host = "localhost";
            }
            machineId = host + "/" + System.getProperty("user.name");
        }
        uuid = UUID.nameUUIDFromBytes(machineId.getBytes(StandardCharsets.UTF_8)).toString();
        String product = read("/sys/devices/virtual/dmi/id/product_name");
        model = product != null ? product : System.getProperty("os.arch");
    }

    private static String read(String file) {
        Path path = Path.of(file);
        try {
            if (Files.isReadable(path)) {
                String value = Files.readString(path).trim();
                return value.isEmpty() ? null : value;
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Cannot read " + file, e);
        }
        return null;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getPlatform() {
        return System.getProperty("os.name");
    }

    @Override
    public String getVersion() {
        return System.getProperty("os.version");
    }
}
