// Stand-in for com.gluonhq.charm.down.plugins.DisplayService: the form factor of the display.
package com.gluonhq.charm.down.plugins;

/**
 * Describes the display of the device.
 */
public interface DisplayService {

    /**
     * Tells whether the device is a tablet.
     *
     * @return true on a tablet
     */
    boolean isTablet();
}
