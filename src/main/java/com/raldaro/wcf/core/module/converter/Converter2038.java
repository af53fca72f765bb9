/*
 * Rewrites palette theme references and turns off table customization. A theme-rv element whose
 * path starts with palette is switched to the componentPalette style if it is either the chart
 * style of wcf.chart or fillPalette with no component. Afterwards each row-table and tree-table
 * view gets allowCustomization set to false in its tree-config, which is created when absent.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Fixes:
 * 
 * <ul>
 * <li>Converts palette theme references of charts and fill palettes to the componentPalette style.
 * <li>Disable the column editor button in tables.
 * </ul>
 */
public class Converter2038 extends BaseConverter {

	@SuppressWarnings("unchecked")
	public boolean convert(Element root, List<String> warnings) {

		boolean madeChanges = false;

		for (Iterator<Element> it = getDescendants(root, "theme-rv").iterator(); it.hasNext();) {
			Element ref = it.next();
			String compAttr = ref.getAttributeValue("component");
			String styleAttr = ref.getAttributeValue("style");
			String pathAttr = ref.getAttributeValue("path");
			if ("wcf.chart".equals(compAttr)) {
				if ("chart".equals(styleAttr)) {
					if (pathAttr != null && pathAttr.startsWith("palette")) {
						ref.setAttribute("style", "componentPalette");
						// For charts the component attribute is set to an empty string.
						// fillPalette references keep theirs, which is already empty or absent.
						ref.setAttribute("component", "");
						madeChanges = true;
					}
				}
			} else if (("".equals(compAttr) || compAttr == null) && "fillPalette".equals(styleAttr)) {
				if (pathAttr != null && pathAttr.startsWith("palette")) {
					ref.setAttribute("style", "componentPalette");
					madeChanges = true;
				}
			}
		}

		List<Iterable<Element>> elements = new ArrayList<Iterable<Element>>();
		elements.add(getDescendantsList(root, "view", "component", "wcf.table.row-table"));
		elements.add(getDescendantsList(root, "view", "component", "wcf.table.tree-table"));
		for (Iterator j = elements.iterator(); j.hasNext();) {
			Iterable<Element> views = (Iterable<Element>) j.next();
			for (Iterator i = views.iterator(); i.hasNext();) {
				Element view = (Element) i.next();
				Element treeConfig = view.getChild("tree-config");
				// A table without a tree-config gets one, before its first window, so that its
				// column editor button is disabled too.
				if (treeConfig == null) {
					treeConfig = new Element("tree-config");
					Element window = view.getChild("window");
					// The new tree-config goes just before the first window child, or at the end
					// of the content when there is no window.
					view.addContent(window != null ? view.indexOf(window) : view.getContentSize(), treeConfig);
				}
				// An existing allowCustomization property is updated through its boolean child.
				// Otherwise a property holding boolean false is appended to tree-config.
				List<Element> list = getDescendantsList(treeConfig, "property", "name", "allowCustomization");
				if (!list.isEmpty()) {
					list.get(0).getChild("boolean").setAttribute("value", "false");
				} else {
					Element newProperty = new Element("property");
					newProperty.setAttribute("name", "allowCustomization");
					Element booleanValue = new Element("boolean");
					booleanValue.setAttribute("value", "false");
					newProperty.addContent(booleanValue);
					treeConfig.addContent(newProperty);
				}
				// Every matched table counts as a change, even when allowCustomization was already
				// false.
				madeChanges = true;
			}
		}
		return madeChanges;
	}
}
