package com.raldaro.wcf.components.chart.metadata;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCMarker;

import java.util.List;

/**
 * What one series of a chart shows: the data object (metric) behind it, its parent, the values
 * before unit conversion, its renderer and markers. The chart's updates fill it while building the
 * data views; picks and tooltips read it back.
 */
public class DataIndexMetaData {
    public ChartDataView dv;
    public ChartDataViewSeries series;
    public int seriesIndex = -1;
    public String seriesLabel;
    public DataObject dataObject;
    public DataObject dataParent;
    /** The property of dataParent that holds dataObject. */
    public Property dataContainment;
    public Object dataId;
    public Object dataValue;
    public Object countObject;
    public DataRenderer renderer;
    public List<JCMarker> markers;
    public Double[] unconvertedDataValues;
    public Double[] unconvertedMarkerValues;
    public DataObject unconvertedUnit;
    /** true when this series stands for another one, which picks follow. */
    public boolean proxy;
}
