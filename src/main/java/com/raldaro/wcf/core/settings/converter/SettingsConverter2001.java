package com.raldaro.wcf.core.settings.converter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Converter for file format 2001.
 * <p/>
 * Updated:
 * Convert all &lt;string-rv/&gt; elements so their "value" attribute becomes a CDATA child.
 */
public class SettingsConverter2001 extends BaseSettingsConverter {
    private static final Log LOG = LogFactory.getLog(SettingsConverter2001.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        boolean changed = false;

        // Matches string-rv elements at any depth. The result is true if at least one of them had
        // a value attribute.
        List<Element> states = getDescendantsList(root, "string-rv");
        for (Element stringRv : states) {
            if (updateStringRv(stringRv)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Updates given static string element into current format. Strings values are now stored as CDATA.
     *
     * @param stringRv static string element
     * @return true if static string was updated, otherwise false
     */
    public static boolean updateStringRv(Element stringRv) {
        // A missing value attribute is logged and the element is left as is, returning false.
        boolean changed = false;

        Attribute value = stringRv.getAttribute("value");
        if (null == value) {
            LOG.error("expected \"value\" attribute of string-rv is missing");
        } else {
            CDATA cdata = new CDATA(value.getValue());
            // Index 0 puts the text before any existing content. The attribute is removed only
            // after its value has been copied.
            stringRv.addContent(0, cdata);
            stringRv.removeAttribute("value");
            changed = true;
        }

        return changed;
    }

}
