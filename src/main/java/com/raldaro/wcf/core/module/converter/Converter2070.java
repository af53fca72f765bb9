/*
 * For each tree-table view, looks at the items of its dataTypeChildren list property and sets a
 * nodeStyle property of enum alwaysLeaf on every item that has no explicitChildren property. An
 * existing nodeStyle is reused and its content replaced; otherwise a new property is appended to
 * the item. convert returns true if any item was set.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2070 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        List<Iterable<Element>> elements = new ArrayList<Iterable<Element>>();
        elements.add(getDescendants(root, "view", "component", "wcf.table.tree-table"));
        for (Iterable<Element> views : elements) {
            for (Element view : views) {
                Element treeConfig = view.getChild("tree-config");
                List<Element> list = getDescendantsList(treeConfig, "list-property", "name", "dataTypeChildren");
                if (!list.isEmpty()) {
                    assert list.size() == 1;
                    List<Element> listItems = getDescendantsList(list.get(0), "list-item");
                    for (Element listItem : listItems) {
                        List<Element> explChilds = getDescendantsList(listItem, "property", "name", "explicitChildren");
                        // Items that declare explicitChildren keep whatever nodeStyle they had.
                        if (explChilds.isEmpty()) {
                            List<Element> nodeStyle = getDescendantsList(listItem, "property", "name", "nodeStyle");
                            Element p1;
                            if (nodeStyle.isEmpty()) {
                                p1 = new Element("property");
                                listItem.addContent(p1);
                            } else {
                                p1 = nodeStyle.get(0);
                            }
                            p1.setAttribute("name", "nodeStyle");
                            Element p2 = new Element("enum").setAttribute("value", "alwaysLeaf");
                            // setContent replaces all of the property's content, so an earlier
                            // nodeStyle value such as another enum is dropped in favour of
                            // alwaysLeaf.
                            p1.setContent(p2);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

}
