// Stand-in for the desktop implementation of com.gluonhq.charm.down.plugins.DisplayService.
package com.gluonhq.impl.charm.down.desktop;

import com.gluonhq.charm.down.plugins.DisplayService;

/**
 * A desktop is no tablet, unless the system property {@value #TABLET_PROPERTY} is true.
 */
public final class DesktopDisplayService implements DisplayService {

    /** System property that makes the display a tablet; read on each call. */
    public static final String TABLET_PROPERTY = "com.gluonhq.charm.down.tablet";

    @Override
    public boolean isTablet() {
        return Boolean.getBoolean(TABLET_PROPERTY);
    }
}
