package com.raldaro.wcf.core.module;

/**
 * Exposed options for HTML overflow control and related model convenience values.
 *
 */
public enum Scrollbars {
    /**
     * The names are lowercase, and renaming one changes its name() for anything that parses it.
     */
    hidden, always, auto, vertical, horizontal
}
