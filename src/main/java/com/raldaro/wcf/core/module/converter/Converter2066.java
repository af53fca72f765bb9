/*
 * Turns composite views of the browser, switch and type components found below root into plain
 * view elements and folds their window children into tree-config properties. A browser's first
 * window becomes a navigator view-ref, and any later windows become items of a views list. A
 * switch puts every window into the views list, and a type view just loses its windows.
 * createListItem builds each list item and moves the window's own tree-config children into it.
 * convert reports a change whenever any such view was found.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Converter2066 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element view : getDescendantsList(root, "composite-view", "component", "wcf.browser")) {
            view.setName("view");
            List<Element> windows = getChildren(view, "window");
            if (!windows.isEmpty()) {
                Element config = view.getChild("tree-config");
                if (config == null) {
                    config = new Element("tree-config");
                    view.addContent(config);
                }
                // The list is known to be non-empty here, so the first next() cannot fail; for
                // windows A, B and C the navigator refers to A and the views list gets items for B
                // and C.
                Iterator<Element> it = windows.iterator();
                Element nw = it.next();
                Element navigator = new Element("property").setAttribute("name", "navigator");
                config.addContent(navigator);
                Element ref = new Element("view-ref").setAttribute("value", nw.getAttributeValue("view"));
                navigator.addContent(ref);
                it.remove();
                // A browser with a single window gets only the navigator property and no views
                // list.
                if (it.hasNext()) {
                    Element views = new Element("list-property").setAttribute("name", "views");
                    config.addContent(views);

                    while (it.hasNext()) {
                        Element window = it.next();
                        createListItem(views, window);
                        it.remove();
                    }
                }
            }
            // The rename to view alone counts as a change, so changed is set even for a view
            // without windows.
            changed = true;
        }
        for (Element view : getDescendantsList(root, "composite-view", "component", "wcf.switch")) {
            view.setName("view");
            List<Element> windows = getChildren(view, "window");
            if (!windows.isEmpty()) {
                Element config = view.getChild("tree-config");
                if (config == null) {
                    config = new Element("tree-config");
                    view.addContent(config);
                }
                // Unlike the browser case, the views list is created even for a single window.
                Element views = new Element("list-property").setAttribute("name", "views");
                config.addContent(views);

                Iterator<Element> it = windows.iterator();
                while (it.hasNext()) {
                    Element window = it.next();
                    createListItem(views, window);
                    it.remove();
                }
            }
            changed = true;
        }
        for (Element view : getDescendantsList(root, "composite-view", "component", "wcf.type")) {
            view.setName("view");
            Iterator<Element> it = getChildren(view, "window").iterator();
            while (it.hasNext()) {
                it.next();
                it.remove();
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Builds a list-item holding a view property whose view-ref takes the window's view attribute,
     * then appends the window's tree-config children after it.
     */
    private static void createListItem(Element views, Element window) {
        Element item = new Element("list-item");
        views.addContent(item);
        Element vp = new Element("property").setAttribute("name", "view");
        Element ref = new Element("view-ref").setAttribute("value", window.getAttributeValue("view"));
        vp.addContent(ref);
        item.addContent(vp);
        Element wc = window.getChild("tree-config");
        if (wc != null) {
            // The children are copied first and then detached with removeContent, because a JDOM
            // element can have only one parent and must leave wc before item can take it.
            List<Element> wcc = new ArrayList<Element>(getChildren(wc));
            wc.removeContent();
            for (Element p : wcc) {
                item.addContent(p);
            }
        }
    }

}
