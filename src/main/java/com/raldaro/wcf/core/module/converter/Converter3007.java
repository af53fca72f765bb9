/*
 * Upgrades two parts of a document. Each unit-mapping child of the root that lacks a type
 * attribute gets that type from the foglight-units unit set, together with a datasource-type. Each
 * tree-table and row-table view configuration without a handleLargeData property gets one set to
 * boolean false. Both passes always run, and the result is true if either pass changed anything.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.datasource.units.Unit;
import com.raldaro.wcf.datasource.units.Units;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter3007 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        // convertTables is called whatever this first pass returns, so a true here cannot cause
        // the table pass to be skipped.
        boolean changed = convertUnits(root);

        if (convertTables(root)) {
            changed = true;
        }

        return changed;
    }

    private static boolean convertTables(Element root) {
        boolean changed = false;
        List<Element> elements = new ArrayList<Element>();
        elements.addAll(getConfigurationFromViews(root, "wcf.table.tree-table"));
        elements.addAll(getConfigurationFromViews(root, "wcf.table.row-table"));
        for (Element element : elements) {
            // The search covers all descendants of the configuration. A handleLargeData property
            // nested anywhere below it counts as present and suppresses the default.
            List<Element> props = getDescendantsList(element, "property", "name", "handleLargeData");
            if (props.isEmpty()) {
                Element propertyEl = new Element("property");
                propertyEl.setAttribute("name", "handleLargeData");
                element.addContent(propertyEl);

                Element boolEl = new Element("boolean");
                propertyEl.addContent(boolEl);
                boolEl.setAttribute("value", "false");
                changed = true;
            }
        }

        return changed;
    }

    private static boolean convertUnits(Element root) {
        boolean changed = false;

        Units units = Units.getUnits("foglight-units");
        // If the foglight-units set cannot be obtained, no mapping is touched and this pass
        // reports false.
        if (units != null) {
            for (Element unitMapping : new ArrayList<Element>(getChildren(root, "unit-mapping"))) {
                String type = unitMapping.getAttributeValue("type");
                // Mappings that already carry a type are kept. A mapping whose unit is not found
                // in the set also stays without a type and does not count as a change.
                if (type == null) {
                    Unit unit = units.getUnit(unitMapping.getAttributeValue("unit"));
                    if (unit != null) {
                        type = unit.getType().getName();
                        unitMapping.setAttribute("datasource-type", "foglight-units");
                        unitMapping.setAttribute("type", type);

                        changed = true;
                    }
                }
            }
        }
        
        return changed;
    }
    
}
