/*
 * Deletes the <state> children of the root element. The result is taken before the loop, because
 * hasNext is false once the loop ends.
 */
package com.raldaro.wcf.core.settings.converter;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class SettingsConverter2004 extends BaseSettingsConverter {

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        Iterator<Element> iterator = getChildren(root, "state").iterator();
        boolean changed = iterator.hasNext();
        // remove all state elements
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        return changed;
    }
}
