/*
 * Saves a chart style with a half-transparent line colour and a line width of 3 to an XML string,
 * then reads it back through ChartStyleXMLStringAccessor.loadStyle and checks that both values
 * return and that the fill colour keeps a new style's default.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.jclass.chart.JCChartStyle;
import com.raldaro.wcf.jclass.chart.property.PropertySaveFactory;
import com.raldaro.wcf.jclass.util.property.xml.JCXMLStringPersistor;

import java.awt.Color;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

import static org.junit.Assert.*;

public class ChartStyleXMLStringAccessorTest {

    @Test
    public void aSavedStyleIsReadBackWithItsColoursAndWidths() throws Exception {
        JCChartStyle style = new JCChartStyle();
        style.setLineColor(new Color(10, 20, 30, 128));
        style.setLineWidth(3);
        StringBuffer xml = new StringBuffer();
        JCXMLStringPersistor out = new JCXMLStringPersistor(xml, style);
        PropertySaveFactory.makeSaver(style, new JCChartStyle(), PropertySaveFactory.getPackage(), out.getSubDirectory(), out.getType())
                .saveProperties(out, "styles.", 0);

        JCChartStyle read = ChartStyleXMLStringAccessor.loadStyle(LogFactory.getLog(getClass()), xml.toString());

        assertEquals(new Color(10, 20, 30, 128), read.getLineColor());
        assertEquals(3, read.getLineWidth());
        // The fill colour was never set on the saved style, so the style read back must hold the
        // same fill colour as a freshly made JCChartStyle.
        assertEquals(new JCChartStyle().getFillColor(), read.getFillColor());
    }
}
