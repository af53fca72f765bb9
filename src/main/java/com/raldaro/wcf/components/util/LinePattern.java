/*
 * Line styles, each pairing a VML pattern name with a dash array of alternating dash and gap
 * lengths. A null dash array means a solid line, and none has no VML pattern.
 */
package com.raldaro.wcf.components.util;

public enum LinePattern {
    solid("", null),
    longDash("", new float[] {20f, 10f}),
    shortDash("", new float[] {10f, 10f}),
    dashDot("", new float[] {10f, 10f, 2f, 10f}),
    none(null, null);

    private String vmlPattern;
    private float[] dashArray;

    /**
     * An empty pattern string stands for the constant's own name, so longDash gets "longDash".
     * Null stays null.
     */
    LinePattern(String vmlPattern, float[] dashArray) {
        if (vmlPattern == null) {
            this.vmlPattern = null;
        } else {
            if (vmlPattern.length() == 0) {
                this.vmlPattern = this.toString();
            } else {
                this.vmlPattern = vmlPattern;
            }
        }
        this.dashArray = dashArray;
    }

    public String getVmlPattern() {
        return vmlPattern;
    }

    public float[] getDashArray() {
        return dashArray;
    }
}
