package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2043 extends BaseConverter {

    /**
     * Convert the document from an older format.
     *
     * @param root the root element of the view.
     * @param warnings any warnings generated during the parsing.
     * @return true if the document has been changed otherwise false.
     */
    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changesMade = false;

        // Only direct children of root are examined, so nested composite views keep their priority
        // attribute.
        final Iterable<Element> views = getChildren(root, "composite-view");
        for (final Element view : views) {
            final String type = view.getAttributeValue("component");
            if ("wcf.browser".equals(type) || "wcf.type".equals(type)) {
                // The check means a view without the attribute does not count as changed.
                if (view.getAttribute("priority") != null) {
                    view.removeAttribute("priority");
                    changesMade = true;
                }
            }
        }

        return changesMade;
    }
}
