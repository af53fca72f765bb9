// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): makes the saver of a chart style, which writes each property that differs from a default style
// (colours as #RRGGBB, or #RRGGBBAA when not opaque).
package com.raldaro.wcf.jclass.chart.property;

import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.util.io.JCIOException;
import com.raldaro.wcf.jclass.util.property.PropertyPersistorModel;
import com.raldaro.wcf.jclass.util.property.PropertySaveModel;
import java.awt.Color;

public class PropertySaveFactory {
    private PropertySaveFactory() {
    }

    public static String getPackage() {
        return "com.raldaro.wcf.jclass.chart";
    }

    /** A saver for a chart style, or null for any other object. */
    public static PropertySaveModel makeSaver(Object object, Object defaultObject, String packageName, String subDirectory, int type) {
        if (!(object instanceof JCChartStyle)) {
            return null;
        }
        final JCChartStyle style = (JCChartStyle) object;
        final JCChartStyle base = defaultObject instanceof JCChartStyle ? (JCChartStyle) defaultObject : new JCChartStyle();
        return new PropertySaveModel() {
            public void saveProperties(PropertyPersistorModel out, String prefix, int indent) throws JCIOException {
                write(out, prefix + "fillColor", color(style.getFillColor()), color(base.getFillColor()));
                write(out, prefix + "fillPattern", String.valueOf(style.getFillPattern()), String.valueOf(base.getFillPattern()));
                write(out, prefix + "lineColor", color(style.getLineColor()), color(base.getLineColor()));
                write(out, prefix + "lineWidth", String.valueOf(style.getLineWidth()), String.valueOf(base.getLineWidth()));
                write(out, prefix + "linePattern", String.valueOf(style.getLinePattern()), String.valueOf(base.getLinePattern()));
                write(out, prefix + "symbolShape", String.valueOf(style.getSymbolShape()), String.valueOf(base.getSymbolShape()));
                write(out, prefix + "symbolColor", color(style.getSymbolColor()), color(base.getSymbolColor()));
                write(out, prefix + "symbolSize", String.valueOf(style.getSymbolSize()), String.valueOf(base.getSymbolSize()));
            }
        };
    }

    private static void write(PropertyPersistorModel out, String name, String value, String defaultValue) throws JCIOException {
        if (value != null && !value.equals(defaultValue)) {
            out.writeProperty(name, value);
        }
    }

    private static String color(Color c) {
        if (c == null) {
            return null;
        }
        String rgb = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
        return c.getAlpha() == 255 ? rgb : rgb + String.format("%02x", c.getAlpha());
    }
}
