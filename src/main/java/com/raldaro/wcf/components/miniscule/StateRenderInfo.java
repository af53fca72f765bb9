package com.raldaro.wcf.components.miniscule;

import java.awt.Color;

/**
 * Encapsulates rendering info for a state-based minuscule. This represents the
 * rendering for the icon or color in a particular state.
 */
class StateRenderInfo
{
    private final Color color;
    /**
     * Immutable. The color is the state's color or the unconfigured fallback, and drawIcon is true
     * only when the icon fits.
     */
    private final boolean drawIcon;

    public StateRenderInfo(Color color, boolean drawIcon)
    {
        this.color = color;
        this.drawIcon = drawIcon;
    }

    public Color getColor()
    {
        return this.color;
    }

    public boolean isDrawIcon()
    {
        return drawIcon;
    }
}
