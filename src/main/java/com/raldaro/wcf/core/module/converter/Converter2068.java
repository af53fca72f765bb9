/*
 * Updates view elements anywhere below root in three ways. Severity views lose a pulseOnFatal
 * property, and metricsList views also have the text property of each metricItems list item
 * renamed to label. Row-table and tree-table views get a multipleSelection property containing
 * batchedSubmit set to false when their tree-config has no multipleSelection at any depth.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2068 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element view : getDescendants(root, "view")) {
            String component = view.getAttributeValue("component");
            if (component.startsWith("wcf.severity.")) {
                if (removePulseOnFatal(view)) {
                    changed = true;
                }
            }
            // A metricsList component also starts with the severity prefix, so it has already had
            // pulseOnFatal removed above.
            if ("wcf.severity.metricsList".equals(component)) {
                if (convertTextAttribute(view)) {
                    changed = true;
                }
            }
        }
        List<Iterable<Element>> elements = new ArrayList<Iterable<Element>>();
        elements.add(getDescendants(root, "view", "component", "wcf.table.row-table"));
        elements.add(getDescendants(root, "view", "component", "wcf.table.tree-table"));
        for (Iterable<Element> views : elements) {
            for (Element view : views) {
                Element treeConfig = view.getChild("tree-config");
                // The search covers all descendants of tree-config, so a multipleSelection nested
                // inside another property also counts as present.
                List<Element> list = getDescendantsList(treeConfig, "property", "name", "multipleSelection");
                if (list.isEmpty()) {
                    Element p1 = new Element("property").setAttribute("name", "multipleSelection");
                    Element p2 = new Element("property").setAttribute("name", "batchedSubmit");
                    Element booleanValue = new Element("boolean").setAttribute("value", "false");
                    p2.addContent(booleanValue);
                    p1.addContent(p2);
                    treeConfig.addContent(p1);
                }
                // changed is set for every table view, including those that already had
                // multipleSelection.
                changed = true;
            }
        }
        return changed;
    }

    private static boolean removePulseOnFatal(Element view) {
        boolean changed = false;
        Element config = view.getChild("tree-config");
        if (config != null) {
            List<Element> pofList = getChildren(config, "property", "name", "pulseOnFatal");
            if (!pofList.isEmpty()) {
                // The asserts only run with assertions enabled; otherwise only the first
                // pulseOnFatal found is removed and any others stay.
                assert pofList.size() == 1;
                Element pulseOnFatal = pofList.get(0);
                config.removeContent(pulseOnFatal);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns false early when there is no tree-config or no metricItems list property, and true
     * only if at least one text property was renamed.
     */
    private static boolean convertTextAttribute(Element view) {
        Element config = view.getChild("tree-config");
        if (config == null) {
            return false;
        }
        List<Element> metricItems = getChildren(config, "list-property", "name", "metricItems");
        if (metricItems.isEmpty()) {
            return false;
        }
        assert metricItems.size() == 1;
        Element items = metricItems.get(0);
        boolean changed = false;
        for (Element list_item : getChildren(items, "list-item")) {
            List<Element> text = getChildren(list_item, "property", "name", "text");
            if (!text.isEmpty()) {
                assert text.size() == 1;
                Element textNode = text.get(0);
                // Only the name attribute changes, so the property's value child stays as it was.
                textNode.setAttribute("name", "label");
                changed = true;
            }
        }
        return changed;
    }
}
