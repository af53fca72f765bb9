/*
 * Adds a background property to the overlayedIcons property in each wcf.icon renderer's
 * tree-config, unless one is already there. The new property holds a context-rv element whose
 * input-key is value. Only the first overlayedIcons property is examined, and renderers without a
 * tree-config are skipped.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2075 extends BaseConverter {
	private static final String TREE_CONFIG = "tree-config";
	private static final String PROPERTY = "property";
	private static final String NAME = "name";
	private static final String OVERLAYED_ICONS = "overlayedIcons";

	private static final String BACKGROUND = "background";

	@Override
	public boolean convert(Element root, List<String> warnings) {
		boolean changed = false;

		for (Element renderer : getChildren(root, "renderer", "handler", "wcf.icon")) {
			Element config = renderer.getChild(TREE_CONFIG);
			if (config != null) {
				List<Element> oIcons = getChildren(config, PROPERTY, NAME, OVERLAYED_ICONS);
				if (!oIcons.isEmpty()) {
					Element oIconsElem = oIcons.get(0);

					List<Element> oIconsProperties = getChildren(oIconsElem, PROPERTY, NAME, BACKGROUND);
					// This existence check stops repeated runs from adding a second background
					// property.
					if (oIconsProperties.isEmpty()) {
						Element background = new Element(PROPERTY);
						background.setAttribute(NAME, BACKGROUND);
						oIconsElem.addContent(background);

						// add contents to 'background' property
						Element contextRv = new Element("context-rv");
						contextRv.setAttribute("input-key", "value");
						background.addContent(contextRv);

						changed = true;
					}
				}
			}
		}

		return changed;
	}
}
