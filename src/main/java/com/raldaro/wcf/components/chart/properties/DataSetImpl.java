package com.raldaro.wcf.components.chart.properties;

import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.model.BasicDataSet;
import com.raldaro.wcf.jclass.chart.model.DataIterator;
import com.raldaro.wcf.jclass.chart.model.DataOrder;
import com.raldaro.wcf.jclass.chart.model.DataPoint;
import com.raldaro.wcf.jclass.chart.model.DataPointException;
import com.raldaro.wcf.jclass.chart.model.MarkerIterator;
import com.raldaro.wcf.jclass.chart.model.SeriesDataSet;
import com.raldaro.wcf.jclass.chart.model.ThresholdIterator;
import com.raldaro.wcf.jclass.util.ImageMapInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*#-----------------------------------------------------------------------------
# DataSetImpl is a simple input data set that stores 2D data in a
# List and provides a DataIterator interface to a client chart object
#---------------------------------------------------------------------------*/

public class DataSetImpl implements BasicDataSet, SeriesDataSet, DataIterator {

    //#-----------------------------------------------------------------------------
    //# Instance Data
    //#---------------------------------------------------------------------------*/
    protected String name;
    protected int chartType;
    protected Class<?> xDataType;
    protected Class<?> yDataType;
    protected String xAxisName;
    protected String yAxisName;
    /**
     * Points are returned in insertion order, but getDataOrder reports ASCENDING. Callers must
     * therefore add points already in ascending order.
     */
    protected List<DataPoint> dataPoints; // list of DataPoint objects
    /**
     * A single cursor shared by every caller of getDataIterator, which returns this object.
     * Nothing here resets it, so the points can be iterated only once per instance.
     */
    protected int dataPointIndex;
    protected Map<Integer, String> seriesLabelMap;

    /**
     * Constructor
     */
    public DataSetImpl() {
        this(ChartDataView.PLOT);
    }

    /**
     * Constructor
     * @param ctype chart type
     */
    public DataSetImpl(int ctype) {
        this.chartType = ctype;
        dataPoints = new ArrayList<>();
        dataPointIndex = 0;
        xDataType = Number.class;//Use number, as serial dates are treated as doubles.
        yDataType = Number.class;
        xAxisName = null;
        yAxisName = null;
        seriesLabelMap = new HashMap<>();
    }

