/*
 * Adds a useLegacyModelConstruction property, set to boolean true, to the tree-config of each view
 * that getDescendants selects by component "wcf.topology". It returns true if at least one view
 * received the property.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3005 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean madeChanges = false;
        for (Element view : getDescendants(root, "view", "component", "wcf.topology")) {
            if (addDataViewPurpose(view)) {
                madeChanges = true;
            }
        }
        return madeChanges;
    }

    /**
     * Returns false and changes nothing when the view has no tree-config child. Otherwise the new
     * property is appended after the config's existing content and the method returns true.
     */
    private static boolean addDataViewPurpose(Element view) {
        Element config = view.getChild("tree-config");
        if (config == null) {
            return false;
        }
        Element newProperty = new Element("property");
        newProperty.setAttribute("name", "useLegacyModelConstruction");
        Element booleanTrue = new Element("boolean");
        booleanTrue.setAttribute("value", "true");
        newProperty.addContent(booleanTrue);
        config.addContent(newProperty);
        return true;
    }
}
