package com.raldaro.wcf.components.orientationswitch;

/**
 * Defines all possible orientations for {@link OrientationSwitch}.
 */
enum Orientation {
    /**
     * Names are used verbatim as request values, configuration key prefixes and i18n keys.
     */
    portrait,
    landscape;
}
