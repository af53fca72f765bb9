/*
 * Renames the legacy renderer attributes valueType and valueList to value-type and value-list on
 * the renderer children of the root element. It also passes each rich-text-rv and string-rv
 * descendant to SettingsConverter2003.convertCdata, and returns true if any element was touched.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.settings.converter.SettingsConverter2003;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class Converter2058 extends BaseConverter
{

    private final static String VALUE_TYPE_OLD = "valueType";
    private final static String VALUE_LIST_OLD = "valueList";

    @Override
    public boolean convert(Element rootElement, List<String> logs)
    {
        boolean result = false;

        // Only direct children of the root element are checked, not deeper renderers.
        List<Element> renderers = BaseConverter.getChildren(rootElement, "renderer");
        for (Element renderer : renderers) {
            Attribute valueType = renderer.getAttribute(VALUE_TYPE_OLD);
            // A renderer without valueType is skipped as a whole, so a valueList on it alone is
            // left under its old name.
            if (valueType == null) {
                continue;
            }
            result = true;
            // The value is copied to the new name before the old attribute is removed, so it is
            // never lost.
            renderer.setAttribute("value-type", valueType.getValue());
            renderer.removeAttribute(VALUE_TYPE_OLD);

            Attribute valueList = renderer.getAttribute(VALUE_LIST_OLD);
            if (valueList != null) {
                renderer.setAttribute("value-list", valueList.getValue());
                renderer.removeAttribute(VALUE_LIST_OLD);
            }
        }

        List<Element> richtextRv = BaseConverter.getDescendantsList(rootElement, "rich-text-rv");
        for (Element element : richtextRv) {
            SettingsConverter2003.convertCdata(element);
            result = true;
        }

        List<Element> stringRv = BaseConverter.getDescendantsList(rootElement, "string-rv");
        for (Element element : stringRv) {
            SettingsConverter2003.convertCdata(element);
            result = true;
        }

        return result;
    }

}
