package com.raldaro.wcf.core.settings.converter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;

/**
 * Converter for file format 2002.
 * <p/>
 * Updated:
 * Convert all static string so the text of the string is an CDATA child. Add xml:space attribute to preserve
 * white space.
 */
public class SettingsConverter2002 extends BaseSettingsConverter {
    private static final Log LOG = LogFactory.getLog(SettingsConverter2002.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        boolean changed = false;

        // Matches string elements at any depth. The result is true if at least one of them had a
        // value attribute.
        List<Element> stringElements = getDescendantsList(root, "string");
        for (Element stringElement : stringElements) {
            if (updateStaticString(stringElement)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Updates given static string element into current format. Strings values are now stored as CDATA.
     *
     * @param stringElement static string element
     * @return true if static string was updated, otherwise false
     */
    public static boolean updateStaticString(Element stringElement) {
        // A missing value attribute is logged and the element is left untouched, without
        // xml:space, returning false.
        boolean changed = false;

        Attribute value = stringElement.getAttribute("value");
        if (null == value) {
            LOG.error("expected \"value\" attribute of string is missing");
        } else {
            // xml:space="preserve" marks the whitespace of the CDATA text as significant under the
            // XML xml:space rule.
            stringElement.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
            CDATA cdata = new CDATA(value.getValue());
            // Index 0 puts the text before any existing content, and the attribute is dropped only
            // after it has been copied.
            stringElement.addContent(0, cdata);
            stringElement.removeAttribute("value");
            changed = true;
        }

        return changed;
    }

}
