/*
 * Rewrites the openNewWindow property of wcf.download-file tasks into an openPolicy enum property,
 * and reports whether any task was changed.
 */
package com.raldaro.wcf.core.module.converter;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class Converter3027 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element view : getDescendants(root, "task", "component", "wcf.download-file")) {
			Element config = view.getChild("config");
			// When getProperty returns null, the task is left untouched and does not set changed.
			Element openPolicyProperty = getProperty(config, "openNewWindow");
			if (openPolicyProperty != null) {
				changed = true;
				// openNewWindow must hold a boolean child. True becomes enum openNewWindow, false
				// openAsAttachment.
				openPolicyProperty.setAttribute("name", "openPolicy");
				Element booleanChild = openPolicyProperty.getChild("boolean");
				booleanChild.setName("enum");
				booleanChild.setAttribute("value", "true".equals(booleanChild.getAttributeValue("value")) ? "openNewWindow" : "openAsAttachment");
			}
		}
		// Stays false when no matching task held the property.
		return changed;
	}
}
