/*
 * Rewrites each "is-set" condition as "not" wrapping an "is-null" element, moving its path
 * attribute into a "data-path" child. It renames each "icon" element whose parent is neither
 * module nor type-mapping to "icon-ref". It also renames each association whose usage is not
 * "message" to the usage followed by "-association".
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3019 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) {
		boolean changed = false;
		for (Element isSet : getDescendantsList(root, "is-set")) {
			String path = isSet.getAttributeValue("path");
			if (path != null) {
				isSet.removeAttribute("path");
				Element dataPath = new Element("data-path");
				dataPath.setAttribute("path", path);
				isSet.addContent(dataPath);
			}

			// The parent is read first because detach clears it. The new "not" element is appended
			// last in the parent, so the condition's position among its siblings changes.
			Element parent = isSet.getParentElement();
			isSet.setName("is-null");
			isSet.detach();
			Element notElement = new Element("not");
			notElement.addContent(isSet);
			parent.addContent(notElement);
			changed = true;
		}
		for (Element icon : getDescendantsList(root, "icon")) {
			String parentName = icon.getParentElement().getName();
			if (!"module".equals(parentName) && !"type-mapping".equals(parentName)) {
				icon.setName("icon-ref");
				changed = true;
			}
		}
		for (Element assn : getDescendantsList(root, "association")) {
			String usage = assn.getAttributeValue("usage");
			if (!"message".equals(usage)) {
				// For example, usage "domain" becomes "domain-association". A missing usage gives
				// "null-association".
				assn.setName(usage+"-association");
				changed = true;
			}
		}
		return changed;
	}
}
