package com.raldaro.wcf.core.settings.converter;

import java.util.List;

import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;

/**
 * Converter for file format 2003.
 * <p/>
 * Updated:
 * Add xml:space attribute to all &lt;rich-text/&gt; elements. Move the CDATA of all &lt;rich-text-rv/&gt;
 * and &lt;string-rv/&gt; elements into a &lt;value/&gt; child preserving white space.
 */
public class SettingsConverter2003 extends BaseSettingsConverter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        // Changed is true whenever any rich-text, rich-text-rv or string-rv element exists, even
        // one that already had the attribute.
        boolean changed = false;

        List<Element> richTextChildren = getDescendantsList(root, "rich-text");
        for (Element element : richTextChildren) {
            addXmlSpaceAttribute(element);
            changed = true;
        }

        List<Element> richTextRvChildren = getDescendantsList(root, "rich-text-rv");
        for (Element element : richTextRvChildren) {
            // convertCdata removes the xml:space set here, so rv elements end up carrying it only
            // on their new value child.
            addXmlSpaceAttribute(element);
            convertCdata(element);
            changed = true;
        }

        List<Element> stringRvChildren = getDescendantsList(root, "string-rv");
        for (Element element : stringRvChildren) {
            addXmlSpaceAttribute(element);
            convertCdata(element);
            changed = true;
        }

        return changed;
    }

    /**
     * Adds <em>xml:space="preserve"</em> attribute to given string element.
     *
     * @param stringElement string element
     */
    public static void addXmlSpaceAttribute(Element stringElement) {
        stringElement.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
    }

    /**
     * Converts element containing CDATA.
     * <p/>
     * Removes the <em>xml:space</em> attribute of the element and moves its first CDATA child
     * (or a single space CDATA if there is none) into a new first child
     * <em>&lt;value xml:space="preserve"&gt;</em>.
     *
     * @param element element containing CDATA
     */
    public static void convertCdata(Element element) {
        element.removeAttribute("space", Namespace.XML_NAMESPACE);

        CDATA cdata = null;
        List<?> contents = element.getContent();
        // The search stops at the first CDATA, and the removal happens after the loop, so the
        // content list is not changed while it is iterated. Later CDATA children stay where they
        // are.
        for (Object o : contents) {
            Content content = (Content) o;
            if (content instanceof CDATA) {
                cdata = (CDATA) content;
                break;
            }
        }
        // Elements without CDATA get a single-space value, so value is never empty.
        if (cdata == null) {
            cdata = new CDATA(" ");
        }
        element.removeContent(cdata);
        Element value = new Element("value");
        value.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
        value.addContent(cdata);
        // Value becomes the first child, ahead of any remaining content.
        element.addContent(0, value);
    }
}
