/*
 * Renames the showUnfinishedComponentGroups property to enablePreviewMode inside the tree-config
 * of the root's <config id="options">. Only the first matching config, tree-config and property
 * are examined. The result is true only when that rename happened.
 */
package com.raldaro.wcf.core.settings.converter;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class SettingsConverter3002 extends BaseSettingsConverter {

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        boolean changed = false;
        List<Element> children = getChildren(root, "config", "id", "options");
        if (!children.isEmpty()) {
            Element treeConfig = children.get(0).getChild("tree-config");
            if (treeConfig != null) {
                children = getChildren(treeConfig, "property", "name", "showUnfinishedComponentGroups");
                if (!children.isEmpty()) {
                    children.get(0).setAttribute("name", "enablePreviewMode");
                    changed = true;
                }
            }
        }
        return changed;
    }
}
