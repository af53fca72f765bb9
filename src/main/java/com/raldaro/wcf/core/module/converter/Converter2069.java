/*
 * Renames six severity component identifiers from run-together names to hyphenated ones. This
 * applies to the component attribute of view elements and to the type attribute of config-override
 * elements anywhere below root. Each matching element gets exactly one rename, and anything that
 * starts with the severity prefix but matches none of the six names is left alone. convert returns
 * true if at least one attribute was rewritten.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2069 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element view : getDescendants(root, "view")) {
            String component = view.getAttributeValue("component");
            // The prefix check skips the six comparisons for non-severity views; for example
            // wcf.severity.flowgauge becomes wcf.severity.flow-gauge, while an already hyphenated
            // name matches nothing and stays.
            if (component.startsWith("wcf.severity.")) {
                if ("wcf.severity.metricsList".equals(component)) {
                    view.setAttribute("component", "wcf.severity.metric-list");
                    changed = true;
                    // continue ends the work on this view once a rename has been made; the
                    // remaining comparisons could not match anyway, since the names all differ.
                    continue;
                }
                if ("wcf.severity.horizontalbar".equals(component)) {
                    view.setAttribute("component", "wcf.severity.horizontal-bar");
                    changed = true;
                    continue;
                }
                if ("wcf.severity.verticalbar".equals(component)) {
                    view.setAttribute("component", "wcf.severity.vertical-bar");
                    changed = true;
                    continue;
                }
                if ("wcf.severity.metricindicator".equals(component)) {
                    view.setAttribute("component", "wcf.severity.metric-indicator");
                    changed = true;
                    continue;
                }
                if ("wcf.severity.circulargauge".equals(component)) {
                    view.setAttribute("component", "wcf.severity.circular-gauge");
                    changed = true;
                    continue;
                }
                if ("wcf.severity.flowgauge".equals(component)) {
                    view.setAttribute("component", "wcf.severity.flow-gauge");
                    changed = true;
                }
            }
        }
        // Override types carry a :Root suffix, so only that exact form is renamed; for example
        // component.wcf.severity.metricsList:Root becomes component.wcf.severity.metric-list:Root,
        // and any other suffix is kept unchanged.
        for (Element view : getDescendants(root, "config-override")) {
            String type = view.getAttributeValue("type");
            if (type.startsWith("component.wcf.severity.")) {
                if ("component.wcf.severity.metricsList:Root".equals(type)) {
                    view.setAttribute("type", "component.wcf.severity.metric-list:Root");
                    changed = true;
                    continue;
                }
                if ("component.wcf.severity.horizontalbar:Root".equals(type)) {
                    view.setAttribute("type", "component.wcf.severity.horizontal-bar:Root");
                    changed = true;
                    continue;
                }
                if ("component.wcf.severity.verticalbar:Root".equals(type)) {
                    view.setAttribute("type", "component.wcf.severity.vertical-bar:Root");
                    changed = true;
                    continue;
                }
                if ("component.wcf.severity.metricindicator:Root".equals(type)) {
                    view.setAttribute("type", "component.wcf.severity.metric-indicator:Root");
                    changed = true;
                    continue;
                }
                if ("component.wcf.severity.circulargauge:Root".equals(type)) {
                    view.setAttribute("type", "component.wcf.severity.circular-gauge:Root");
                    changed = true;
                    continue;
                }
                if ("component.wcf.severity.flowgauge:Root".equals(type)) {
                    view.setAttribute("type", "component.wcf.severity.flow-gauge:Root");
                    changed = true;
                }
            }
        }
        return changed;
    }

}
