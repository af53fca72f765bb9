/*
 * Ensures each top-level view and composite-view directly under root has a tree-config holding a
 * pageOptions property with a scrollbars property, adding whichever defaults are missing. Plain
 * views pass the composite flag as false and composite views as true, which only affects where a
 * new tree-config is placed. The result is true if any element was added; an existing scrollbars
 * value is left as it is.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2067 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element view : getChildren(root, "view")) {
            if (isTopLevelView(view)) {
                if (changePageScrollbarPolicy(view, false)) {
                    changed = true;
                }
            }
        }
        for (Element view : getChildren(root, "composite-view")) {
            if (isTopLevelView(view)) {
                if (changePageScrollbarPolicy(view, true)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns true when it had to create the tree-config, the pageOptions property or the
     * scrollbars property; a view that already has all three comes back unchanged with false.
     */
    private static boolean changePageScrollbarPolicy(Element view, boolean composite) {
        boolean changed = false;
        Element config = view.getChild("tree-config");
        if (config == null) {
            changed = true;
            config = new Element("tree-config");
            if (!composite) {
                view.addContent(config);
            } else {
                List<Element> windows = getChildren(view, "window");
                if (windows.isEmpty()) {
                    view.addContent(config);
                } else {
                    // In a composite view the new tree-config goes in front of the first window,
                    // at that window's index in the content list.
                    view.addContent(view.indexOf(windows.get(0)), config);
                }
            }
        }

        // Only the first pageOptions property is used; further ones are neither read nor changed.
        List<Element> list = getChildren(config, "property", "name", "pageOptions");
        Element pageOptions;
        if (list.isEmpty()) {
            changed = true;
            pageOptions = new Element("property");
            pageOptions.setAttribute("name", "pageOptions");
            config.addContent(pageOptions);
        } else {
            pageOptions = list.get(0);
        }
        list = getChildren(pageOptions, "property", "name", "scrollbars");
        if (list.isEmpty()) {
            changed = true;
            Element scrollbars = new Element("property");
            scrollbars.setAttribute("name", "scrollbars");
            pageOptions.addContent(scrollbars);
            Element value = new Element("enum");
            value.setAttribute("value", "auto");
            scrollbars.addContent(value);
        }
        return changed;
    }

}
