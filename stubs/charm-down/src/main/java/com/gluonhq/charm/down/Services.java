// Stand-in for com.gluonhq.charm.down.Services: finds the desktop implementation of a service.
package com.gluonhq.charm.down;

import com.gluonhq.charm.down.plugins.DisplayService;
import com.gluonhq.charm.down.plugins.StatusBarService;
import com.gluonhq.impl.charm.down.desktop.DesktopDisplayService;
import com.gluonhq.impl.charm.down.desktop.DesktopStatusBarService;
import java.util.Map;
import java.util.Optional;

/**
 * Looks up the implementations of the platform services.
 */
public final class Services {

    private static final Map<Class<?>, Object> SERVICES = Map.of(
            StatusBarService.class, new DesktopStatusBarService(),
            DisplayService.class, new DesktopDisplayService());

    private Services() {
    }

    /**
     * Returns the implementation of a service on this platform; every call gives the same one.
     *
     * @param service the service interface
     * @param <T> the service type
     * @return the implementation, or empty when this platform has none
     */
    public static <T> Optional<T> get(Class<T> service) {
        return Optional.ofNullable(SERVICES.get(service)).map(service::cast);
    }
}
