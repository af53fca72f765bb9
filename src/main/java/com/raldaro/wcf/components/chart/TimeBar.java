package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.DataTime;
import com.raldaro.wcf.components.chart.properties.EarliestDateHandler;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.components.chart.properties.TimeBarChart;
import com.raldaro.wcf.components.chart.properties.timebar.BarChartPreRenderUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCBarChartFormat;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The TimeBar class handles the setting of properties for the TimeBarComponent and is the Model portion of the MVC for the
 * TimeBarComponent. This class extends from the AbstractTimeChart and implements the TimeBarChart.
 *
 */
public class TimeBar extends AbstractTimeChart implements TimeBarChart {

    protected boolean stacking = false;
    protected boolean invertAxes = false;
    protected int gap;
    /**
     * Selected time range recorded by the last updateAutoSelection. isAutoSelectionChanged
     * compares against it.
     */
    private TimeRange lastAutoSelectedTimeRange;

    /**
     * Constructs this class and calls the super to initialize the associated component and context.
     *
     * @param viewComponent This component correlated to the chart.
     */
    public TimeBar(AbstractChartComponent viewComponent) {
        super(viewComponent);
    }

    /**
     * Constructs this class and calls the super to initialize the associated component and context and whether the chart is used in a portlet.
     *
     * @param usedInPortlet Whether the chart is used in a portlet.
     * @param viewComponent This component correlated to the chart.
     */
    public TimeBar(boolean usedInPortlet, AbstractChartComponent viewComponent) {
        super(viewComponent, usedInPortlet);
    }

    /**
     * Bar charts always allow zooming.
     */
    @Override
    protected boolean allowZooming() {
        return true;
    }

    @Override
    protected void setInitConfig(ComponentContext componentContext, ConfigDataObject config) {
        // A null configuration leaves the chart as it is.
        if (config == null) {
            return;
        }

        // Applies the configuration's bar chart properties to this chart.
        final BarChartPreRenderUpdate tbUpdater = new BarChartPreRenderUpdate();
        tbUpdater.update(componentContext, this, this,
                config.getType(), config.getContainmentProperty(),
                config, null);

    }

    @Override
    public TimeRange getSelectedTimeRange(ComponentContext componentContext) {
        AbstractChartComponent vc = getViewComponent();
        if (vc == null) {
            return null;
        }
        TimeRange selectedTimeRange = null;
        if (vc.isActionDefined("selection")) {
            String trKey = ContextUtils.getKeyForGeneratedContext(vc.getView(), "selection", "selectedTimeRange");
            if (trKey != null) {
                selectedTimeRange = (TimeRange) componentContext.getContext().get(trKey);
            }
        } else if (isSelection()) {
            ConfigDataObject config = vc.getConfiguration();
            if (config != null && config.getType().hasProperty("selectedTimeRange")) {
                selectedTimeRange = (TimeRange) config.get("selectedTimeRange");
            }
        }
        return selectedTimeRange;
    }

    @Override
    protected void updateAutoSelection() {
        super.updateAutoSelection();
        // Recorded after the base update, so the next isAutoSelectionChanged compares against this
        // value.
        lastAutoSelectedTimeRange = getAutoSelectedTimeRange();
    }

    /**
     * Null when there is no configuration or its type has no selectedTimeRange property.
     */
    private TimeRange getAutoSelectedTimeRange() {
        ConfigDataObject config = viewComponent.getConfiguration();
        TimeRange autoSelectionValue = null;
        if (config != null && config.getType().hasProperty("selectedTimeRange")) {
            autoSelectionValue = (TimeRange) config.get("selectedTimeRange");
        }
        return autoSelectionValue;
    }

    @Override
    protected boolean isAutoSelectionChanged() {
        // Beyond the base checks, a changed configured time range also counts as a change.
        if (super.isAutoSelectionChanged()) {
            return true;
        }

        // now check to see if the selected metric time range window differs
        TimeRange thisAutoSelectedTimeRange = getAutoSelectedTimeRange();

        if (thisAutoSelectedTimeRange == null && lastAutoSelectedTimeRange == null) {
            // nothing selected now and before
            return false;
        }

        // equals(null) is false by contract, so a range that appears after none counts as a
        // change. So does a range that disappears.
        if (thisAutoSelectedTimeRange != null && thisAutoSelectedTimeRange.equals(lastAutoSelectedTimeRange)) {
            return false;
        }

        return true;
    }

