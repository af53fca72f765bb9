/*
 * Collects the tree-config of every row-table and tree-table view, plus the matching Root
 * config-override elements. It then gives each one that holds a multipleSelection property a
 * multiSelectControlPolicy enum. The enum depends on two inputs. The first is whether selectors
 * were shown, taken from the old boolean or from the presence of custom select-all buttons. The
 * second is whether isSelectorColumnSortable finds a sortable setting.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Adds a <code>multiSelectControlPolicy</code> property to the <code>multipleSelection</code> configuration of
 * row and tree tables, replacing the old <code>showSelectControls</code> property.
 */
public class Converter2074
		extends BaseConverter {

	@Override
	public boolean convert(Element theRoot, List<String> theWarnings) {
		boolean changed = false;

		List<Element> theMultipleSelectionConfigs = new ArrayList<>();

		for (Element e : getDescendantsList(theRoot, "view", "component", "wcf.table.row-table")) {
			theMultipleSelectionConfigs.addAll(getChildren(e, "tree-config"));
		}

		for (Element e : getDescendantsList(theRoot, "view", "component", "wcf.table.tree-table")) {
			theMultipleSelectionConfigs.addAll(getChildren(e, "tree-config"));
		}

		// Config overrides act as the root config themselves, so they are added directly rather
		// than through a tree-config child.
		theMultipleSelectionConfigs.addAll(getDescendantsList(theRoot, "config-override", "type", "component.wcf.table.row-table:Root"));
		theMultipleSelectionConfigs.addAll(getDescendantsList(theRoot, "config-override", "type", "component.wcf.table.tree-table:Root"));

		for (Element rootConfig : theMultipleSelectionConfigs) {
			List<?> children = getChildren(rootConfig, "property", "name", "multipleSelection");

			if (!children.isEmpty()) {

				// Only the first multipleSelection property is converted, and this assertion is
				// checked only when assertions are enabled.
				assert (children.size() == 1);

				// Replace <property name="showSelectControls"> with <property name="multiSelectControlPolicy">

				Element multiSelectionConfig = (Element) children.get(0);
				children = getChildren(multiSelectionConfig, "property", "name", "showSelectControls");


				if (!children.isEmpty()) {
					Element el = (Element) children.get(0);
					// Assumes the old property holds a boolean child; otherwise get(0) fails on an
					// empty list.
					Element boolEl = getChildren(el, "boolean").get(0);

					String newEnumValue;
					// Mapping: shown and sortable gives toolbar, shown and not sortable gives
					// toolbarAndColumnHeader, not shown and sortable gives hidden, and anything
					// else gives columnHeader. Any value other than the exact string true counts
					// as not shown.
					if ("true".equals(boolEl.getAttributeValue("value"))) {
						if (isSelectorColumnSortable(rootConfig)) {
							newEnumValue = "toolbar";
						} else {
							newEnumValue = "toolbarAndColumnHeader";
						}
					} else {
						if (isSelectorColumnSortable(rootConfig)) {
							newEnumValue = "hidden";
						} else {
							newEnumValue = "columnHeader";
						}
					}

					Element property = createControlPolicy(newEnumValue);
					multiSelectionConfig.addContent(property);

					// The new policy is appended before the old property is detached, so it ends
					// up after multipleSelection's remaining children.
					el.detach();
					changed = true;
				} else if (hasCustomButton(multiSelectionConfig)) {
					String newEnumValue;
					if (isSelectorColumnSortable(rootConfig)) {
						newEnumValue = "toolbar";
					} else {
						newEnumValue = "toolbarAndColumnHeader";
					}

					changed = true;
					Element property = createControlPolicy(newEnumValue);
					multiSelectionConfig.addContent(property);
				} else {
					String newEnumValue;
					if (isSelectorColumnSortable(rootConfig)) {
						newEnumValue = "hidden";
					} else {
						newEnumValue = "columnHeader";
					}

					changed = true;
					Element property = createControlPolicy(newEnumValue);
					multiSelectionConfig.addContent(property);
				}
			}
		}

		return changed;
	}

	@NotNull
	private static Element createControlPolicy(@NotNull String enumValue) {
		Element property = new Element("property");
		property.setAttribute("name", "multiSelectControlPolicy");

		Element enumProp = new Element("enum");
		enumProp.setAttribute("value", enumValue);
		property.addContent(enumProp);
		return property;
	}

	private static boolean hasCustomButton(@NotNull Element element) {

		List<?> children = getChildren(element, "property", "name", "selectAllButtonName");

		if (children.isEmpty()) {
			children = getChildren(element, "property", "name", "unSelectAllButtonName");
			return !children.isEmpty();
		}

		return true;
	}

	/**
	 * Only the presence of a sortable property under selectorColumnConfiguration matters; its
	 * value is never read.
	 */
	private static boolean isSelectorColumnSortable(@NotNull Element root) {
		List<Element> children = getChildren(root, "property", "name", "selectorColumnConfiguration");
		if (!children.isEmpty()) {
			children = getChildren(children.get(0), "property", "name", "sortable");
			if (!children.isEmpty()) {
				return true;
			}
		}

		return false;
	}
}
