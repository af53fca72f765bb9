/*
 * Changes top-level associations with usage "hierarchyDomain" to usage "domain" and removes their
 * "subDomains" property. Domain associations lose their "order" property. Both kinds lose the
 * overview, summary, popup and drilldown view properties.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.util.JDOMUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Converter3025 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element child : getChildren(root, "association")) {
			String usage = child.getAttributeValue("usage");
			if ("hierarchyDomain".equals(usage)) {
				changed = true;
				child.setAttribute("usage", "domain");
				// The removal results are ignored because changed is already true for this branch.
				removeProperty(child, "subDomains");
				cleanDomainProperties(child);
			} else if ("domain".equals(usage)) {
				changed |= removeProperty(child, "order");
				changed |= cleanDomainProperties(child);
			}
		}
		return changed;
	}

	/**
	 * Tries all four removals and reports true if any one found its property.
	 */
	private static boolean cleanDomainProperties(Element element) {
		boolean changed = removeProperty(element, "overviewView");
		changed |= removeProperty(element, "summaryView");
		changed |= removeProperty(element, "popupView");
		changed |= removeProperty(element, "drilldownView");
		return changed;
	}

	/**
	 * Looks for the first property with this name anywhere under the config child and removes it
	 * from config. Returns whether one was found.
	 */
	private static boolean removeProperty(Element element, String name) {
		Element config = element.getChild("config");
		Iterator<Element> iter = JDOMUtils.getDescendants(config, "property", "name", name).iterator();
		if (iter.hasNext()) {
			Element property = iter.next();
			config.removeContent(property);
			return true;
		} else {
			return false;
		}
	}
}
