// Stand-in for the desktop implementation of com.gluonhq.charm.down.plugins.DisplayService.
package com.gluonhq.impl.charm.down.desktop;

import com.gluonhq.charm.down.plugins.DisplayService;

/**
 * The display of a desktop, which is no tablet.
 */
public final class DesktopDisplayService implements DisplayService {

    @Override
    public boolean isTablet() {
        return false;
    }
}
