// Stand-in for com.gluonhq.charm.down.Platform: tells the controls they run on a desktop.
package com.gluonhq.charm.down;

/**
 * Tells which kind of platform the application runs on.
 */
public final class Platform {

    private Platform() {
    }

    /**
     * Returns true on desktop. This stand-in has only desktop services, so it always is one.
     *
     * @return true
     */
    public static boolean isDesktop() {
        return true;
    }
}
