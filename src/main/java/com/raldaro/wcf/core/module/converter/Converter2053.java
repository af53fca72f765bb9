package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * Adds the batchedSubmit property to the multipleSelection config of tables and moves any "submitActions"
 * to the table config as "selectionActions".
 */
public class Converter2053 extends BaseConverter
{
	@Override
	public boolean convert(final Element root, final List<String> warnings)
	{
		boolean changed = false;

		for (Element view : getDescendantsList(root, "view", "component", "wcf.table.tree-table"))
		{
			// The update runs before the flag is checked, so every table is processed even after
			// an earlier one reported a change.
			boolean tmpBool = updateViewComponent(view);
			if (!changed)
			{
				changed = tmpBool;
			}
		}

		for (Element view : getDescendantsList(root, "view", "component", "wcf.table.row-table"))
		{
			boolean tmpBool = updateViewComponent(view);
			if (!changed)
			{
				changed = tmpBool;
			}
		}
		return changed;
	}

	/**
	 * Without multipleSelection, a new one is added with batchedSubmit=false. With it,
	 * batchedSubmit=true is added when batchedSubmit is absent and either batchSelectionButtonName
	 * or submitActions is present. An existing batchedSubmit is kept.
	 */
	private static boolean updateViewComponent(final Element view)
	{
		boolean result = false;

		Element config = view.getChild("tree-config");

		List<Element> multiSel = getChildren(config, "property", "name", "multipleSelection");

		if (!multiSel.isEmpty())
		{
			// Only the first multipleSelection property is updated.
			Element selec = multiSel.get(0);

			/*
			 * Check if we have a "submitActions" list in the "multipleSelection" config. If it
			 * exists then move it to the table config as "selectionActions".
			 */

			// If batchedSubmit is not there
			List<Element> batchedSubmit = getChildren(selec, "property", "name", "batchedSubmit");

			if (batchedSubmit.isEmpty())
			{
				/*
				 * A batchSelectionButtonName property means batched submit is in use
				 */
				List<Element> buttonName = getChildren(selec, "property", "name", "batchSelectionButtonName");
				if (!buttonName.isEmpty())
				{
					result = true;
					createBatchedSubmitProperty(selec, "true");
				}

				if (!result)
				{
					List<Element> actions = getChildren(selec, "list-property", "name", "submitActions");
					if (!actions.isEmpty())
					{
						createBatchedSubmitProperty(selec, "true");
						result = true;
					}
				}
			}

			// Queried after the batchedSubmit step, which relies on submitActions still being
			// inside multipleSelection. Only the first submitActions list is moved.
			List<Element> actions = getChildren(selec, "list-property", "name", "submitActions");
			if (!actions.isEmpty())
			{
				Element element = actions.get(0);
				// Detached first because JDOM will not add an element that still has a parent.
				element.detach();
				element.setAttribute("name", "selectionActions");

				config.addContent(element);

				result = true;
			}

		}
		else
		{
			Element propertyEl = new Element("property");
			propertyEl.setAttribute("name", "multipleSelection");
			createBatchedSubmitProperty(propertyEl, "false");
			config.addContent(propertyEl);
			result = true;
		}
		return result;
	}

	private static void createBatchedSubmitProperty(Element multiSel, String value)
	{
		Element propertyEl;
		propertyEl = new Element("property");
		propertyEl.setAttribute("name", "batchedSubmit");

		Element booleanValue = new Element("boolean");
		booleanValue.setAttribute("value", value);

		// setContent replaces any existing content of the new property.
		propertyEl.setContent(booleanValue);
		multiSel.addContent(propertyEl);
	}
}