    /**
     * Calculates the earliest date by finding the earliest data from the combined metric data, the metric data or the simple metric data.
     *
     * @param componentContext The component context
     * @param config           The configuration for the metric(s)
     * @return Date The earliest Date
     */
    @Override
    public Date calcEarliestDate(@NotNull ComponentContext componentContext, ConfigDataObject config) {
        // Cleared first, so every early null return also leaves the field null rather than holding
        // the previous result.
        earliestDate = null;
        // Data sources are tried in order: combinedMetricData, metricData, simpleMetricData. The
        // first non-null one wins. config itself must not be null.
        ConfigDataObject configData = config.getDataObject("combinedMetricData");
        if (configData == null) {
            configData = config.getDataObject("metricData");
        }
        if (configData == null) {
            configData = config.getDataObject("simpleMetricData");
        }
        if (configData == null) {
            return null;
        }

        PropertyUpdate handler = BaseUpdateHandler.getUpdateHandler(configData.getType());
        if (handler == null) {
            return null;
        }
        // A handler that is not an EarliestDateHandler yields null.
        if (handler instanceof EarliestDateHandler) {
            earliestDate = ((EarliestDateHandler) handler).getEarliestDate(componentContext, this, configData);
        }
        return earliestDate;
    }

    /**
     * Gets whether stacked bars should be enabled, or not.
     *
     * @return bool
     */
    @Override
    public boolean isStacking() {
        return stacking;
    }

    /**
     * Sets whether stacked bars should be enabled, or not.
     *
     * @param stacking Whether stacked bars should be enabled, or not.
     */
    @Override
    public void setStacking(boolean stacking) {
        this.stacking = stacking;
    }

    /**
     * Determines if the X Axis and Y Axis should be swapped.
     *
     * @return bool whether axis(es) should be inverted
     */
    @Override
    public boolean getInvertAxes() {
        return invertAxes;
    }

    /**
     * Sets if the X Axis and Y Axis will be flipped for the chart.
     *
     * @param invertAxes Whether the axes(es) will be switched
     */
    @Override
    public void setInvertAxes(boolean invertAxes) {
        this.invertAxes = invertAxes;
    }

    /**
     * Gets the distance of the separation for each stack.
     *
     * @return The distance of the separation for each stack
     */
    public int getGap() {
        return gap;
    }

    /**
     * Sets the distance of the separation for each stack.
     *
     * @param gap Sets the distance of the separation for each stack.
     */
    @Override
    public void setGap(int gap) {
        this.gap = gap;
    }

    /**
     * Sets the data time of the chart.
     *
     * @param dataTime The data time of the chart.
     */
    @Override
    public void setDataTime(DataTime dataTime) {
        this.dataTime = dataTime;
    }

    @Override
    public int getMaxPoints() {
        // Caps points at three quarters of the width. For example, width 400 gives floor(300.0) =
        // 300 points.
        return (int) Math.floor(0.75 * getWidth());
    }

    @Override
    protected void setPropertiesPostConfig(@NotNull ComponentContext componentContext) {
        super.setPropertiesPostConfig(componentContext);

        List<ChartDataView> dataViews = getDataView();

        for (ChartDataView cdv : dataViews) {
            if (cdv.getChartType() == ChartDataView.BAR || cdv.getChartType() == ChartDataView.STACKING_BAR) {
                final JCBarChartFormat format = (JCBarChartFormat) cdv.getChartFormat();
                // The gap is taken off a cluster width of 100. For example, gap 20 gives a cluster
                // width of 80.
                format.setClusterWidth(100 - getGap());
            }
        }

        // use custom manager to get legend values right
        final ReversingLegendManager legendManager = new ReversingLegendManager(this);
        // The same manager instance serves as both legend populator and legend renderer.
        getLegend().setLegendPopulator(legendManager);
        getLegend().setLegendRenderer(legendManager);
    }
}
