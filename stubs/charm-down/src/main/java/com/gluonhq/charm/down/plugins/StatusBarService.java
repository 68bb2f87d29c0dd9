// Stand-in for com.gluonhq.charm.down.plugins.StatusBarService: the device status bar.
package com.gluonhq.charm.down.plugins;

import javafx.scene.paint.Color;

/**
 * Controls the status bar of the device.
 */
public interface StatusBarService {

    /**
     * Sets the colour of the status bar.
     *
     * @param color the colour
     */
    void setColor(Color color);
}
