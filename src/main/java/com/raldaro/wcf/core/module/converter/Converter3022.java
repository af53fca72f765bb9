/*
 * For top-level composite views of the portal, fixed portal and report builder components, removes
 * the "sizing" property and the "scrollbars" page option. It drops "pageOptions" entirely when
 * scrollbars was its last option.
 */
package com.raldaro.wcf.core.module.converter;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class Converter3022 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element view : getChildren(root, "composite-view")) {
			String component = view.getAttributeValue("component");
			if ("wcf.fixed-portal".equals(component) || "wcf.portal".equals(component) || "wcf.report-builder".equals(component)) {
				Element config = view.getChild("config");
				if (config != null) {
					Element sizing = getProperty(config, "sizing");
					if (sizing != null) {
						changed = true;
						config.removeContent(sizing);
					}
					Element options = getProperty(config, "pageOptions");
					if (options != null) {
						Element object = options.getChild("object");
						// Expects pageOptions to wrap an object child that holds the individual
						// options.
						Element scrollbars = getProperty(object, "scrollbars");
						if (scrollbars != null) {
							changed = true;
							object.removeContent(scrollbars);

							// For example, pageOptions holding only scrollbars disappears from the
							// configuration.
							if (object.getChildren().isEmpty()) {
								config.removeContent(options);
							}
						}
					}
				}
			}
		}
		return changed;
	}
}
