/*
 * Moves leaf types and chart settings to newer properties. In tree-table views and tree-table root
 * overrides, the data-object-type inside each leafTypes item is detached, wrapped as a type
 * property in a list item and appended to dataTypeChildren, which is created when missing;
 * leafTypes is then removed. In four chart component views, runtimeChartTypeSelection is removed
 * and, unless it was true, replaced by showCustomizer set to false; two of the charts put that
 * property under a general property. The results of the steps are combined, so convert returns
 * true once any step reports a change.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2047 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {

        boolean changed = false;

        boolean tmpBool = false;

        for (Element view : getDescendantsList(root, "view", "component", "wcf.table.tree-table")) {
            tmpBool = updateViewComponent(view);
            // Once true the flag stays true, the same as OR-ing each result in.
            if (changed == false) {
                changed = tmpBool;
            }
        }

        for (Element view : getDescendantsList(root, "config-override", "type", "component.wcf.table.tree-table:Root")) {
            tmpBool = updateViewOverride(view);
            if (changed == false) {
                changed = tmpBool;
            }
        }

        // The non-short-circuit | makes every chart conversion run even after changed is already
        // true; || would skip them.
        changed = changed | convertForChartComponent(root, "wcf.chart.time-plot", false);
        changed = changed | convertForChartComponent(root, "wcf.chart.time-bar", false);
        changed = changed | convertForChartComponent(root, "wcf.chart.cluster-bar", true);
        changed = changed | convertForChartComponent(root, "wcf.chart.bar-or-pie", true);

        return changed;
    }

    private static boolean updateViewOverride(Element config) {
        return moveLeafTypes(config);
    }

    private static boolean updateViewComponent(Element view) {
        Element config = view.getChild("tree-config");
        return moveLeafTypes(config);
    }

    private static boolean moveLeafTypes(Element config) {
        boolean changed = false;

        List<Element> leafs = getChildren(config, "list-property", "name", "leafTypes");

        // Reports a change whenever a leafTypes list exists, even if it has no items.
        if (!leafs.isEmpty()) {

            changed = true;

            assert (leafs.size() == 1);
            List<Element> leafsItems = getChildren(leafs.get(0), "list-item");
            List<Element> doTypes = new ArrayList<Element>();

            for (Element leafsItem : leafsItems) {
                // Each item is expected to hold a data-object-type child. The element is moved,
                // not copied, and detaching it first lets it be attached to its new parent.
                Element child = leafsItem.getChild("data-object-type");
                child.detach();

                doTypes.add(child);
            }

            leafs.get(0).detach();

            List<Element> dtChildren = getChildren(config, "list-property", "name", "dataTypeChildren");

            // New items are appended after any existing dataTypeChildren entries.
            if (!dtChildren.isEmpty()) {
                assert (dtChildren.size() == 1);

                for (Element doType : doTypes) {
                    Element listItemEl = createListItemForType(doType);

                    dtChildren.get(0).addContent(listItemEl);
                }

            } else {

                Element listPropertyEl = new Element("list-property");
                listPropertyEl.setAttribute("name", "dataTypeChildren");

                for (Element doType : doTypes) {
                    Element listItemEl = createListItemForType(doType);
                    listPropertyEl.addContent(listItemEl);
                }

                config.addContent(listPropertyEl);
            }

        }

        return changed;
    }

    private static Element createListItemForType(Element doType) {
        Element listItemEl = new Element("list-item");
        Element propertyEl = new Element("property");
        propertyEl.setAttribute("name", "type");

        // setContent makes the data-object-type the property's only child.
        propertyEl.setContent(doType);

        listItemEl.setContent(propertyEl);

        return listItemEl;
    }

    private static boolean convertForChartComponent(Element root, String componentName, boolean underGeneral) {

        boolean changed = false;
        boolean tmpBool = false;

        for (Element view : getDescendantsList(root, "view", "component", componentName)) {
            tmpBool = updateChartViewComponent(view, underGeneral);
            if (changed == false) {
                changed = tmpBool;
            }
        }

        return changed;
    }

    private static boolean updateChartViewComponent(Element view, boolean underGeneral) {

        // Views without a tree-config count as unchanged; any view that has one counts as changed,
        // because every path below returns true.
        Element config = view.getChild("tree-config");
        if (config == null) {
            return false;
        }

        return convertRuntimeChartSelection(config, underGeneral);
    }

    /**
     * A runtimeChartTypeSelection holding boolean true is removed and nothing is added. One
     * holding false, or no such property at all, leads to showCustomizer false being added.
     */
    private static boolean convertRuntimeChartSelection(Element config, boolean underGeneral) {

        boolean changed = true;

        List<Element> rcsList = getChildren(config, "property", "name", "runtimeChartTypeSelection");

        if (!rcsList.isEmpty()) {
            assert (rcsList.size() == 1);

            Element rcs = rcsList.get(0);

            // The property is removed in both cases, before its value is checked.
            config.removeContent(rcs);

            List<Element> rcsValList = getChildren(rcs, "boolean", "value", "true");
            if (!rcsValList.isEmpty()) {
                assert (rcsValList.size() == 1);
                return changed;
            }
        }

        Element root = config;

        if (underGeneral) {
            // The first existing general property is reused; otherwise a new one is appended to
            // the config and receives the setting.
            List<Element> generalList = getChildren(config, "property", "name", "general");
            if (generalList.isEmpty()) {
                Element generalEl = new Element("property");
                generalEl.setAttribute("name", "general");

                root.addContent(generalEl);
                root = generalEl;
            } else {
                root = generalList.get(0);
            }
        }

        Element showCustEl = new Element("property");
        showCustEl.setAttribute("name", "showCustomizer");

        Element showCustVal = new Element("boolean");
        showCustVal.setAttribute("value", "false");

        showCustEl.addContent(showCustVal);

        root.addContent(showCustEl);

        return changed;
    }

}
