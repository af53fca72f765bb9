package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.BaseChart;
import com.raldaro.wcf.jclass.chart.JCAxisTitle;

/**
 * Interface for a bar or pie chart that contains common methods.
 */
public interface BarOrPieChart extends BaseChart {

    /**
     * Gets whether or not the chart is horizontal.
     * 
     * @return  Whether or not the chart is horizontal.
     */
    boolean getInvertAxes();

    /**
     * Sets whether or not the chart is horizontal.
     * 
     * @param invertAxes Whether or not the chart is horizontal.
     */
    void setInvertAxes(boolean invertAxes);

    /**
     * Gets whether or not the chart should just display
     * percentages.
     * 
     * @return  Whether or not the chart should just display
     *          percentages.
     */
    boolean isPercentage();

    /**
     * Sets whether or not the chart should just display
     * percentages.
     * 
     * @param percentage    Whether or not the chart should just display
     *                      percentages.
     */
    void setPercentage(boolean percentage);

    /**
     * Gets the title for the y axis.
     * 
     * @return  The title for the y axis.
     */
    JCAxisTitle getYAxisTitle();
    
    /**
     * Sets the title for the y axis.
     * 
     * @param yAxisTitle    The title for the y axis.
     */
    void setYAxisTitle(JCAxisTitle yAxisTitle);

    /**
     * Gets the way that chart labels are associated to the data.  This is set to one of the following: <br>
     * 1 (minor index)<br>
     * 2 (between major index)<br>
     * 3 (major index)<br>
     * 
     * @return  The way that chart labels are positioned.
     */
    int getChartLabelDataIndexMode();
    
    /**
     * Sets the way that chart labels are associated to the data.  This is set to one of the following: <br>
     * 1 (minor index)<br>
     * 2 (between major index)<br>
     * 3 (major index)<br>
     * 
     * @param chartLabelDataIndexMode    The way that chart labels are positioned.
     */
    void setChartLabelDataIndexMode(int chartLabelDataIndexMode);

    /**
     * Gets whether or not the chart labels are visible.
     * 
     * @return  Whether or not the chart labels are visible.
     */
    boolean isChartLabelsVisible();
    
    /**
     * Sets whether or not the chart labels are visible.
     * 
     * @param chartLabelsVisible    Whether or not the chart labels are visible.
     */
    void setChartLabelsVisible(boolean chartLabelsVisible);

    /**
     * Gets the handler that updates the Y Axis of the chart.
     * 
     * @return  A handler to update the Y Axis of the chart.
     */
    YAxisUpdate getYAxisUpdater();
    
    /**
     * Sets the handler that updates the Y Axis of the chart.
     * 
     * @param yAxisUpdater    A handler to update the Y Axis of the chart
     */
    void setYAxisUpdater(YAxisUpdate yAxisUpdater);

}
