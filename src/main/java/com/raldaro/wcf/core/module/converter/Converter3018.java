/*
 * Moves each list-item of a tree table's "labelOnlyTypes" property into its "dataTypeChildren"
 * property, creating that property if needed. Each moved item gets a "labelOnlyConfiguration"
 * property built from its own label and isSelectable properties. If dataTypeChildren already holds
 * a data-object-type with the same datasource-type and data-type, that configuration is appended
 * to the existing entry instead. Every tree table configuration also gets
 * "childrenNodeAutoDiscoveryLegacy" set to true. Matching on several attributes at once goes
 * through a private JDOM filter and a list-returning descendant search.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.util.collections.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.AbstractFilter;
import org.jetbrains.annotations.NotNull;

public class Converter3018 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) {
		boolean changed = false;

		List<Element> elements = new ArrayList<Element>();
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table.bean"));
		elements.addAll(getConfigurationFromViewsAndOverrides(root, "wcf.table.tree-table.bean-cell-input"));

		for (Element element : elements) {
			List<Element> labelOnlyTypesList = getDescendantsList(element, "property", "name", "labelOnlyTypes");
			if (!labelOnlyTypesList.isEmpty()) {
				List<Element> dataTypeChildrenList = getDescendantsList(element, "property", "name", "dataTypeChildren");
				Element dataTypeChildren;
				if (dataTypeChildrenList.isEmpty()) {
					dataTypeChildren = new Element("property");
					dataTypeChildren.setAttribute("name", "dataTypeChildren");
					element.addContent(dataTypeChildren);
				} else {
					dataTypeChildren = dataTypeChildrenList.get(0);
				}

				Element labelOnlyType = labelOnlyTypesList.get(0);

				List<?> list = labelOnlyType.getChildren("list-item");
				// The copy is needed because detaching each item changes the live child list of
				// labelOnlyTypes while it is being walked.
				list = new ArrayList<>(list);
				for (Object item : list) {
					Element listItem = (Element) item;
					// The item must be detached before it can be added under dataTypeChildren,
					// since a JDOM element can have only one parent.
					listItem.detach();

					List<Element> types = getDataTypeForSpecifiedLabelOnlyType(dataTypeChildren, listItem);
					if (!types.isEmpty()) {
						// The match is a data-object-type; its parent is the property and its
						// grandparent is the list-item entry that receives the new configuration.
						Element existingListItem = (Element) types.get(0).getParent().getParent();
						existingListItem.addContent(createNewLabelOnlyConfig(listItem));
					} else {
						// The item is added before its configuration is built, so a later item
						// with the same datasource-type and data-type matches it. For example, two
						// items for the same type end up as one entry with two
						// labelOnlyConfiguration properties.
						dataTypeChildren.addContent(listItem);
						listItem.addContent(createNewLabelOnlyConfig(listItem));
					}
				}

				labelOnlyType.detach();
			}

			// This property is added to every tree table configuration, with or without
			// labelOnlyTypes, so changed is true whenever one exists.
			Element prop = new Element("property");
			prop.setAttribute("name", "childrenNodeAutoDiscoveryLegacy");
			Element bool = new Element("boolean");
			bool.setAttribute("value", "true");
			prop.addContent(bool);
			element.addContent(prop);

			changed = true;
		}

		return changed;
	}

	/**
	 * Expects the list-item's first child to be a property whose first child is the
	 * data-object-type, and matches only on its two attributes.
	 */
	private static List<Element> getDataTypeForSpecifiedLabelOnlyType(Element dataTypeChildren, Element listItem) {
		final Element propType = (Element) listItem.getChildren().get(0);
		final Element dataType = (Element) propType.getChildren().get(0);
		List<Pair<String, String>> attrs = new ArrayList<Pair<String, String>>();
		attrs.add(Pair.make("datasource-type", dataType.getAttributeValue("datasource-type")));
		attrs.add(Pair.make("data-type", dataType.getAttributeValue("data-type")));
		return getDescendantsList(dataTypeChildren, "data-object-type", attrs);
	}

	private static Element createNewLabelOnlyConfig(Element listItem) {
		Element labelOnlyConfiguration = new Element("property");
		labelOnlyConfiguration.setAttribute("name", "labelOnlyConfiguration");
		// A label property is required here; the label is moved, not copied, out of the list item.
		Element label = getDescendantsList(listItem, "property", "name", "label").get(0);
		label.detach();
		labelOnlyConfiguration.addContent(label);
		List<Element> isSelectable = getDescendantsList(listItem, "property", "name", "isSelectable");
		if (!isSelectable.isEmpty()) {
			isSelectable.get(0).detach();
			labelOnlyConfiguration.addContent(isSelectable.get(0));
		}
		return labelOnlyConfiguration;
	}

	/**
	 * Collects the matches into a list so that callers can detach or add elements afterwards
	 * without disturbing the iteration.
	 */
	private static List<Element> getDescendantsList(Element element, String elementName, List<Pair<String, String>> attrs) {
		Iterator<Element> iterator = element.getDescendants(new ElementAttributesFilter(elementName, attrs));

		List<Element> descendants = new ArrayList<Element>();
		while (iterator.hasNext()) {
			Element descendant = iterator.next();
			descendants.add(descendant);
		}
		return descendants;
	}

	/**
	 * Matches elements with the given name whose attributes equal every listed pair; an empty list
	 * matches on the name alone.
	 */
	private static class ElementAttributesFilter extends AbstractFilter {
		private final String elementName;
		private List<Pair<String, String>> attrs;

		private ElementAttributesFilter(String elementName, @NotNull List<Pair<String, String>> attrs) {
			this.elementName = elementName;
			this.attrs = attrs;
		}

		@Override
		public boolean matches(Object object) {
			if (!(object instanceof Element)) {
				return false;
			}

			Element element = (Element) object;
			if (!element.getName().equals(elementName)) {
				return false;
			}

			for (Pair<String, String> attr : attrs) {
				// An absent attribute yields null, which never equals the expected value, so the
				// element is rejected.
				if (!attr.getSecond().equals(element.getAttributeValue(attr.getFirst())))
					return false;
			}
			return true;
		}
	}
}
