/*
 * Adds "useLegacySizing" set to true to the "popupOptions" object of every top-level view except
 * wcf.external ones and of every top-level composite view. The popupOptions property and its
 * object are created when missing.
 */
package com.raldaro.wcf.core.module.converter;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class Converter3023 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element view : getChildren(root, "view")) {
			if (!"wcf.external".equals(view.getAttributeValue("component"))) {
				changed = true;
				convertView(view);
			}
		}
		for (Element view : getChildren(root, "composite-view")) {
			// Every composite view counts as changed, with no component check.
			changed = true;
			convertView(view);
		}
		return changed;
	}

	private static void convertView(Element view) {
		Element config = getViewConfig(view);

		Element popupOptions = getProperty(config, "popupOptions");
		Element object;
		// A new popupOptions wraps an empty object that then receives the legacy sizing flag.
		if (popupOptions == null) {
			popupOptions = new Element("property");
			popupOptions.setAttribute("name", "popupOptions");
			object = new Element("object");
			popupOptions.addContent(object);
			config.addContent(popupOptions);
		} else {
			object = popupOptions.getChild("object");
		}
		addProperty(object, "useLegacySizing", "boolean", "true");
	}
}
