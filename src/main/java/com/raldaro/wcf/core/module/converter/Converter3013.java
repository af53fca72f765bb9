/*
 * Renames every simple-query element to filter-query. It then gives each tree-config of a
 * time-plot or time-bar chart view an automaticSelection boolean false property, unless one
 * already exists. The result is true if anything was renamed or added.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3013 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        // Any simple-query at all marks the document as changed.
        for (Element query : getDescendants(root, "simple-query")) {
            changed = true;
            query.setName("filter-query");
        }

        for (Element view : getDescendants(root, "view")) {
            String component = view.getAttributeValue("component");
            // The literal is compared against the attribute, so a view with no component attribute
            // is skipped rather than failing.
            if (!"wcf.chart.time-plot".equals(component) && !"wcf.chart.time-bar".equals(component)) {
                continue;
            }

            for (Element config : getChildren(view, "tree-config")) {
                List<Element> selections = getChildren(config, "property", "name", "automaticSelection");
                if (selections.isEmpty()) {
                    changed = true;
                    addProperty(config, "automaticSelection", "boolean", "false");
                }
            }
        }

        return changed;
    }

}
