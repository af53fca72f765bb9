/*
 * Wraps each metrics chart view found in the windows of portal composite views directly under root
 * into a wcf.metrics-wrapper view, then normalizes the layout property of metrics chart views. A
 * deep clone keeps the chart's settings, while the original element becomes the wrapper. The
 * wrapper's tree-config is emptied and refilled with viewComponent and mode string properties, the
 * metrics list, the metricProperties list renamed to metricOptions, and a views list whose single
 * item holds the clone inside a view-ref. When the chart type is table, the clone becomes a
 * metric-history-table whose tree-config setNewTableConfig rebuilds from the old envelope options.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;

public class Converter2072 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        List<Element> portals = getChildren(root, "composite-view", "component", "wcf.portal");
        // With no portal under root the method returns false straight away, so the layout pass at
        // the end does not run either.
        if (portals.isEmpty()) {
            return changed;
        }
        for (Element portal : portals) {
            List<Element> portalWindows = getChildren(portal, "window");
            if (portalWindows.isEmpty()) {
                continue;
            }
            for (Element pw : portalWindows) {
                List<Element> pwViews = getChildren(pw, "view", "component", "wcf.metrics.chart");
                if (pwViews.isEmpty()) {
                    continue;
                }

                // changed is set once a window holds at least one chart view.
                changed = true;
                for (Element pwView : pwViews) {
                    // The clone is taken before any edits, so it keeps the chart's attributes and
                    // full tree-config while pwView itself is rewritten as the wrapper.
                    Element mcView = (Element) pwView.clone();
                    Element mcTreeConfig = mcView.getChild("tree-config");

                    // metrics, metricProperties and chartType are detached from the clone here;
                    // the first two move to the wrapper further down, which JDOM allows only once
                    // they have no parent.
                    Element mvConfigMetricsNode = getChild(mcTreeConfig, "list-property", "name", "metrics");
                    if (mvConfigMetricsNode != null) {
                        mcTreeConfig.removeContent(mvConfigMetricsNode);
                    }

                    Element mvConfigMetricPropertiesNode = getChild(mcTreeConfig, "list-property", "name", "metricProperties");
                    if (mvConfigMetricPropertiesNode != null) {
                        mcTreeConfig.removeContent(mvConfigMetricPropertiesNode);
                    }

                    Element mvConfigChartTypeNode = getChild(mcTreeConfig, "property", "name", "chartType");
                    // chartType stays plot when there is no chartType property or the property
                    // lacks an enum child; otherwise it takes the enum's value, for example table.
                    String chartType = "plot";
                    if (mvConfigChartTypeNode != null) {
                        mcTreeConfig.removeContent(mvConfigChartTypeNode);
                        Element chartTypeValueNode = mvConfigChartTypeNode.getChild("enum");
                        if (chartTypeValueNode != null) {
                            chartType = chartTypeValueNode.getAttributeValue("value");
                        }
                    }

                    boolean tableMode = "table".equals(chartType);

                    pwView.setAttribute("component", "wcf.metrics-wrapper");
                    Element wrapperTreeConfig = pwView.getChild("tree-config");
                    // The wrapper's own tree-config is emptied, so the chart's settings survive
                    // only in the clone.
                    wrapperTreeConfig.removeContent();

                    if (!tableMode) {
                        addCDataStringProperty(wrapperTreeConfig, "viewComponent", "wcf.metrics.chart");
                    } else {
                        addCDataStringProperty(wrapperTreeConfig, "viewComponent", "wcf.table.metric-history-table");
                    }
                    addCDataStringProperty(wrapperTreeConfig, "mode", chartType);
                    if (mvConfigMetricsNode != null) {
                        wrapperTreeConfig.addContent(mvConfigMetricsNode);
                    }
                    if (mvConfigMetricPropertiesNode != null) {
                        mvConfigMetricPropertiesNode.setAttribute("name", "metricOptions");
                        wrapperTreeConfig.addContent(mvConfigMetricPropertiesNode);
                    }

                    Element wrapperViewsElem = new Element("list-property");
                    wrapperViewsElem.setAttribute("name", "views");
                    Element wrapperViewsListItemElem = new Element("list-item");
                    addCDataStringProperty(wrapperViewsListItemElem, "mode", chartType);
                    Element wrapperViewElem = new Element("property");
                    wrapperViewElem.setAttribute("name", "view");
                    Element wrapperViewRefElem = new Element("view-ref");
                    // The view-ref carries the value nested and holds the clone itself as its
                    // content instead of pointing at another view.
                    wrapperViewRefElem.setAttribute("value", "nested");

                    if (!tableMode) {
                        mcView.setAttribute("display-name", "Metrics Chart");
                    } else {
                        mcView.setAttribute("display-name", "Metrics History Table");
                        mcView.setAttribute("component", "wcf.table.metric-history-table");
                        // In table mode the clone's tree-config, already stripped of metrics,
                        // metricProperties and chartType, is rebuilt from the envelope options.
                        setNewTableConfig(mcTreeConfig);
                    }

                    wrapperViewRefElem.addContent(mcView);
                    wrapperViewElem.addContent(wrapperViewRefElem);
                    wrapperViewsListItemElem.addContent(wrapperViewElem);
                    wrapperViewsElem.addContent(wrapperViewsListItemElem);
                    wrapperTreeConfig.addContent(wrapperViewsElem);

                }
            }
        }

        // Runs after the wrapping loop, so it sees the converted tree: wrappers no longer carry
        // the chart component, and table-mode clones carry the metric-history-table component
        // instead.
        changed = convertMetricsChartLayoutProperty(root, changed);

        return changed;
    }

    /**
     * Visits every view with the metrics chart component below root. A missing layout property is
     * added as enum cooperative, a layout whose enum is not cooperative or which has no enum is
     * removed, and a cooperative one is kept. The incoming changed flag is passed through and set
     * to true whenever a view with a tree-config was visited, whatever happened to it.
     */
    protected boolean convertMetricsChartLayoutProperty(Element root, boolean changed) {
        Iterable<Element> descendants;
        Element descConfig;
        descendants = getDescendants(root, "view", "component", "wcf.metrics.chart");
        for (Element desc : descendants) {
            descConfig = desc.getChild("tree-config");
            if (descConfig != null) {
                Element layoutConfig = getChild(descConfig, "property", "name", "layout");
                if (layoutConfig != null) {
                    Element layoutValNode = layoutConfig.getChild("enum");
                    if (layoutValNode != null) {
                        if (!"cooperative".equals(layoutValNode.getAttributeValue("value"))) {
                            descConfig.removeContent(layoutConfig);
                        }
                    } else {
                        descConfig.removeContent(layoutConfig);
                    }
                } else {
                    addProperty(descConfig, "layout", "enum", "cooperative");
                }

                changed = true;
            }
        }
        return changed;
    }

    /**
     * Reads the old options first and writes the new ones after clearing the config, so the two
     * halves must stay in this order. Average, min and max start from showMinMaxPerInterval, which
     * is true when that property is absent; per-interval or envelope settings can only switch
     * values on. Only values that differ from the defaults are written: false for avg, min and
     * max, and true for the rest. For example, showMinMaxPerInterval false plus a per-interval
     * showAverage entry gives showMin false and showMax false.
     */
    protected void setNewTableConfig(Element mcTreeConfig) {
        boolean showBaselineMin = false;
        boolean showBaselineMax = false;
        boolean showStdDev = false;
        boolean showSum = false;

        Element minMaxPINode = getChild(mcTreeConfig, "property", "name", "showMinMaxPerInterval");
        boolean minMaxPIVal = true;
        if (minMaxPINode != null) {
            // A showMinMaxPerInterval node without a boolean value counts as false.
            Element minMaxPIValNode = minMaxPINode.getChild("boolean");
            minMaxPIVal = minMaxPIValNode != null && Boolean.parseBoolean(minMaxPIValNode.getAttributeValue("value"));
        }
        boolean showMin = minMaxPIVal;
        boolean showMax = minMaxPIVal;
        boolean showAvg = minMaxPIVal;

        if (isPerInterval(mcTreeConfig, "showAverage")) {
            showAvg = true;
        }
        if (isPerInterval(mcTreeConfig, "showMin")) {
            showMin = true;
        }
        if (isPerInterval(mcTreeConfig, "showMax")) {
            showMax = true;
        }

        if (isPerInterval(mcTreeConfig, "showSum")) {
            showSum = true;
        }

        if (isEnvelopeOn(mcTreeConfig, "showMinMax")) {
            showMin = true;
            showMax = true;
        }
        if (isEnvelopeOn(mcTreeConfig, "showStandardDeviation")) {
            showStdDev = true;
        }
        if (isEnvelopeOn(mcTreeConfig, "showBaselineMinMax")) {
            showBaselineMin = true;
            showBaselineMax = true;
        }

        mcTreeConfig.removeContent();
        if (!showAvg) {
            addProperty(mcTreeConfig, "showAvg", "boolean", "false");
        }
        if (!showMin) {
            addProperty(mcTreeConfig, "showMin", "boolean", "false");
        }
        if (!showMax) {
            addProperty(mcTreeConfig, "showMax", "boolean", "false");
        }
        if (showSum) {
            addProperty(mcTreeConfig, "showSum", "boolean", "true");
        }
        if (showStdDev) {
            addProperty(mcTreeConfig, "showStdDev", "boolean", "true");
        }
        if (showBaselineMin) {
            addProperty(mcTreeConfig, "showBaselineMin", "boolean", "true");
        }
        if (showBaselineMax) {
            addProperty(mcTreeConfig, "showBaselineMax", "boolean", "true");
        }
    }

    /**
     * Looks at the first list-property with this name and answers true as soon as one of its
     * children holds an enum whose value is per-interval; an absent list or no such entry gives
     * false.
     */
    protected boolean isPerInterval(Element mcTreeConfig, String propertyName) {
        // This returns true if user has set the ChartOptions envelope to
        // "per-interval"
        Element showNode = getChild(mcTreeConfig, "list-property", "name", propertyName);
        if (showNode != null) {
            List<Element> showList = getChildren(showNode);
            for (Element showElem : showList) {
                Element showValNode = showElem.getChild("enum");
                if (showValNode != null && "per-interval".equals(showValNode.getAttributeValue("value"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any child enum whose value is not no counts, so an enum with no value attribute also makes
     * this return true; children without an enum are skipped.
     */
    protected boolean isEnvelopeOn(Element mcTreeConfig, String propertyName) {
        // This returns true if user has set the ChartOptions envelope to
        // something other than "no"
        Element showNode = getChild(mcTreeConfig, "list-property", "name", propertyName);
        if (showNode != null) {
            List<Element> showList = getChildren(showNode);
            for (Element showElem : showList) {
                Element showValNode = showElem.getChild("enum");
                if (showValNode != null && !"no".equals(showValNode.getAttributeValue("value"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends a property whose string child has xml:space set to preserve and carries the text as
     * a CDATA section, so whitespace and markup characters in it are kept as written.
     */
    protected static void addCDataStringProperty(Element config, String name, String cdata) {
        Element propElm = new Element("property");
        propElm.setAttribute("name", name);
        Element valueElm = new Element("string");
        valueElm.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
        valueElm.addContent(new CDATA(cdata));
        propElm.addContent(valueElm);
        config.addContent(propElm);
    }

    /**
     * Returns the first child matching the element name and attribute value, or null when there is
     * none; any further matches are ignored.
     */
    protected static Element getChild(@NotNull Element element,
                                      @NotNull String elementName,
                                      @NotNull String attrName,
                                      @NotNull String attrValue) {
        List<Element> theChildren = getChildren(element, elementName, attrName, attrValue);
        if (theChildren.isEmpty()) {
            return null;
        }
        return theChildren.get(0);
    }

}
