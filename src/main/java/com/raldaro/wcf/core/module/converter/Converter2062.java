/*
 * Sets the chooseReactionLegacy property to a boolean true in the tree-config of every row-table
 * and tree-table view. An existing property has its value overwritten; otherwise a new property is
 * appended to the tree-config.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2062 extends BaseConverter
{
    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        boolean result = false;

        final List<Iterable<Element>> tableViewIterable = new ArrayList<Iterable<Element>>();
        tableViewIterable.add(BaseConverter.getDescendants(rootElement, "view", "component", "wcf.table.row-table"));
        tableViewIterable.add(BaseConverter.getDescendants(rootElement, "view", "component", "wcf.table.tree-table"));

        for (Iterable<Element> tableIterable : tableViewIterable) {
            for (Element view : tableIterable) {
                // retrieve the object containing the tree configuration
                Element treeConfig = view.getChild("tree-config");

                // retrieve the chooseReactionLegacy property
                List<Element> list = BaseConverter.getDescendantsList(treeConfig, "property", "name", "chooseReactionLegacy");

                // Only the first match is updated, and it must have a boolean child.
                if (!list.isEmpty()) {
                    Element propNewExplorerIcons = list.get(0);
                    propNewExplorerIcons.getChild("boolean").setAttribute("value", "true");
                } else {
                    Element newProperty = new Element("property");
                    newProperty.setAttribute("name", "chooseReactionLegacy");

                    Element booleanValue = new Element("boolean");
                    booleanValue.setAttribute("value", "true");

                    newProperty.addContent(booleanValue);

                    treeConfig.addContent(newProperty);
                }

                // Set even when the value was already true, so running this again on a converted
                // document still reports a change.
                result = true;
            }
        }

        return result;
    }

}
