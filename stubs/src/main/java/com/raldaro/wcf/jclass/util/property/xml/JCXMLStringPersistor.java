// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): writes saved properties as XML elements
// (<property name="..." value="..."/>, one a line) into a string buffer.
package com.raldaro.wcf.jclass.util.property.xml;

import com.raldaro.wcf.jclass.util.property.PropertyPersistorModel;

public class JCXMLStringPersistor implements PropertyPersistorModel {
    public static final int XML = 1;

    private final StringBuffer buffer;
    private final Object target;
    private boolean printErrors;

    public JCXMLStringPersistor(StringBuffer buffer, Object target) {
        this.buffer = buffer;
        this.target = target;
    }

    public Object getTarget() { return target; }
    public boolean getPrintErrors() { return printErrors; }
    public void setPrintErrors(boolean printErrors) { this.printErrors = printErrors; }
    public String getSubDirectory() { return "xml"; }
    public int getType() { return XML; }

    public void writeProperty(String name, String value) {
        buffer.append("<property name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\"/>\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
