/*
 * Converts "dropDownModeEnabled" booleans to an enum, and turns the "…Id" string properties of
 * domain associations into reference elements. It rewrites the level enum of top-level message
 * associations as a "data-object-rv" pointing at the types datasource. It then hands the root
 * configuration and each "config-override" element to SettingsConverter3003.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.settings.converter.SettingsConverter3003;

import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;

public class Converter3020 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) {
		boolean changed = false;
		for (Element dropDownModeEnabled : getDescendantsList(root, "property", "name", "dropDownModeEnabled")) {
			// Properties without a boolean child are skipped. Any value other than exactly "true",
			// including a missing one, becomes "off".
			Element child = dropDownModeEnabled.getChild("boolean");
			if (child != null) {
				// True becomes labelMode, false off.
				child.setName("enum");
				child.setAttribute("value", "true".equals(child.getAttributeValue("value")) ? "labelMode" : "off");
				changed = true;
			}
		}
		for (Element domainAssn : getDescendantsList(root, "domain-association", "usage", "domain")) {
			// The flag is threaded through each call, so one successful reference keeps it true.
			changed = createReference(domainAssn, "icon", "icon-ref", changed);
			changed = createReference(domainAssn, "overviewView", "view-ref", changed);
			changed = createReference(domainAssn, "summaryView", "view-ref", changed);
			changed = createReference(domainAssn, "popupView", "view-ref", changed);
			changed = createReference(domainAssn, "drilldownView", "view-ref", changed);
		}
		for (Element message : getChildren(root, "association", "usage", "message")) {
			// Takes the first "level" property of the association's tree-config and expects one to
			// exist.
			Element property = getChildren(message.getChild("tree-config"), "property", "name", "level").iterator().next();
			Element value = property.getChild("enum");
			if (value != null) {
				String level = value.getAttributeValue("value");
				value.setName("data-object-rv");
				value.removeAttribute("value");
				value.setAttribute("datasource-type", "types");
				value.setAttribute("datasource-id", "default");
				// For example, level "warning" becomes unique-id
				// "static:wcf:MessageLevel|warning".
				value.setAttribute("unique-id", "static:wcf:MessageLevel|"+level);
				changed = true;
			}
		}
		changed |= SettingsConverter3003.convertConfiguration(root);
		for (Element object : getDescendantsList(root, "config-override")) {
			SettingsConverter3003.convertProperties(object);
			// Every config-override counts as changed, whether or not convertProperties alters it.
			changed = true;
		}

		return changed;
	}

	/**
	 * For property "icon", this finds the first "iconId" property, renames it to "icon", and
	 * replaces its string child with an icon-ref element whose value is the string's text. Returns
	 * true if a property was found, otherwise the incoming flag.
	 */
	private static boolean createReference(Element domainAssn, String property, String elementType, boolean changed) {
		String oldProperty = property + "Id";
		Iterator<Element> it = getDescendants(domainAssn, "property", "name", oldProperty).iterator();
		if (it.hasNext()) {
			Element prop = it.next();
			prop.setAttribute("name", property);
			Element value = prop.getChild("string");
			value.detach();
			// Expects the first content node of the string element to be CDATA.
			CDATA id = (CDATA) value.getContent().get(0);
			Element replacement = new Element(elementType);
			replacement.setAttribute("value", id.getValue());
			prop.addContent(replacement);
			changed = true;
		}
		return changed;
	}
}
