// Stand-in for com.gluonhq.attach.util.Platform: reports DESKTOP here, unless the system
// property com.gluonhq.attach.util.platform names ANDROID or IOS.
package com.gluonhq.attach.util;

import java.util.Locale;

/**
 * The platform the application runs on.
 */
public enum Platform {

    ANDROID, IOS, DESKTOP;

    /** System property that makes {@link #getCurrent()} report ANDROID or IOS. */
    public static final String PLATFORM_PROPERTY = "com.gluonhq.attach.util.platform";

    /**
     * Returns the current platform: the one the system property {@value #PLATFORM_PROPERTY} names
     * (case ignored), otherwise DESKTOP. The property is read on each call.
     *
     * @return the current platform
     */
    public static Platform getCurrent() {
        String value = System.getProperty(PLATFORM_PROPERTY);
        return value == null ? DESKTOP : valueOf(value.toUpperCase(Locale.ROOT));
    }
}
