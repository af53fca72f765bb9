/*
 * Declares what the property updates of a chart's configuration call on the chart they update.
 * This covers the drawing parts (chart area, label manager, data views), the per-rendering meta
 * data and the palette updater. It also covers display flags for axes, grids, symbols and the
 * customizer, the time bounds and zoom state, and the registers of thresholds, envelopes, markers
 * and intentionally blank data. Updates receive the chart as a plain target, so any class
 * implementing this interface can take the same configuration handlers.
 */
package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.components.chart.util.NullFriendlyStack;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCAxis;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCEnvelope;
import com.raldaro.wcf.jclass.chart.JCMarker;
import com.raldaro.wcf.jclass.chart.JCThreshold;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartLabelManager;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;
import java.util.List;

/**
 * What the property updates of a chart's configuration set and read on the chart they update.
 * The chart components (AbstractBaseChart and its subclasses) implement it; the drawing members
 * come from the renderer's chart.
 */
public interface BaseChart {
    JCChartArea getChartArea();

    JCChartLabelManager getChartLabelManager();

    /**
     * Returns one data view; the overload without an argument returns them all as a list. Callers
     * such as TimePlot check that the list is non-empty before asking for index 0.
     */
    ChartDataView getDataView(int index);

    List<ChartDataView> getDataView();

    ChartDataView addDataView(int index);

    Font getFont();

    Color getForeground();

    int getWidth();

    Color getRealBackgroundColor();

    String getNamespace();

    /**
     * ChartMetaData.reset clears this before each rendering, so what updates store here lasts for
     * one rendering only.
     */
    ChartMetaData getMetaData();

    /**
     * One helper per chart lets successive series take palette entries that no configured style or
     * earlier series has taken.
     */
    PaletteUpdateHelper getPaletteUpdater();

    /**
     * The thickness used when LineThickness is automatic; TimePlot returns its cached pixel value
     * here once one is known.
     */
    int getAutomaticLineThickness();

    String getChartType();

    void setChartType(String chartType);

    String getEffectiveChartType();

    boolean isShowSymbol();

    void setAxisGridColor(Color axisGridColor);

    void setHideXAxisAnnotations(boolean hideXAxisAnnotations);

    void setHideYAxisAnnotations(boolean hideYAxisAnnotations);

    void setHonorBounds(boolean honorBounds);

    void setPlotAreaBGGradient(boolean isGradient);

    void setRequireTimeRangeGranularity(boolean require);

    void setShowChartTypesInCustomizer(boolean show);

    void setShowCustomizer(boolean show);

    void setShowXGrid(boolean isShowXGrid);

    void setShowYGrid(boolean isShowYGrid);

    /** Adds the data of the series the chart shows beside its configured metrics. */
    void generateExtraSeriesData(List<SeriesData> seriesDataList);

    /** Styles the extra series added to targetDV from seriesIndex on. */
    void setExtraSeriesStyle(ComponentContext componentContext, ChartDataView targetDV, List<DataObject> metrics,
                             List<String> metricProperties, List<SeriesData> seriesDataList, int seriesIndex,
                             SpecificTimeRange specTimeRange);

    boolean isZoomed();

    void initLegendDefaults();

    void setShowSymbol(boolean showSymbol);

    boolean isHideXAxisAnnotations();

    boolean isHideYAxisAnnotations();

    boolean isShowPctYAxis();

    void setShowPctYAxis(boolean showPctYAxis);

    boolean isShowNoDataAreas();

    void setShowNoDataAreas(boolean showNoDataAreas);

    JCAxis getPctYAxis();

    void setPctYAxis(JCAxis pctYAxis);

    /**
     * onXAxis chooses the axis the band runs along, and bottomColor and topColor give the two ends
     * of the gradient.
     */
    void addGradientThreshold(boolean onXAxis, Double startVal, Double endVal, Color bottomColor, Color topColor,
                              boolean flipDefaultColors);

    void addSolidThreshold(boolean onXAxis, Double startVal, Double endVal, Color color);

    boolean getHonorBounds();

    BoundsMethod getBoundsOverride();

    boolean doesTimeRangeUseEarliest();

    Date getEarliestDate();

    SpecificTimeRange getOriginalSpecificTimeRange();

    boolean isArrayData();

    boolean isAdjustTimeAxis();

    boolean isIgnoreZeroSamples();

    void setNullRenderer(DataRenderer nullRenderer);

    void setPartialNullRenderer(DataRenderer partialNullRenderer);

    void setErrorRenderer(DataRenderer errorRenderer);

    Palette getPalette();

    void setSomeNullData(boolean someNullData);

    void setShowCustomizerDataProperties(boolean showCustomizerDataProperties);

    void setExternalLegend(boolean externalLegend);

    /**
     * One stack per y axis; each entry pairs two doubles with a data object.
     */
    List<NullFriendlyStack<Pair<Pair<Double, Double>, DataObject>>> getYAxesZoomDimensions();

    void setTimeMin(Date min);

    Date getTimeMin();

    void setTimeMax(Date max);

    Date getTimeMax();

    void updateChartStyle(ComponentContext context);

    /** The metrics the user hid are shown again. */
    void clearHiddenMetrics();

    /**
     * Hidden metrics stay hidden until clearHiddenMetrics is called.
     */
    void hideMetrics(List<DataObject> metrics);

    /**
     * Envelopes, thresholds and intentionally blank data each come as an unset call and add calls,
     * so an update that replaces them calls unset first.
     */
    void unsetEnvelopes();

    void addEnvelopes(List<JCEnvelope> envelopesToAdd);

    /**
     * Ties an envelope to the data index it belongs to; markers are tied to theirs by
     * addMarkerRelations.
     */
    void addEnvelopeRelation(JCEnvelope envelope, JCDataIndex relatedDI);

    void addMarkerRelations(List<JCMarker> markers, JCDataIndex relatedDI);

    void unsetThresholds();

    void addThresholds(List<JCThreshold> newThresholds);

    /**
     * Ties a threshold to the data index it is drawn relative to.
     */
    void addThresholdDVRelative(JCThreshold thr, JCDataIndex relatedDI);

    void unsetIntentionallyBlankData();

    void addIntentionallyBlankData(JCDataIndex di);

    Color getNoDataColor();

    boolean isShowXGrid();

    boolean isShowYGrid();

    void setUsingAutoDrilldown(boolean auto);

    void setSelection(boolean selection);

    DataObject getSelectedMetric(ComponentContext componentContext);

    boolean isFirstYAxisOnLeft();

    void turnOnAxisGrid(JCAxis axis);
}
