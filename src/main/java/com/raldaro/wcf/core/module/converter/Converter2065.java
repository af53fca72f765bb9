/*
 * For each window element whose customizer attribute is "true", makes sure its parent has a
 * tree-config and then detaches the customizer. It then appends a customizer property to that
 * tree-config: a view property holding a view-ref to the customizer's view attribute, followed by
 * the children of the customizer's own tree-config. Returns true if any customizer was handled.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Moves window customizers into the tree-config of their view.
 */
public class Converter2065 extends BaseConverter
{
    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        boolean result = false;

        List<Element> customizers = getDescendantsList(rootElement, "window", "customizer", "true");
        for (Element customizer : customizers) {
            Element view = customizer.getParentElement();

            Element config = view.getChild("tree-config");
            if (config == null) {
                config = new Element("tree-config");

                List<Element> children = BaseConverter.getChildren(view);

                // insert the new tree-config before the run of windows preceding the customizer
                int i = children.indexOf(customizer) - 1;
                while (i >= 0 && "window".equals(children.get(i).getName())) {
                    i--;
                }
                children.add(i + 1, config);
            }

            // Detaching first does not affect the attributes and children read below.
            view.removeContent(customizer);

            Element cp = new Element("property");
            cp.setAttribute("name", "customizer");

            Element vp = new Element("property");
            vp.setAttribute("name", "view");

            Element ref = new Element("view-ref");
            ref.setAttribute("value", customizer.getAttributeValue("view"));
            vp.addContent(ref);
            cp.addContent(vp);

            Element cc = customizer.getChild("tree-config");
            if (cc != null) {
                // The children are copied to a separate list before they are detached from cc.
                // They must be detached before they can be added to the new property, because an
                // element can have only one parent, and the copy keeps them reachable after
                // removal.
                List<Element> ccc = new ArrayList<Element>(BaseConverter.getChildren(cc));
                cc.removeContent();
                for (Element p : ccc) {
                    cp.addContent(p);
                }
            }

            config.addContent(cp);

            result = true;
        }

        return result;
    }
}
