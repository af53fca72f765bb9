/*
 * Renames each column's "filterable" property in tree-table and row-table configurations to
 * "simpleFilterable" and gives that column an "advancedFilterable" property set to false. It also
 * adds a "useCaching" property set to true to every topology configuration. The result is true if
 * either pass found something to act on.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter3017 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) {
		boolean changed = false;

		// Gathers the configurations of all six table component kinds into one list, so a single
		// loop converts them.
		List<Element> elements = new ArrayList<Element>();
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table.bean"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table.bean-cell-input"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.row-table"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.row-table.bean"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.row-table.bean-cell-input"));

		for (Element element : elements) {
			List<Element> columnsList = getDescendantsList(element, "property", "name", "columns");
			// A configuration without a "columns" property is left as it is, and only the first
			// match is used.
			if (columnsList.isEmpty()) continue;
			assert columnsList.size() == 1;
			List<Element> columns = getDescendantsList(columnsList.get(0), "list-item");
			for (Element columnItem : columns) {
				List<Element> filterableProps = getDescendantsList(columnItem, "property", "name", "filterable");
				if (!filterableProps.isEmpty()) {
					assert filterableProps.size() == 1;
					Element element1 = filterableProps.get(0);
					// Only the name changes, so the column keeps its old boolean value as the
					// simple filter setting.
					element1.setAttribute("name", "simpleFilterable");

					Element propEl = new Element("property");
					columnItem.addContent(propEl);
					propEl.setAttribute("name", "advancedFilterable");

					Element booleanEl = new Element("boolean");
					propEl.addContent(booleanEl);
					booleanEl.setAttribute("value", "false");

					changed = true;
				}
			}
		}

		elements = new ArrayList<Element>();
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.topology"));
		for (Element element : elements) {
			// The result is marked changed for every topology configuration found, whatever
			// addProperty does.
			addProperty(element, "useCaching", "boolean", "true");
			changed = true;
		}

		return changed;
	}
}
