package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.components.util.LinePattern;

import java.awt.Color;

/**
 * Looks up how the edges of a topology are drawn. A state group holds the configured colour, line
 * pattern, thickness and arrowhead of a group of edges; a null value leaves the theme's default.
 */
public abstract class BaseEdgesLookup {

    /** The thickness names of edges; each names the theme style suffix it is drawn with. */
    public enum Thickness {
        automatic, thin, medium, thick;

        public String getThemeStyleSuffix() {
            return name();
        }
    }

    public static class BaseStateGroup {
        public Color color;
        public LinePattern pattern;
        public Thickness thickness;
        protected Enums.ArrowheadStyle arrowheadStyle = Enums.ArrowheadStyle.solidTriangle;

        public Enums.ArrowheadStyle getArrowheadStyle() {
            return arrowheadStyle;
        }
    }
}
