/*
 * Replaces allowCustomization on table configurations with a columnCustomizationPolicy enum set to
 * "none". Configurations are gathered from views and overrides of tree-table, row-table and their
 * bean and bean-cell-input variants. For each configuration with allowCustomization anywhere below
 * it, the first such property is detached and the new property is appended directly to the
 * configuration. The old value is never read, so every allowCustomization becomes "none".
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter3016 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        List<Element> elements = new ArrayList<Element>();
        elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table"));
        elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table.bean"));
        elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table.bean-cell-input"));
        elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.row-table"));
        elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.row-table.bean"));
        elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.row-table.bean-cell-input"));
        for (Element element : elements) {
            // This is a descendant search, so a nested property also matches, yet the replacement
            // always goes directly under element. Only the first match is detached; any others
            // remain.
            List<Element> props = getDescendantsList(element, "property", "name", "allowCustomization");
            if (!props.isEmpty()) {
                props.get(0).detach();

                Element propertyEl = new Element("property");
                propertyEl.setAttribute("name", "columnCustomizationPolicy");
                element.addContent(propertyEl);

                Element boolEl = new Element("enum");
                propertyEl.addContent(boolEl);
                boolEl.setAttribute("value", "none");

                changed = true;
            }
        }

        return changed;
    }
}
