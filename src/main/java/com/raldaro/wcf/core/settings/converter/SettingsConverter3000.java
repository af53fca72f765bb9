/*
 * Renames every <list-property> descendant of the root to <property>, keeping its attributes and
 * content, and returns true when at least one was renamed.
 */
package com.raldaro.wcf.core.settings.converter;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class SettingsConverter3000 extends BaseSettingsConverter {

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        boolean changed = false;
        for (Element element : getDescendantsList(root, "list-property")) {
            element.setName("property");
            changed = true;
        }
        return changed;
    }
}
