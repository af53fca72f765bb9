package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class Converter2042 extends BaseConverter {
    /**
     * Convert the old view format to the new format.
     *
     * @param root the root element of the view.
     * @param warnings warnings produced by the converter.
     * @return true if the document has been changed in any way otherwise false.
     */
    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changesMade = false;

        Iterable<Element> elements = getChildren(root, "view");
        for (Element view : elements) {
            // The |= keeps every view processed while remembering any earlier change.
            changesMade |= removeFormPurpose(view);
        }

        elements = getChildren(root, "composite-view");
        for (Element view : elements) {
            changesMade |= removeFormPurpose(view);
        }
        return changesMade;
    }

    /**
     * Removes at most one form purpose per view, because the method returns at the first match.
     * Returning straight away also means the list is not walked again after the removal.
     */
    private static boolean removeFormPurpose(Element view) {
        List<Element> purposes = getChildren(view, "purpose");
        for (Element purpose : purposes) {
            Attribute name = purpose.getAttribute("name");
            if ("form".equals(name.getValue())) {
                view.removeContent(purpose);
                return true;
            }
        }
        return false;
    }
}
