package com.raldaro.wcf.components.topology;

/**
 * The enumerations of topology configurations (zoom levels of windows, zoom and dwell styles,
 * arrowheads of edges). The nested enums are static.
 */
public interface Enums {
    /** The zoom level a window is shown at, from the smallest to the largest. */
    public static enum ZoomLevel {
        miniscule, minimized, normal, maximized
    }

    /** proportional folds the minimized window into the normal one; fixed keeps each level. */
    public static enum ZoomStyle {
        fixed, proportional
    }

    /** The window a node grows to while the pointer dwells on it. */
    public static enum DwellStyle {
        none, normal, maximized
    }

    /** How the target end of an edge is drawn. */
    public static enum ArrowheadStyle {
        none, solidTriangle
    }
}
