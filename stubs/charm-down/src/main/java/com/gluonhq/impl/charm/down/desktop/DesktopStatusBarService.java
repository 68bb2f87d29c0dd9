// Stand-in for the desktop implementation of com.gluonhq.charm.down.plugins.StatusBarService.
package com.gluonhq.impl.charm.down.desktop;

import com.gluonhq.charm.down.plugins.StatusBarService;
import javafx.scene.paint.Color;

/**
 * A desktop has no status bar: this one keeps the colour it was given, so it can be read back.
 */
public final class DesktopStatusBarService implements StatusBarService {

    private volatile Color color;

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Returns the last colour set.
     *
     * @return the colour, or null if none was set
     */
    public Color getColor() {
        return color;
    }
}
