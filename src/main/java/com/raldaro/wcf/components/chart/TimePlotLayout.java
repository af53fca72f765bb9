package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.jclass.util.legend.LegendComponentLayout;

import java.awt.Dimension;

/**
 * The layout of a time plot drawn small (a sparkline, a pulse gauge's history): the chart's
 * regions as usual, with the space around them set by the padding instead of taken from the
 * chart's size.
 */
public class TimePlotLayout extends LegendComponentLayout {
    /** The space left and right, or -1 for the usual space. */
    private int horizontalPadding = -1;
    /** The space above and below, or -1 for the usual space. */
    private int verticalPadding = -1;

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    public void setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
    }

    @Override
    protected int calcOuterSpacingWidth(Dimension drawingAreaSize) {
        return horizontalPadding >= 0 ? horizontalPadding : super.calcOuterSpacingWidth(drawingAreaSize);
    }

    @Override
    protected int calcOuterSpacingHeight(Dimension drawingAreaSize) {
        return verticalPadding >= 0 ? verticalPadding : super.calcOuterSpacingHeight(drawingAreaSize);
    }
}
