/*
 * Rewrites view documents in place. For containers fetched by getDescendants for six layout
 * component values, a cooperativeLayout property held as a boolean becomes an enum. For number
 * renderer handlers, a zero-value color that points at one palette path is pointed at another.
 * convert runs the layout pass once per component value and then the color pass, threading one
 * flag through each call so the result is true when any pass changed anything. Warnings are never
 * added.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2041 extends BaseConverter {
    /**
     * Converts the view from an older format.
     *
     * @param root
     *            the root element of the view.
     * @param warnings
     *            warnings produced during the import.
     * @return true if the document was changed otherwise false.
     */
    @Override
    public boolean convert(final Element root, final List<String> warnings) {

        boolean changesMade = false;

        Iterable<Element> containers = getDescendants(root, "composite-view", "component", "wcf.column-layout");
        // Each helper starts from the flag it is given and only ever sets it to true, so a later
        // pass cannot clear a change found earlier.
        changesMade = convertCoopLayout(containers, changesMade);
        containers = getDescendants(root, "composite-view", "component", "wcf.row-layout");
        changesMade = convertCoopLayout(containers, changesMade);
        containers = getDescendants(root, "composite-view", "component", "wcf.fixed");
        changesMade = convertCoopLayout(containers, changesMade);
        containers = getDescendants(root, "composite-view", "component", "wcf.grid");
        changesMade = convertCoopLayout(containers, changesMade);
        containers = getDescendants(root, "composite-view", "component", "wcf.grid2");
        changesMade = convertCoopLayout(containers, changesMade);
        containers = getDescendants(root, "composite-view", "component", "wcf.iterator");
        changesMade = convertCoopLayout(containers, changesMade);

        containers = getDescendants(root, "renderer", "handler", "wcf.number");
        changesMade = convertColors(containers, changesMade);

        return changesMade;
    }

    /**
     * Only a boolean child of a cooperativeLayout property inside a container's tree-config is
     * touched; containers without a tree-config are skipped.
     */
    protected boolean convertCoopLayout(final Iterable<Element> containers, final boolean changesSoFar) {
        boolean madeChanges = changesSoFar;

        for (final Element container : containers) {
            final Element treeConfig = container.getChild("tree-config");
            if (treeConfig != null) {
                for (Object o : treeConfig.getChildren("property")) {
                    Element p = (Element)o;

                    if ("cooperativeLayout".equals(p.getAttributeValue("name"))) {
                        Element pChild = p.getChild("boolean");
                        if (pChild != null) {
                            String coopLayoutValue = pChild.getAttributeValue("value");
                            String coopLayoutEnumValue = null;
                            // Only the exact strings "true" and "false" map to a value; any other
                            // value or a missing attribute leaves the element as it was and does
                            // not count as a change.
                            if ("true".equals(coopLayoutValue)) {
                                coopLayoutEnumValue = "on";
                            }
                            else if ("false".equals(coopLayoutValue)) {
                                coopLayoutEnumValue = "inherit";
                            }

                            if (coopLayoutEnumValue != null) {
                                // Renaming keeps the element and its place, so <boolean
                                // value="true"/> becomes <enum value="on"/> and <boolean
                                // value="false"/> becomes <enum value="inherit"/>.
                                pChild.setName("enum");
                                pChild.setAttribute("value", coopLayoutEnumValue);

                                madeChanges = true;
                            }
                        }
                    }
                }
            }
        }

        return madeChanges;
    }

    protected boolean convertColors(final Iterable<Element> containers, final boolean changesSoFar) {
        boolean madeChanges = changesSoFar;

        for (final Element container : containers) {
            final Element treeConfig = container.getChild("tree-config");
            if (treeConfig != null) {
                for (Object o : treeConfig.getChildren("property")) {
                    Element p = (Element)o;

                    // Both zero-value color properties are handled the same way, each through its
                    // theme-rv child.
                    if ("zero-value-background-color".equals(p.getAttributeValue("name")) || "zero-value-color".equals(p.getAttributeValue("name"))) {
                        Element pChild = p.getChild("theme-rv");
                        if (pChild != null) {
                            String path = pChild.getAttributeValue("path");
                            // Only this exact path is replaced; any other theme path, or a missing
                            // path attribute, is left alone.
                            if ("palette[@name='title-bar-disabled']/background-color".equals(path)) {
                                String newPath = "palette[@name='none']/background-color";
                                pChild.setAttribute("path", newPath);

                                madeChanges = true;
                            }
                        }
                    }
                }
            }
        }

        return madeChanges;
    }
}
