/*
 * Adds allowMaximize true to the popupOptions property of each view and composite-view directly
 * under the root whose purposes include pagelet or dialog. isDialog decides which views qualify,
 * and updateView creates the tree-config and popupOptions elements when they are missing.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * Add option "allow dialogs/pagelets to be maximized by default" to all exising views
 * and composite views with purpose "dialog" and "pagelet".
 *
 */
public class Converter2054 extends BaseConverter
{
    @Override
    public boolean convert(final Element root, final List<String> warnings)
    {
        boolean changed = false;
        
        for (Element view: getChildren(root, "view"))
        {
            if (updateView(view))
            {
                changed = true;
            }
        }

        for (Element view: getChildren(root, "composite-view"))
        {
            if (updateView(view))
            {
                changed = true;
            }
        }
        
        return changed;
    }

    private static boolean updateView(final Element view)
    {
        boolean changed = false;
        
        if (isDialog(view))
        {
            Element config = view.getChild("tree-config");
            if (config == null)
            {
                // add tree-config before window node, or as last node if window node isn't present.
                config = new Element("tree-config");
                Element window = view.getChild("window");
                if (window != null)
                {
                    // Inserting at the window's index places tree-config just before window, which
                    // keeps it ahead of that node.
                    view.addContent(view.indexOf(window), config);
                }
                else
                {
                    view.addContent(config);
                }
            }

            Element popupOptions;
            // An existing popupOptions property is reused, taking the first one if several match.
            List<Element> list = getChildren(config, "property", "name", "popupOptions");
            if (!list.isEmpty())
            {
                popupOptions = list.get(0);
            }
            else
            {
                popupOptions = new Element("property").setAttribute("name", "popupOptions");
                config.addContent(popupOptions);
            }
            
            // This runs for every qualifying view, whether or not options already exist, so each
            // such view reports a change.
            addProperty(popupOptions, "allowMaximize", "boolean", "true");
            changed = true;
        }
        
        return changed;
    }

    /**
     * Returns true as soon as one purpose child is named pagelet or dialog; views with no purpose
     * children return false.
     */
    private static boolean isDialog(Element view)
    {
        for (Element purpose : getChildren(view, "purpose"))
        {
            String name = purpose.getAttributeValue("name");
            
            if ("pagelet".equals(name) || "dialog".equals(name))
            {
                return true;
            }
        }
        
        return false;
    }
}
