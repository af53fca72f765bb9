// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a band of an axis, between a start and an end value or curve, filled in a style.
package com.raldaro.wcf.jclass.chart;

import com.raldaro.wcf.jclass.util.ImageMapInfo;
import com.raldaro.wcf.jclass.util.style.JCFillStyle;
import com.raldaro.wcf.jclass.util.style.JCLineStyle;
import java.awt.geom.Point2D;

public class JCThreshold {
    private final String label;
    private final double startValue;
    private final double endValue;
    private final Point2D.Double[] startValues;
    private final Point2D.Double[] endValues;
    private final int limitType;
    private final boolean associatedWithYAxis;
    private final JCFillStyle fillStyle;
    private final JCLineStyle startLineStyle;
    private final JCLineStyle endLineStyle;
    private final boolean visibleInLegend;
    private ImageMapInfo legendImageMapInfo;

    public JCThreshold(String label, double startValue, double endValue, boolean associatedWithYAxis,
            JCFillStyle fillStyle, JCLineStyle startLineStyle, JCLineStyle endLineStyle, boolean visibleInLegend) {
        this(label, startValue, endValue, null, null, 0, associatedWithYAxis, fillStyle, startLineStyle, endLineStyle, visibleInLegend);
    }

    public JCThreshold(String label, Point2D.Double[] startValues, Point2D.Double[] endValues, int limitType,
            boolean associatedWithYAxis, JCFillStyle fillStyle, JCLineStyle startLineStyle, JCLineStyle endLineStyle,
            boolean visibleInLegend) {
        this(label, -Double.MAX_VALUE, Double.MAX_VALUE, startValues, endValues, limitType, associatedWithYAxis,
                fillStyle, startLineStyle, endLineStyle, visibleInLegend);
    }

    private JCThreshold(String label, double startValue, double endValue, Point2D.Double[] startValues,
            Point2D.Double[] endValues, int limitType, boolean associatedWithYAxis, JCFillStyle fillStyle,
            JCLineStyle startLineStyle, JCLineStyle endLineStyle, boolean visibleInLegend) {
        this.label = label;
        this.startValue = startValue;
        this.endValue = endValue;
        this.startValues = startValues;
        this.endValues = endValues;
        this.limitType = limitType;
        this.associatedWithYAxis = associatedWithYAxis;
        this.fillStyle = fillStyle;
        this.startLineStyle = startLineStyle;
        this.endLineStyle = endLineStyle;
        this.visibleInLegend = visibleInLegend;
    }

    public String getLabel() { return label; }
    public double getStartValue() { return startValue; }
    public double getEndValue() { return endValue; }
    public Point2D.Double[] getStartValues() { return startValues; }
    public Point2D.Double[] getEndValues() { return endValues; }
    public int getLimitType() { return limitType; }
    public boolean isAssociatedWithYAxis() { return associatedWithYAxis; }
    public JCFillStyle getFillStyle() { return fillStyle; }
    public JCLineStyle getStartLineStyle() { return startLineStyle; }
    public JCLineStyle getEndLineStyle() { return endLineStyle; }
    public boolean isVisibleInLegend() { return visibleInLegend; }
    public ImageMapInfo getLegendImageMapInfo() { return legendImageMapInfo; }
    public void setLegendImageMapInfo(ImageMapInfo info) { legendImageMapInfo = info; }
}
