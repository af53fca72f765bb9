/*
 * Removes every compactStyle property from the configurations of datetime input and bean-input
 * datetime views and overrides, and reports whether any were removed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3009 extends BaseConverter {
    /**
     * Accumulates results across removeProperty calls so that convert can report removals from
     * both passes.
     */
    private boolean changed = false;

    @Override
    public boolean convert(Element root, List<String> warnings) {
        for (Element config : getConfigurationFromViewsAndOverrides(root, "wcf.input.datetime")) {
            removeProperty(config);
        }

        for (Element config : getConfigurationFromViewsAndOverrides(root, "wcf.bean-input.datetime")) {
            removeProperty(config);
        }
        return changed;
    }

    private void removeProperty(Element config) {
        // Every matching property is removed, not just the first, so duplicates disappear as well.
        List<Element> list = getChildren(config, "property", "name", "compactStyle");
        for (Element cs : list) {
            if (cs != null) {
                config.removeContent(cs);
                changed = true;
            }
        }
    }
}
