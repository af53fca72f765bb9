/*
 * Rewrites the update attribute of every previous element. A missing value or "false" becomes
 * "ui", and any other value, such as "true", becomes "context". Each previous element counts as a
 * change.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3014 extends BaseConverter {

    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;

        for (Element reaction : getDescendants(root, "previous")) {
            changed = true;
            String update = reaction.getAttributeValue("update");
            reaction.setAttribute("update", update == null || "false".equals(update) ? "ui" : "context");
        }

        return changed;
    }

}
