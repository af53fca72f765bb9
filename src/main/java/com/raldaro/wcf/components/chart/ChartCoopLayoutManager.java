package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.PlotArea;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lines up the plot areas of the charts laid out together: each chart that is not exempt (not
 * rendered, or zoomed) gets the widest left and right margins any of them needs for its axes,
 * so that their time axes stand one above another. An exempt chart gets its own margins back.
 */
public class ChartCoopLayoutManager extends CoopLayoutManager {

    @Override
    public void checkComponentExempt(@NotNull CoopLayoutComponent component) {
        if (component.isExempt()) {
            PlotArea plotArea = getPlotArea(component);
            if (plotArea != null) {
                plotArea.setLeftIsDefault(true);
                plotArea.setRightIsDefault(true);
            }
        }
    }

    @Override
    public boolean layoutCoopComponent(@NotNull CoopLayoutComponent component) {
        if (component.isExempt() || getPlotArea(component) == null) {
            return false;
        }
        int left = 0;
        int right = 0;
        List<PlotArea> plotAreas = new ArrayList<PlotArea>();
        for (CoopLayoutComponent member : getLayoutComponents()) {
            JCChartArea chartArea = getChartArea(member);
            if (member.isExempt() || chartArea == null) {
                continue;
            }
            PlotArea plotArea = chartArea.getPlotArea();
            // the margins the chart needs on its own
            plotArea.setLeftIsDefault(true);
            plotArea.setRightIsDefault(true);
            chartArea.recalc();
            left = Math.max(left, plotArea.getLeft());
            right = Math.max(right, plotArea.getRight());
            plotAreas.add(plotArea);
        }
        for (PlotArea plotArea : plotAreas) {
            plotArea.setLeft(left);
            plotArea.setRight(right);
        }
        return true;
    }

    private static JCChartArea getChartArea(CoopLayoutComponent component) {
        if (!(component instanceof AbstractChartComponent)) {
            return null;
        }
        AbstractBaseChart chart = ((AbstractChartComponent) component).getChart();
        return chart == null ? null : chart.getChartArea();
    }

    private static PlotArea getPlotArea(CoopLayoutComponent component) {
        JCChartArea chartArea = getChartArea(component);
        return chartArea == null ? null : chartArea.getPlotArea();
    }
}
