package com.gluonhq.charm.glisten.application;

/**
 * Whether a view switched to is kept in the view history (USE) or left out of it (SKIP).
 */
public enum ViewStackPolicy {
    USE,
    SKIP
}
