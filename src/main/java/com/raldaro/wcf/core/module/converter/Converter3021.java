/*
 * Moves the width and height attributes of component-sizing elements into "width" and "height"
 * child elements. It replaces a view's "size" child with a "sizing" property in the view
 * configuration. For script functions it sets a default type where none is given and writes the
 * inline script text to a separate file obtained from the conversion target. Sizing elements are
 * converted before views, so an existing sizing property that had attributes already has width and
 * height children when updateView reaches it.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.ScriptService;
import com.raldaro.wcf.services.script.ScriptType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class Converter3021 extends BaseConverter {
	/**
	 * Resolved once at class load; the default type fills in functions that have no type
	 * attribute.
	 */
	private static final ScriptService SCRIPT_SERVICE = Registry.getInstance(ScriptService.class);
	private static final ScriptType DEFAULT_TYPE = SCRIPT_SERVICE.getDefaultType();

	/**
	 * For these components the size child is dropped without writing any sizing configuration.
	 */
	private static final Set<String> NO_CONFIG = new HashSet<String>(Arrays.asList("wcf.external", "wcf.list-viewer", "wcf.property-viewer"));

	@Override
	public boolean convert(Element root, List<String> warnings) throws IOException {
		boolean changed = false;
		for (Element sizing : getDescendantsList(root, "component-sizing")) {
			// Sizing elements without attributes are left alone. Converted ones lose their
			// attributes, so a second run skips them.
			if (!sizing.getAttributes().isEmpty()) {
				sizing.addContent(createOption(sizing, "width", "widthSizeBehaviour", "minimumWidth", "maximumWidth"));
				sizing.addContent(createOption(sizing, "height", "heightSizeBehaviour", "minimumHeight", "maximumHeight"));
				changed = true;
			}
		}

		for (Element view : getDescendantsList(root, "view")) {
			changed |= updateView(view);
		}

		for (Element view : getDescendantsList(root, "composite-view")) {
			changed |= updateView(view);
		}

		for (Element function : getDescendantsList(root, "script-function")) {
			changed |= updateFunction(function);
		}

		for (Element function : getDescendantsList(root, "script-map-function")) {
			changed |= updateFunction(function);
		}

		return changed;
	}

	/**
	 * For example, widthSizeBehaviour="fixed" and minimumWidth="10" become width
	 * behaviour="natural" minimum="10", and both source attributes are removed.
	 */
	private static Element createOption(Element sizing, String name, String behaviour, String minimum, String maximum) {
		Element element = new Element(name);
		String behaviourValue = sizing.getAttributeValue(behaviour);
		if (behaviourValue != null) {
			// Only "fixed" is mapped to "natural"; any other behaviour is copied unchanged.
			element.setAttribute("behaviour", "fixed".equals(behaviourValue) ? "natural" : behaviourValue);
			sizing.removeAttribute(behaviour);
		}

		String minimumValue = sizing.getAttributeValue(minimum);
		if (minimumValue != null) {
			element.setAttribute("minimum", minimumValue);
			sizing.removeAttribute(minimum);
		}

		String maximumValue = sizing.getAttributeValue(maximum);
		if (maximumValue != null) {
			element.setAttribute("maximum", maximumValue);
			sizing.removeAttribute(maximum);
		}

		return element;
	}

	/**
	 * Returns true whenever a size child existed, including when it is only dropped for a
	 * component in NO_CONFIG.
	 */
	private static boolean updateView(Element view) {
		boolean changed = false;
		Element size = view.getChild("size");
		if (size != null) {
			view.removeContent(size);
			if (!NO_CONFIG.contains(view.getAttributeValue("component"))) {
				Element config = getViewConfig(view);
				List<Element> list = getChildren(config, "property", "name", "sizing");
				Element sizing;
				Element width;
				Element height;
				// With no sizing property yet, a new one with empty width and height elements is
				// appended to the configuration.
				if (list.isEmpty()) {
					Element property = new Element("property");
					property.setAttribute("name", "sizing");
					sizing = new Element("component-sizing");
					width = new Element("width");
					sizing.addContent(width);
					height = new Element("height");
					sizing.addContent(height);
					property.addContent(sizing);
					config.addContent(property);
				} else {
					// Expects the existing property to hold component-sizing with width and height
					// children, as the component-sizing pass creates.
					sizing = list.get(0).getChild("component-sizing");
					width = sizing.getChild("width");
					height = sizing.getChild("height");
				}

				String widthValue = size.getAttributeValue("width");
				if (widthValue != null) {
					// For example, size width="400" becomes width preferred="400".
					width.setAttribute("preferred", widthValue);
				}

				String heightValue = size.getAttributeValue("height");
				if (heightValue != null) {
					height.setAttribute("preferred", heightValue);
				}
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Not static because it writes through the inherited conversion target.
	 */
	private boolean updateFunction(Element function) throws IOException {
		boolean changed = false;
		if (function.getAttributeValue("type") == null) {
			function.setAttribute("type", DEFAULT_TYPE.name());
			changed = true;
		}
		String id = function.getAttributeValue("id");

		Element script = function.getChild("script");
		if (script != null) {
			String scriptText = script.getText();
			OutputStream os = null;
			StringReader reader = new StringReader(scriptText);
			try {
				// The script file is keyed by the function's id.
				os = target.getScriptFileOutputStream(id);
				IOUtils.copy(reader, os, "UTF-8");
				// The script element is removed only after the copy succeeds. If writing throws,
				// it stays and the exception propagates.
				script.detach();
				changed = true;
			} finally {
				// closeQuietly also covers a null stream when opening the output failed.
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(reader);
			}
		}

		return changed;
	}
}
