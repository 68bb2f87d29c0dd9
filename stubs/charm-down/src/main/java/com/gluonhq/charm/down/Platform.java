// Stand-in for com.gluonhq.charm.down.Platform: desktop unless the system property
// com.gluonhq.charm.down.platform names ANDROID or IOS.
package com.gluonhq.charm.down;

/**
 * Tells which kind of platform the application runs on.
 */
public final class Platform {

    /** System property that makes the platform a mobile one (ANDROID or IOS, case ignored). */
    public static final String PLATFORM_PROPERTY = "com.gluonhq.charm.down.platform";

    private Platform() {
    }

    /**
     * Returns true on desktop, that is unless the system property {@value #PLATFORM_PROPERTY} is
     * ANDROID or IOS. The property is read on each call.
     *
     * @return true on desktop
     */
    public static boolean isDesktop() {
        String value = System.getProperty(PLATFORM_PROPERTY, "").trim();
        return !"ANDROID".equalsIgnoreCase(value) && !"IOS".equalsIgnoreCase(value);
    }
}
