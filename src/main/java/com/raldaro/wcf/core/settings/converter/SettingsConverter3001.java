/*
 * Moves recognised root-level <option key value> elements into one new <config id="options">
 * element that wraps a <tree-config type="wcf.settings:Options">. Keys listed in OPTIONS become
 * typed properties through addProperty. The key "theme" and keys starting with "theme:" become
 * string entries under a single "themes" property. Unmatched options stay where they are. The new
 * block is inserted before the first <config>, otherwise before the first <bookmark>, otherwise
 * appended.
 */
package com.raldaro.wcf.core.settings.converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class SettingsConverter3001 extends BaseSettingsConverter {
    /**
     * Maps each convertible option key to the type name passed to addProperty; a key missing here
     * is converted only if it is a theme key.
     */
    private static final Map<String, String> OPTIONS = new HashMap<String, String>();
    static {
        OPTIONS.put("allowRendererInputTypeMismatch", "boolean");
        OPTIONS.put("allowRendererTypeConversion", "boolean");
        OPTIONS.put("alwaysShowLegacyConfigProperties", "boolean");
        OPTIONS.put("cachedLocale", "string");
        OPTIONS.put("cachedUserLocale", "string");
        OPTIONS.put("contextRvAdvancedMode", "boolean");
        OPTIONS.put("disablePersistence", "boolean");
        OPTIONS.put("disablePulseOnFatal", "boolean");
        OPTIONS.put("disableTreePDMode", "boolean");
        OPTIONS.put("editingLevel", "string");
        OPTIONS.put("enableChromeFrame", "boolean");
        OPTIONS.put("enableGoogleMaps", "boolean");
        OPTIONS.put("hideDeprecatedWarnings", "boolean");
        OPTIONS.put("includeIndividualScripts", "boolean");
        OPTIONS.put("initialView", "string");
        OPTIONS.put("inputsEditorAdvancedMode", "boolean");
        OPTIONS.put("keepAllFrames", "boolean");
        OPTIONS.put("locale", "string");
        OPTIONS.put("orientation", "string");
        OPTIONS.put("pageSize", "string");
        OPTIONS.put("portlet_selectByRole", "integer");
        OPTIONS.put("refresh", "integer");
        OPTIONS.put("showLegacyRvAttributes", "boolean");
        OPTIONS.put("temperatureUnit", "string");
        OPTIONS.put("timeZone", "string");
        OPTIONS.put("workingModule", "string");
    }

    /** {@inheritDoc} */
    @Override
    public boolean convert(@NotNull Element root, @NotNull List<String> warnings) {
        boolean changed = false;
        // The element is built up front but attached to root only if at least one option was
        // converted.
        Element options = new Element("tree-config");
        options.setAttribute("type", "wcf.settings:Options");
        Element themes = null;

        // The loop iterates a copy because matched options are removed from root during iteration.
        for (Element elem : new ArrayList<Element>(getChildren(root, "option"))) {
            String key = elem.getAttributeValue("key");
            String type = OPTIONS.get(key);
            if (type != null) {
                changed = true;
                root.removeContent(elem);
                // This key keeps its "integer" type but is stored under the name
                // typeViewSelectorOption.
                if ("portlet_selectByRole".equals(key)) {
                    key = "typeViewSelectorOption";
                }
                addProperty(options, key, type, elem.getAttributeValue("value"));
            } else if ("theme".equals(key) || key.startsWith("theme:")) {
                changed = true;
                root.removeContent(elem);
                // The themes property is created lazily, so it appears only when a theme option
                // exists.
                if (themes == null) {
                    themes = new Element("property");
                    themes.setAttribute("name", "themes");
                    options.addContent(themes);
                }
                // "theme:" is six characters long, so "theme:dark" yields "dark", while a bare
                // "theme" yields "default".
                String name = "theme".equals(key) ? "default" : key.substring(6);
                addProperty(themes, name, "string", elem.getAttributeValue("value"));
            }
        }

        if (changed) {
            Element config = new Element("config");
            config.setAttribute("id", "options");
            config.addContent(options);

            // Inserting at the index of the first config, or else the first bookmark, puts the
            // options block ahead of those elements.
            Element child = root.getChild("config");
            if (child == null) {
                // find bookmark
                child = root.getChild("bookmark");
            }
            if (child != null) {
                // insert options before first "config" or "bookmark" element
                root.addContent(root.indexOf(child), config);
            } else {
                // append options as last element
                root.addContent(config);
            }
        }
        return changed;
    }
}
