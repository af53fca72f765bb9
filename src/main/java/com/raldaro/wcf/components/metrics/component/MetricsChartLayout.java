/*
 * Sizes the margins of the legend layout as fractions of the available size, with caps. Outer
 * spacing is a thirtieth of the size, capped at 10; the boundaries are a fortieth, capped at 5.
 */
package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.jclass.util.legend.LegendComponentLayout;

import java.awt.Dimension;

/**
 * Class used to calculate layout for metrics charts
 */
public class MetricsChartLayout extends LegendComponentLayout {
    @Override
    protected int calcOuterSpacingWidth(Dimension drawingAreaSize) {
        // Integer division: width 240 gives 8, width 600 gives 20 and is capped to 10, and widths
        // under 30 give 0.
        int border = drawingAreaSize.width / 30;
        if (border>10) {
            border=10;
        }
        return border;
    }

    @Override
    protected int calcOuterSpacingHeight(Dimension drawingAreaSize) {
        int border = drawingAreaSize.height / 30;
        if (border>10) {
            border=10;
        }
        return border;
    }

    protected int getBoundaryX(int width) {
        // Width 120 gives 3, and width 400 gives 10, which is capped to 5.
        int boundary = width / 40;
        if (boundary>5) {
            boundary=5;
        }

        return boundary;
    }


    protected int getBoundaryY(int height) {
        int boundary = height / 40;
        if (boundary>5) {
            boundary=5;
        }
        return boundary;
    }
}
