/*
 * Works in two passes over the view document. First, top-level view elements, and top-level
 * composite views other than portal and report-builder, get legacy-context="true", as decided by
 * isTopLevelView. Second, for each iterator composite view, a collapsed property in its window's
 * tree-config is removed. When that property held true, it is replaced by a collapseBehaviour enum
 * of "initial" in the iterator's own tree-config.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Marks top-level views as "legacy-context" and replaces the "collapsed" property of an iterator's window
 * with a "collapseBehaviour" property on the iterator itself.
 */
public class Converter2045 extends BaseConverter {

    @Override
    public boolean convert(final Element root, final List<String> warnings) {
        boolean changed = false;

        for (final Element view : getChildren(root, "view")) {
            if (isTopLevelView(view)) {
                view.setAttribute("legacy-context", "true");
                changed = true;
            }
        }

        for (final Element view : getChildren(root, "composite-view")) {
            final String component = view.getAttributeValue("component");
            if (!"wcf.portal".equals(component) && !"wcf.report-builder".equals(component) && isTopLevelView(view)) {
                view.setAttribute("legacy-context", "true");
                changed = true;
            }
        }

        for (final Element iterator : getDescendantsList(root, "composite-view", "component", "wcf.iterator")) {
            final Element window = iterator.getChild("window");
            if (window != null) {
                final Element wconfig = window.getChild("tree-config");
                if (wconfig != null) {
                    // Only the first collapsed property found is handled.
                    final Iterator<Element> it = getDescendants(wconfig, "property", "name", "collapsed").iterator();
                    if (it.hasNext()) {
                        final Element collapsed = it.next();
                        final Element collapsedValue = collapsed.getChild("boolean");
                        // A collapsed value of false, or a missing boolean, adds nothing; the
                        // property is still removed below.
                        if (collapsedValue != null && "true".equals(collapsedValue.getAttributeValue("value"))) {
                            Element iconfig = iterator.getChild("tree-config");
                            if (iconfig == null) {
                                iconfig = new Element("tree-config");
                                // A missing iterator tree-config is created and inserted at the
                                // window's index, so it sits just before the window.
                                iterator.addContent(iterator.indexOf(window), iconfig);
                            }

                            Element e;

                            final Element p = new Element("property");
                            p.setAttribute("name", "collapseBehaviour");
                            iconfig.addContent(p);

                            e = new Element("enum");
                            e.setAttribute("value", "initial");
                            p.addContent(e);
                        }
                        // Removal and the change flag apply whatever the collapsed value was.
                        wconfig.removeContent(collapsed);
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }
}