    //#-----------------------------------------------------------------------------
    //# BasicDataSet Interface Methods
    //#---------------------------------------------------------------------------*/

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return(name);
    }

    public void setChartType(int type) {
        chartType = type;
    }

    public int getChartType() {
        return(chartType);
    }

    /**
     * Adds a data point to the this Data Holder.
     *
     * @param dp DataPoint
     */
    public void addDataPoint(DataPoint dp) {
        // Points added after iteration has begun are still returned by later calls to
        // getNextDataPoint.
        dataPoints.add(dp);
    }

    /**
     * Returns an iterator for this data holder.
     *
     * @return DataIterator
     */
    public DataIterator getDataIterator() {
        return(this);
    }

    /**
     * Returns the hole value of this object. This is the Y value where
     * a bar chart object will break from normal plotting to create a hole.
     * If a hole-value is not desired for the data set set this to
     * Double.MAX_VALUE. Note: For area charts this is should be set to the Y
     * axis origin. This value is only ask for charts that have calculate layout == true
     *
     * @return hole value or null to ignore this feature
     */
    public Number getHoleValue() {
        // Double.MAX_VALUE means no hole value for this data set.
        return(Double.MAX_VALUE);
    }

    /**
     * This data holder needs to layout data points in sorted order.
     *
     * @return sort order in which DataPoints are returned.
     */
    public DataOrder getDataOrder() {
        return(DataOrder.ASCENDING);
    }

    /**
     * Gets image map info object for the client data set's legend
     *
     * @return ImageMapInfo
     */
    public ImageMapInfo getLegendImageMap() {
        return(null);
    }

    /**
     * Set the Data Type that this data holder stores on the given axis
     *
     * @param c Class for this axis.
     */
    public void setXDataType(Class<?> c) {
        xDataType = c;
    }

    /**
     * Returns the Data Type of this data holder on the given axis.
     *
     * @return class that represents the component's data type
     */
    public Class<?> getXDataType() {
        return(xDataType);
    }

    /**
     * Set the Data Type that this data holder stores on the given axis
     *
     * @param c Class for this axis
     */
    public void setYDataType(Class<?> c) {
        yDataType = c;
    }

    /**
     * Returns the Data Type of this data holder on the given axis.
     *
     * @return class that represents the component's data type
     */
    public Class<?> getYDataType() {
        return(yDataType);
    }

    /**
     * Set the Axis Name that this data holder stores on the given axis
     *
     * @param s Name for this axis.
     */
    public void setXAxisName(String s) {
        xAxisName = s;
    }

    /**
     * Returns the Axis Name of this data holder on the given axis.
     *
     * @return name of the axis
     */
    public String getXAxisName() {
        return(xAxisName);
    }

    /**
     * Set the Axis Name that this data holder stores on the given axis
     *
     * @param s Name for this axis
     */
    public void setYAxisName(String s) {
        yAxisName = s;
    }

    /**
     * Returns the Axis Name of this data holder on the given axis.
     *
     * @return name of the axis
     */
    public String getYAxisName() {
        return(yAxisName);
    }

    /**
     * Returns the MarkerIterator, or null, depending on whether the data set has X markers
     *
     * @return MarkerIterator or null if the data set has no X markers.
     */
    public MarkerIterator getXMarkerIterator() {
        return(null);
    }

    /**
     * Returns the MarkerIterator, or null, depending on whether the data set has Y markers
     *
     * @return MarkerIterator or null if the data set has no Y markers.
     */
    public MarkerIterator getYMarkerIterator() {
        return(null);
    }

    /**
     * Returns the ThresholdIterator, or null, depending on whether the data set has X thresholds
     *
     * @return ThresholdIterator or null if the data set has no X thresholds.
     */
    public ThresholdIterator getXThresholdIterator() {
        return(null);
    }

    /**
     * Returns the ThresholdIterator, or null, depending on whether the data set has Y thresholds
     *
     * @return ThresholdIterator or null if the data set has no Y thresholds.
     */
    public ThresholdIterator getYThresholdIterator() {
        return(null);
    }

    //#-----------------------------------------------------------------------------
    //# DataIterator Interface Methods
    //#---------------------------------------------------------------------------*/

    /**
     * Tests if the iterator has more points
     *
     * @return true/false
     */
    public boolean hasMoreDataPoints() {
        return(dataPointIndex < dataPoints.size());
    }

    /**
     * Returns the next point in the iteration
     *
     * @return DataPoint
     * @throws com.raldaro.wcf.jclass.chart.model.DataPointException if bad data point
     */
    public DataPoint getNextDataPoint() throws DataPointException {
        // Returns null once the points are exhausted, without throwing.
        DataPoint dp = null;
        if(dataPointIndex < dataPoints.size()) {
            dp = dataPoints.get(dataPointIndex);
            dataPointIndex++;
        }
        return(dp);
    }

    //#-----------------------------------------------------------------------------
    //# SeriesDataSet Interface Methods
    //#---------------------------------------------------------------------------*/

    // Series labels are kept per key so that each series shows its own name.
    public void setSeriesLabel(Integer metricId, String name){
        // A repeated metricId replaces the earlier label.
        seriesLabelMap.put(metricId, name);
    }

    public String getSeriesLabel(Object key) {
        // The lookup uses Integer.equals. A key of another type with the same number, such as a
        // Long, finds no label and returns null.
        return(seriesLabelMap.get(key));
    }

    public String getTrackLabel(Object key) {
        return(null);
    }

    public ImageMapInfo getSeriesImageMap(Object key) {
        return(null);
    }

    public ImageMapInfo getLegendImageMap(Object key) {
        return(null);
    }

    /**
     * Returns the ThresholdIterator, or null, depending on whether the data have thresholds
     *
     * @return ThresholdIterator or null if the data has no thresholds.
     */
    public ThresholdIterator getDataThresholds(Object key) { // per-series Threshold info
        return(null);
    }
}
