package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import org.apache.commons.lang.StringEscapeUtils;

import java.io.IOException;
import java.io.Writer;

/** Writes a metric, with its parent and history, to an XML export. */
public class XmlMetricsSupport {

    private XmlMetricsSupport() {
    }

    /**
     * Writes a metric element holding the metric object (and its parent, when given) as of the
     * time range. The expression the metric came from and the label are written as attributes.
     */
    public static void dumpMetric(XmlContext xmlContext, DataObject metric, DataObject parent, RuntimeValue source,
                                  String label, SpecificTimeRange specificTimeRange) throws IOException {
        Writer out = xmlContext.getOut();
        out.append("<metric");
        if (label != null) {
            out.append(" label=\"").append(StringEscapeUtils.escapeXml(label)).append('"');
        }
        if (source != null) {
            out.append(" source=\"").append(StringEscapeUtils.escapeXml(source.toString())).append('"');
        }
        out.append(">\n");
        if (parent != null) {
            out.append("<parent>\n");
            xmlContext.dumpDataObject(parent, specificTimeRange);
            out.append("</parent>\n");
        }
        xmlContext.dumpDataObject(metric, specificTimeRange);
        out.append("</metric>\n");
    }
}
