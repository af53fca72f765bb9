/*
 * Adds "scrollbars" set to "hidden" to form and wizard views anywhere in the tree that lack it. It
 * also renames top-level elements named by a typed association back to plain "association",
 * leaving their usage attribute as it is.
 */
package com.raldaro.wcf.core.module.converter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class Converter3024 extends BaseConverter {
	/**
	 * Names outside this set, for example "message-association", keep their name.
	 */
	private static final Set<String> ASSOCIATIONS = new HashSet<String>(Arrays.asList("action-association", "activity-association", "alarm-association", "category-association", "custom-association", "domain-association", "edge-association", "node-association", "question-association", "tab-association"));

	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element child : getDescendants(root, "view")) {
			String component = child.getAttributeValue("component");
			if ("wcf.form".equals(component) || "wcf.wizard".equals(component)) {
				// Expects every form and wizard view to have a config child.
				Element config = child.getChild("config");
				Element scrollbars = getProperty(config, "scrollbars");
				if (scrollbars == null) {
					addProperty(config, "scrollbars", "enum", "hidden");
					changed = true;
				}
			}
		}

		// Only direct children of the root are renamed.
		for (Element child : getChildren(root)) {
			String name = child.getName();
			if (ASSOCIATIONS.contains(name)) {
				child.setName("association");
				changed = true;
			}
		}

		return changed;
	}
}
