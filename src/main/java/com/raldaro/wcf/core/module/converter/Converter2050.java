/*
 * Moves the window child of each wcf.iterator composite view into a new iteratedView property in
 * the view's tree-config. The window's view attribute, size and scrollbars, plus the properties of
 * its own tree-config, become children of iteratedView; a layout property goes to the view's
 * tree-config instead.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Converter2050 extends BaseConverter
{
	@Override
	public boolean convert(final Element root, final List<String> warnings)
	{
		boolean changed = false;

		// Convert wcf.iterator window property to config
		for (Element view: getDescendantsList(root, "composite-view", "component", "wcf.iterator"))
		{
			Element window = view.getChild("window");
			if (window != null)
			{
				Element config = view.getChild("tree-config");
				// The window is detached first, but its attributes and children remain readable
				// for the steps below.
				view.removeContent(window);
				Element iteratedView = new Element("property");
				iteratedView.setAttribute("name", "iteratedView");
				config.addContent(iteratedView);
				addProperty(iteratedView, "view", "view-ref", window.getAttributeValue("view"));
				Element size = window.getChild("size");
				if (size != null)
				{
					addLengthProperty(iteratedView, size, true);
					addLengthProperty(iteratedView, size, false);
				}
				String scrollbars = window.getAttributeValue("scrollbars");
				if (scrollbars != null)
					addProperty(iteratedView, "scrollbars", "enum", scrollbars);
				Element windowConfig = window.getChild("tree-config");
				if (windowConfig != null)
				{
					// A copy is iterated because each property is detached from windowConfig
					// inside the loop, which JDOM requires before the property can be added
					// elsewhere.
					for (Element property: new ArrayList<Element>(getChildren(windowConfig, "property")))
					{
						windowConfig.removeContent(property);
						if ("layout".equals(property.getAttributeValue("name")))
							config.addContent(property);
						else
							iteratedView.addContent(property);
					}
				}
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Turns one dimension of size into a length property. For example, width=200 with
	 * width-unit=px gives property width holding length value=200 unit=px. A missing dimension
	 * adds nothing, and a missing unit simply omits the unit attribute.
	 */
	private static void addLengthProperty(Element config, Element size, boolean width)
	{
		String name = width ? "width" : "height";
		String value = size.getAttributeValue(name);
		if (value != null)
		{
			Element propElm = new Element("property");
			propElm.setAttribute("name", name);
			Element valueElm = new Element("length");
			valueElm.setAttribute("value", value);
			String unit = size.getAttributeValue(name + "-unit");
			if (unit != null)
				valueElm.setAttribute("unit", unit);
			propElm.addContent(valueElm);
			config.addContent(propElm);
		}
	}
}
