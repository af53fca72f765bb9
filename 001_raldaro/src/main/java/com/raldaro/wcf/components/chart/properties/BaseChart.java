package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.components.chart.metadata.ChartMetaData;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartLabelManager;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

/**
 * What the property updates of a chart's configuration set and read on the chart they update.
 * The chart components (AbstractBaseChart and its subclasses) implement it; the drawing members
 * come from the renderer's chart.
 */
public interface BaseChart {
    JCChartArea getChartArea();

    JCChartLabelManager getChartLabelManager();

    ChartDataView getDataView(int index);

    List<ChartDataView> getDataView();

    ChartDataView addDataView(int index);

    Font getFont();

    Color getForeground();

    int getWidth();

    Color getRealBackgroundColor();

    String getNamespace();

    ChartMetaData getMetaData();

    PaletteUpdateHelper getPaletteUpdater();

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
}
