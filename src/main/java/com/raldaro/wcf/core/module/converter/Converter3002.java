/*
 * Only the first tree-config of each matching renderer is checked. Renderers without one, or that
 * already carry any table-render-mode value, are skipped, so a rerun adds nothing and returns
 * false.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * Adds a cooperative table-render-mode property to metric-bar renderers that have none.
 */
public class Converter3002
		extends BaseConverter {

	@Override
	public boolean convert(final Element root, final List<String> warnings) {

		boolean changed = false;
		for (Element renderer : getChildren(root, "renderer", "handler", "wcf.metric-bar")) {

			List<Element> list = getChildren(renderer, "tree-config");
			if (!list.isEmpty()) {

				Element config = list.get(0);

				List<Element> list1 = getChildren(config, "property", "name", "table-render-mode");
				if (list1.isEmpty()) {

					createTableRenderModeProperty(config);
					changed = true;
				}
			}
		}

		return changed;
	}

	private static void createTableRenderModeProperty(final Element rootConfig) {

		// The new property wraps an enum element with value cooperative and is appended after the
		// config's existing children.
		Element propertyEl = new Element("property");
		propertyEl.setAttribute("name", "table-render-mode");
		rootConfig.addContent(propertyEl);

		Element enumEl = new Element("enum");
		enumEl.setAttribute("value", "cooperative");
		propertyEl.addContent(enumEl);
	}
}
