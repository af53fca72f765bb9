/*
 * Turns saved style XML back into a JCChartStyle. loadStyle scans the text with one regular
 * expression and unescapes each name and value. It then dispatches on the part of the name after
 * the last dot to the matching setter. Colours go through toColor, and every other value is parsed
 * as a decimal integer. Text outside the matched property elements is ignored, so a string with no
 * matches yields the default style.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.jclass.chart.JCChartStyle;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;

/**
 * Reads back a chart style saved as XML properties (AbstractChartComponent.styleToXML, one
 * &lt;property name="styles.NAME" value="VALUE"/&gt; a line): the properties it holds are set on
 * a default style.
 */
public class ChartStyleXMLStringAccessor {
    /**
     * Both groups stop at the first double quote, so a quote inside a value must arrive escaped,
     * which unescapeXml then undoes. The attribute order and single spaces must be exactly as
     * written here or the element is skipped.
     */
    private static final Pattern PROPERTY = Pattern.compile("<property name=\"([^\"]*)\" value=\"([^\"]*)\"/>");

    /**
     * Only the static loadStyle is used, so no instances are made.
     */
    private ChartStyleXMLStringAccessor() {
    }

    /** The style the XML describes; a property that cannot be read is logged and left at its default. */
    public static JCChartStyle loadStyle(Log log, String xml) {
        JCChartStyle style = new JCChartStyle();
        Matcher m = PROPERTY.matcher(xml);
        while (m.find()) {
            String name = StringEscapeUtils.unescapeXml(m.group(1));
            String value = StringEscapeUtils.unescapeXml(m.group(2));
            // For "styles.fillColor" this keeps "fillColor"; a name without a dot is taken whole,
            // since lastIndexOf returns -1 and the substring starts at 0.
            String property = name.substring(name.lastIndexOf('.') + 1);
            try {
                if ("fillColor".equals(property)) {
                    style.setFillColor(toColor(value));
                } else if ("fillPattern".equals(property)) {
                    style.setFillPattern(Integer.parseInt(value));
                } else if ("lineColor".equals(property)) {
                    style.setLineColor(toColor(value));
                } else if ("lineWidth".equals(property)) {
                    style.setLineWidth(Integer.parseInt(value));
                } else if ("linePattern".equals(property)) {
                    style.setLinePattern(Integer.parseInt(value));
                } else if ("symbolShape".equals(property)) {
                    style.setSymbolShape(Integer.parseInt(value));
                } else if ("symbolColor".equals(property)) {
                    style.setSymbolColor(toColor(value));
                } else if ("symbolSize".equals(property)) {
                    style.setSymbolSize(Integer.parseInt(value));
                } else {
                    log.warn("Unknown chart style property: " + name);
                }
            } catch (NumberFormatException e) {
                // The hex parsing in toColor also throws NumberFormatException, so a bad colour is
                // logged here as well, and the remaining properties are still read.
                log.warn("Cannot read chart style property " + name + "=" + value, e);
            }
        }
        return style;
    }

    /** #RRGGBB, or #RRGGBBAA with an alpha. */
    private static Color toColor(String value) {
        String hex = value.startsWith("#") ? value.substring(1) : value;
        // Example: "#FF8000" gives hex "FF8000", rgb 0xFF8000, and so red 255, green 128, blue 0
        // with alpha 255.
        int rgb = Integer.parseInt(hex.substring(0, 6), 16);
        // With "#FF800080" the last two digits give alpha 128; six digits leave the colour opaque.
        int alpha = hex.length() >= 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
        return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, alpha);
    }
}
