// Stand-in for com.gluonhq.attach.util.Platform: reports DESKTOP here, unless the system
// property com.gluonhq.attach.util.platform names ANDROID or IOS.
package com.gluonhq.attach.util;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The platform the application runs on.
 */
public enum Platform {

    ANDROID, IOS, DESKTOP;

    /** System property that makes {@link #getCurrent()} report ANDROID or IOS. */
    public static final String PLATFORM_PROPERTY = "com.gluonhq.attach.util.platform";

    private static final Logger LOG = Logger.getLogger(Platform.class.getName());

    /**
     * Returns the current platform: the value of the system property {@value #PLATFORM_PROPERTY}
     * when it names a platform (case ignored), otherwise DESKTOP. The property is read on each call.
     *
     * @return the current platform
     */
    public static Platform getCurrent() {
        String value = System.getProperty(PLATFORM_PROPERTY);
        if (value == null || value.isBlank()) {
            return DESKTOP;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Unknown platform {0} in " + PLATFORM_PROPERTY + ", using DESKTOP", value);
            return DESKTOP;
        }
    }
}
