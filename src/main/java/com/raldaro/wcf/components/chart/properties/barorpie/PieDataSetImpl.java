/*
 * Pie dataset that keeps per-slice fill styles in a map and holds settings for the outline and the
 * combined other slice, all exposed through the PieDataSet and PieStyleDataSet methods. The other
 * slice's fill style is taken from the chart's pie format when the dataset is built.
 */
package com.raldaro.wcf.components.chart.properties.barorpie;

import com.raldaro.wcf.components.chart.properties.DataSetImpl;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.JCFillStyle;
import com.raldaro.wcf.jclass.chart.JCLineStyle;
import com.raldaro.wcf.jclass.chart.JCPieChartFormat;
import com.raldaro.wcf.jclass.chart.model.PieDataSet;
import com.raldaro.wcf.jclass.chart.model.PieStyleDataSet;
import com.raldaro.wcf.jclass.util.ImageMapInfo;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class PieDataSetImpl extends DataSetImpl implements PieDataSet,
                                                   PieStyleDataSet
{
    protected Map<Integer, JCFillStyle>                  fillStyleMap;
    /**
     * Each dataset gets its own black outline style, which getOutlineStyle returns.
     */
    protected JCLineStyle                	   outlineStyle = new JCLineStyle(1, Color.black, 1);
    
    protected JCFillStyle               otherSliceFillStyle = null;
    protected String                    otherSliceLabel     = null;
    /**
     * Stored as a Boolean but returned unboxed by getOtherSliceExploded, so it must not be set to
     * null.
     */
    protected Boolean                   otherSliceExploded  = false;
    
    /**
     * The constructor for the PieDataSetImpl
     * @param chart The chart with which this dataset is associated 
     */
    public PieDataSetImpl(final BarOrPieChart chart) {
        // PIE is also the chart type GeneralUpdate sets for "pie".
        super(ChartDataView.PIE);
        
        // With a null chart the constructor stops here, leaving fillStyleMap and
        // otherSliceFillStyle null, so setFillStyle and getFillStyle need a dataset built with a
        // chart.
        if (chart == null) {
            return;
        }

        fillStyleMap         = new HashMap<Integer, JCFillStyle>();
   
        final ChartDataView dataView = chart.getDataView(0);
        final JCPieChartFormat format = (JCPieChartFormat)(Object)dataView.getChartFormat(ChartDataView.PIE);

        // Read once, here, from the pie format of data view 0.
        otherSliceFillStyle = format.getOtherStyle().getFillStyle();
    }
    
    public void setFillStyle(final Integer o, final JCFillStyle style) {
        fillStyleMap.put(o, style);
    }

    /**
     * Keys are Integers, so a lookup matches only an equal Integer: getFillStyle(3) finds the
     * style set for 3, while a Long 3 returns null.
     */
    public JCFillStyle getFillStyle(final Object o) {
        return fillStyleMap.get(o);
    }
    
    public JCFillStyle getOtherSliceFillStyle() {
        return otherSliceFillStyle;
    }

    public JCLineStyle getOutlineStyle() {
        return outlineStyle;
    }
    
    public void setOtherSliceLabel(final String otherSliceLabel) {
        this.otherSliceLabel = otherSliceLabel;
    }

    public String getOtherSliceLabel() {
        return otherSliceLabel;
    }

    public void setOtherSliceExploded(final Boolean otherSliceExploded) {
        this.otherSliceExploded = otherSliceExploded;
    }
    
    /**
     * The argument is ignored; every call returns the same single flag.
     */
    public boolean    getOtherSliceExploded(final Object object) {
    	return otherSliceExploded;
    }

    public ImageMapInfo getOtherSliceImageMap(final Object object) {
    	return null;
    }
    
    public ImageMapInfo getOtherSliceLegendImageMap() {
    	return null;
    }
}
