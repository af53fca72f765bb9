/*
 * Runs two independent rewrites over the document. First, the top attribute and the where and
 * order-by children of each embedded-query-rv move into a new simple-query element, which becomes
 * that element's first child. Then each number, text and textarea input view gets a dumbUpdate
 * boolean true property, and a tree-config is created if the view lacks one. The result is true
 * whenever either pass found a matching element.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3006 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        // changed is set as soon as an element matches, before its contents are checked. An
        // embedded-query-rv with no top, where or order-by still gets an empty simple-query and
        // makes the result true.
        for (Element rv : getDescendantsList(root, "embedded-query-rv")) {
            changed = true;
            Element q = new Element("simple-query");
            String top = rv.getAttributeValue("top");
            if (top != null) {
                q.setAttribute("top", top);
                rv.removeAttribute("top");
            }
            Element where = rv.getChild("where");
            if (where != null) {
                // The child is removed from rv before it is added to q, because JDOM rejects
                // adding an element that still has a parent.
                rv.removeChild("where");
                q.addContent(where);
            }
            Element orderBy = rv.getChild("order-by");
            if (orderBy != null) {
                rv.removeChild("order-by");
                q.addContent(orderBy);
            }
            // Index 0 places simple-query ahead of every child that stays on rv.
            rv.addContent(0, q);
        }

        for (Element view : getDescendantsList(root, "view", "component", "wcf.input.number")) {
            changed = true;
            addDumbUpdateProperty(view);
        }
        for (Element view : getDescendantsList(root, "view", "component", "wcf.input.text")) {
            changed = true;
            addDumbUpdateProperty(view);
        }
        for (Element view : getDescendantsList(root, "view", "component", "wcf.input.textarea")) {
            changed = true;
            addDumbUpdateProperty(view);
        }

        return changed;
    }

    /**
     * Views without a tree-config get a new, empty one appended, so the property always has a
     * place to go.
     */
    private static void addDumbUpdateProperty(Element view) {
        Element config = view.getChild("tree-config");
        if (config == null) {
            config = new Element("tree-config");
            view.addContent(config);
        }
        addProperty(config, "dumbUpdate", "boolean", "true");
    }
}
