/*
 * Works only on a root named settings. It turns <config id="options"> into an <options> element
 * placed before the remaining <config> or <bookmark> elements. It then flattens that element's
 * nested config so each property becomes <set property="name">. Finally it moves a timeRange entry
 * out of <context> into <options> and drops <context>.
 */
package com.raldaro.wcf.core.settings.converter;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class SettingsConverter3004 extends BaseSettingsConverter {

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        if (!"settings".equals(root.getName())) {
            // Any other root is left untouched and reported as unchanged.
            return false;
        }

        boolean changed = false;
        Element options = null;
        List<Element> optionsList = getChildren(root, "config", "id", "options");
        if (!optionsList.isEmpty()) {
            // change <config id="options"> to <options>
            options = optionsList.get(0);
            options.setName("options");
            options.removeAttribute("id");
            if (root.getChild("config") != options) {
                // Options is detached so that addOptions can reinsert it ahead of the first
                // remaining <config> or <bookmark>.
                root.removeContent(options);
                addOptions(root, options);
            }
            Element config = options.getChild("config");
            if (config != null) {
                options.removeContent(config);
                // The descendant list includes nested properties. For example, <property
                // name="refresh"><x value="5"/></property> becomes <set
                // property="refresh">5</set>.
                for (Element property : getDescendantsList(config, "property")) {
                    property.setName("set");
                    // Assumes each property has a name attribute and at least one element child;
                    // otherwise getAttribute or get(0) fails.
                    property.getAttribute("name").setName("property");
                    Element child = getChildren(property).get(0);
                    if (!"object".equals(child.getName())) {
                        String value = child.getAttributeValue("value");
                        if (value != null) {
                            property.setText(value);
                        } else {
                            property.removeContent();
                            property.addContent(child.removeContent());
                        }
                    }
                }
                // Config's children move directly into options, and config itself is discarded.
                options.addContent(config.removeContent());
            }
            changed = true;
        }
        Element context = root.getChild("context");
        if (context != null) {
            // change <context>....</context> to <options><set property="timeRange">...</set></options>
            List<Element> children = getChildren(context, "entry", "key", "timeRange");
            // Only the first timeRange entry is used, and its content moves into the new set
            // element.
            if (!children.isEmpty()) {
                // A new <options> element is created only when none was converted above.
                if (options == null) {
                    options = new Element("options");
                    addOptions(root, options);
                }
                Element property = new Element("set");
                property.setAttribute("property", "timeRange");
                property.addContent(children.get(0).removeContent());
                options.addContent(property);
            }
            // Context is removed and counted as a change even when it holds no timeRange entry.
            root.removeContent(context);
            changed = true;
        }
        return changed;
    }

    /**
     * Inserts options before the first <config> child, else before the first <bookmark>, else at
     * the end of root.
     */
    private static void addOptions(Element root, Element options) {
        Element config = root.getChild("config");
        if (config != null) {
            // insert <options> before first <config id="..."> element
            root.addContent(root.indexOf(config), options);
        } else {
            config = root.getChild("bookmark");
            if (config == null) {
                // no bookmarks => insert at the end
                root.addContent(options);
            } else {
                // insert <options> before first bookmark
                root.addContent(root.indexOf(config), options);
            }
        }
    }
}
