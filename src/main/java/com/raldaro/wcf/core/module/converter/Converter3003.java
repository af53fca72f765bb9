package com.raldaro.wcf.core.module.converter;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Adds a timeRange input binding to text nested views that have no inputs.
 */
public class Converter3003 extends BaseConverter {

	@Override
	public boolean convert(Element root, List<String> warnings) {
		boolean changed = false;

		List<Element> nestedViews = getDescendantsList(root, "view", "component", "wcf.report-text");

		for (Element nestedView : nestedViews) {
			Element inputs = nestedView.getChild("inputs");
			// Views that already have an inputs element are left unchanged, even when it holds no
			// timeRange entry.
			if (inputs == null) {
				Element entry = new Element("entry"); // no usage attribute
				entry.setAttribute("key", "timeRange");
				entry.setAttribute("data-type", "wcf:TimeRange");
				inputs = new Element("inputs");
				inputs.addContent(Collections.singletonList(entry));

				// insert the inputs at content index 2
				nestedView.addContent(2, inputs);
				changed = true;
			}
		}

		return changed;
	}

}
