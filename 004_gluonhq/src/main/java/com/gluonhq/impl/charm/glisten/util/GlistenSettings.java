package com.gluonhq.impl.charm.glisten.util;

/**
 * Library settings read from system properties.
 */
public final class GlistenSettings {

    private GlistenSettings() {
    }

    /**
     * True when the system property {@code charm.experimental.performance} is "true": list cells
     * are then cached as bitmaps.
     *
     * @return the flag, false by default
     */
    public static boolean isExperimentalPerformance() {
        return Boolean.getBoolean("charm.experimental.performance");
    }
}
