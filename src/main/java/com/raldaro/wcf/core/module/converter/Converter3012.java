/*
 * In each tree-config, renames the first property named dataAvailablity to dataAvailability and
 * adds a legacyCaching boolean true property inside that renamed property. Further properties with
 * the old name in the same config are left alone. The result is true if any tree-config had such a
 * property.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3012 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element config : getDescendants(root, "tree-config")) {
            List<Element> children = getChildren(config, "property", "name", "dataAvailablity");
            if (!children.isEmpty()) {
                changed = true;
                Element avail = children.get(0);
                avail.getAttribute("name").setValue("dataAvailability");
                addProperty(avail, "legacyCaching", "boolean", "true");
            }
        }        

        return changed;
    }

}
