/*
 * Runs three passes over a configuration tree: a blanket rename of list-property elements, then
 * one pass for row tables and one for tree tables. Each table pass collects root configs through
 * getConfigurationFromViewsAndOverrides for three component ids. For each config it picks one of
 * two outcomes, creating the container when it is missing. One is a selectionConfiguration with
 * showRadiobuttons set true; the other is a multipleSelection with showCheckboxes set false. The
 * old selector setting is removed only in the radio-button case.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter3000 extends BaseConverter {

	/**
	 * The plain, bean and bean-cell-input row-table variants all get the same selector conversion.
	 */
	private static final String[] TABLE_COMPONENTS = {"wcf.table.row-table", "wcf.table.row-table.bean",
			"wcf.table.row-table.bean-cell-input"};

	private static final String[] TREE_TABLE_COMPONENTS = {"wcf.table.tree-table", "wcf.table.tree-table.bean",
			"wcf.table.tree-table.bean-cell-input"};

	/*
	* Renames list-property elements to property, and replaces the old selector settings of tables
	* with selectionConfiguration:showRadiobuttons, otherwise with multipleSelection:showCheckboxes
	* */

	@Override
	public boolean convert(Element root, List<String> warnings) {

		boolean changed = false;

		// Renaming comes first so that the table passes, which look only for property elements,
		// also find settings written as list-property. Every rename counts as a change.
		List<Element> allListProperties = getDescendantsList(root, "list-property");
		for (Element element : allListProperties) {
			element.setName("property");
			changed = true;
		}

		if (convertTables(root)) {
			changed = true;
		}

		if (convertTreeTables(root)) {
			changed = true;
		}

		return changed;

	}

	private static boolean convertTables(Element theRoot) {

		boolean changed = false;
		List<Element> multipleSelectionConfigs = new ArrayList<>();

		for (String tableComponent : TABLE_COMPONENTS) {
			multipleSelectionConfigs.addAll(getConfigurationFromViewsAndOverrides(theRoot, tableComponent));
		}

		for (Element rootConfig : multipleSelectionConfigs) {
			List<Element> selectorColumnConfig = getChildren(rootConfig, "property", "name", "selectorColumnConfiguration");

			// Only the presence of the visible property decides the outcome; its value is not
			// read. Example: a selectorColumnConfiguration containing visible gives
			// showRadiobuttons true and the visible property is detached, while one without it
			// gives showCheckboxes false.
			if(!selectorColumnConfig.isEmpty()) {
				assert(selectorColumnConfig.size() == 1);

				List<Element> children = getChildren(selectorColumnConfig.get(0), "property", "name", "visible");
				if(!children.isEmpty()) {
					assert(children.size() == 1);

					// replace old selectorColumnConfiguration:visible config with new selectionConfiguration:showRadiobuttons
					createShowRadioButtons(rootConfig);
					children.get(0).detach();
				} else {
					// selectorColumnConfig exists but visible property is missing
					createShowCheckboxes(rootConfig);
				}
			} else {
				// selectorColumnConfig property is missing
				createShowCheckboxes(rootConfig);
			}

			// Every collected config is edited on one branch or another, so the pass reports a
			// change whenever at least one config was found.
			changed = true;
		}

		return changed;
	}

	private static boolean convertTreeTables(Element theRoot) {

		boolean changed = false;
		List<Element> multipleSelectionConfigs = new ArrayList<>();

		for (String tableComponent : TREE_TABLE_COMPONENTS) {
			multipleSelectionConfigs.addAll(getConfigurationFromViewsAndOverrides(theRoot, tableComponent));
		}

		for (Element rootConfig : multipleSelectionConfigs) {
			// Tree tables use a top-level showSelectors property instead of
			// selectorColumnConfiguration, and again only its presence matters.
			List<Element> showSelectors = getChildren(rootConfig, "property", "name", "showSelectors");

			if(!showSelectors.isEmpty()) {
				assert(showSelectors.size() == 1);
				// replace old showSelectors property with new selectionConfiguration:showRadiobuttons
				createShowRadioButtons(rootConfig);
				showSelectors.get(0).detach();
			} else {
				createShowCheckboxes(rootConfig);
			}

			changed = true;
		}

		return changed;
	}

	/**
	 * Returns the first selectionConfiguration property, or appends a new empty one to treeConfig
	 * and returns that.
	 */
	private static Element getOrCreateSelectionConfig(Element treeConfig) {
		List<Element> selectionConfigurationConfig = getChildren(treeConfig, "property", "name", "selectionConfiguration");

		if (selectionConfigurationConfig.isEmpty()) {
			Element propertyEl = new Element("property");
			propertyEl.setAttribute("name", "selectionConfiguration");
			treeConfig.addContent(propertyEl);

			return propertyEl;
		}

		return selectionConfigurationConfig.get(0);
	}

	/**
	 * Follows the same lookup-or-append rule as getOrCreateSelectionConfig, but for
	 * multipleSelection.
	 */
	private static Element getOrCreateMultipleSelectionConfig(Element treeConfig) {
		List<Element> multipleSelectionConfigurationConfig = getChildren(treeConfig, "property", "name", "multipleSelection");

		if (multipleSelectionConfigurationConfig.isEmpty()) {
			Element propertyEl = new Element("property");
			propertyEl.setAttribute("name", "multipleSelection");
			treeConfig.addContent(propertyEl);

			return propertyEl;
		}

		return multipleSelectionConfigurationConfig.get(0);
	}

	private static void createShowRadioButtons(Element rootConfig) {
		Element selectionConfig = getOrCreateSelectionConfig(rootConfig);

		List<Element> radiobuttons = getChildren(selectionConfig, "property", "name", "showRadiobuttons");
		Element boolEl;
		if (radiobuttons.isEmpty()) {
			Element propertyEl = new Element("property");
			propertyEl.setAttribute("name", "showRadiobuttons");
			selectionConfig.addContent(propertyEl);

			boolEl = new Element("boolean");
			propertyEl.addContent(boolEl);

		} else {

			// Reuses the first child of an existing showRadiobuttons property as its boolean, so
			// that property must have at least one child element.
			boolEl = (Element) radiobuttons.get(0).getChildren().get(0);
			boolEl.setAttribute("value", "false");
		}

		// Whichever branch ran, the radio-button flag ends up true.
		boolEl.setAttribute("value", "true");
	}

	private static void createShowCheckboxes(Element rootConfig) {
		Element selectionConfig = getOrCreateMultipleSelectionConfig(rootConfig);

		List<Element> checkboxes = getChildren(selectionConfig, "property", "name", "showCheckboxes");
		Element boolEl;
		if (checkboxes.isEmpty()) {
			Element propertyEl = new Element("property");
			propertyEl.setAttribute("name", "showCheckboxes");
			selectionConfig.addContent(propertyEl);

			boolEl = new Element("boolean");
			propertyEl.addContent(boolEl);

		} else {
			boolEl = (Element) checkboxes.get(0).getChildren().get(0);
			boolEl.setAttribute("value", "false");
		}

		// Checkboxes end up switched off whether the property was new or already existed.
		boolEl.setAttribute("value", "false");
	}

}
