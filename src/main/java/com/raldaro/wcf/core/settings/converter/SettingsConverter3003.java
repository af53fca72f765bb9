package com.raldaro.wcf.core.settings.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Converts configuration properties to new XML format.
 */
public class SettingsConverter3003 extends BaseSettingsConverter {

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        return convertConfiguration(root);
    }

    /**
     * Converts <tt>tree-config</tt> elements into <tt>config</tt> in given element.
     *
     * @param root root element
     * @return <tt>true</tt> if some change has made, <tt>false</tt> if file was not changed
     */
    public static boolean convertConfiguration(Element root) {
        boolean changed = false;
        // Every tree-config at any depth is renamed to config and its properties restructured;
        // true if any was found.
        for (Element object : getDescendantsList(root, "tree-config")) {
            object.setName("config");
            convertProperties(object);
            changed = true;
        }
        return changed;
    }

    /**
     * Converts configuration properties, recursively if necessary.
     *
     * @param object data object to which properties will be converted
     */
    public static void convertProperties(Element object) {
        // The name of each property's first element child decides its form: list-item makes it a
        // list and property makes it a sub-object. Anything else is left as is. A property without
        // element children is removed, so the loop runs over a copy of the child list.
        for (Element property : new ArrayList<Element>(getChildren(object))) {
            List<Element> children = getChildren(property);
            if (children.isEmpty()) {
                object.removeContent(property);
                continue;
            }
            String firstChildName = children.get(0).getName();
            if ("list-item".equals(firstChildName)) {
                convertList(property);
            } else if ("property".equals(firstChildName)) {
                convertDataObject(property);
            }
        }
    }

    /**
     * Converts list configuration value. It's added to <tt>list-value</tt> element which is
     * then added to given property element instead of direct <tt>list-item</tt> elements.
     *
     * @param property property element
     */
    private static void convertList(Element property) {
        Element list = new Element("list-value");
        for (Element item : getChildren(property)) {
            List<Element> children = getChildren(item);
            // A list-item without element children becomes an empty object carrying only its type
            // attribute, e.g. <list-item type="x"/> becomes <object type="x"/>.
            if (children.isEmpty()) {
                // simple value
                Element object = new Element("object");
                String type = item.getAttributeValue("type");
                if (type != null) {
                    item.removeAttribute("type");
                    object.setAttribute("type", type);
                }
                list.addContent(object);
                continue;
            }
            // Items holding properties are first wrapped in an object. The item's content then
            // moves into the list, and the list-item wrapper itself is dropped.
            if ("property".equals(children.get(0).getName())) {
                convertDataObject(item);
            }
            list.addContent(item.removeContent());
        }
        // Clears the old list-item children so the single list-value replaces them.
        property.removeContent();
        property.addContent(list);
    }

    /**
     * Converts sub-object configuration value. It's added to <tt>object</tt> element which is
     * then added to given property element instead of direct <tt>property</tt> elements.
     *
     * @param property property element
     */
    private static void convertDataObject(Element property) {
        Element object = new Element("object");
        // The type attribute moves from the property to the new object.
        String type = property.getAttributeValue("type");
        if (type != null) {
            property.removeAttribute("type");
            object.setAttribute("type", type);
        }
        object.addContent(property.removeContent());
        property.addContent(object);
        // Recurses so nested property levels are converted the same way, as deep as the document
        // nests.
        convertProperties(object);
    }
}
