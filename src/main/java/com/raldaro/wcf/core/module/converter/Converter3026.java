/*
 * Adds "contentSupportsIE9Mode" set to false to the config of every wcf.iframe view anywhere in
 * the tree.
 */
package com.raldaro.wcf.core.module.converter;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

public class Converter3026 extends BaseConverter {
	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element view : getDescendants(root, "view", "component", "wcf.iframe")) {
			// Any iframe view marks the result changed, whatever addProperty does.
			changed = true;
			Element config = view.getChild("config");
			addProperty(config, "contentSupportsIE9Mode", "boolean", "false");
		}
		return changed;
	}
}
