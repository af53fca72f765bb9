/*
 * Finds JDOM elements by name, and optionally by an attribute value, among an element's direct
 * children or its whole subtree. These searches are used to collect a component's tree-config
 * elements from matching view elements plus its config-override elements. Subtree searches return
 * a single-use Iterable over JDOM's descendant iterator, and the List variants copy those results
 * into a new ArrayList. addProperty appends a property element that holds a typed value.
 */
package com.raldaro.wcf.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.AbstractFilter;
import org.jdom.filter.ElementFilter;
import org.jetbrains.annotations.NotNull;

/**
 * Helper methods for working with JDOM objects.
 * 
 */
public class JDOMUtils {

	@NotNull
	protected static List<Element> getChildren(@NotNull Element root) {
		// Returns JDOM's live child list rather than a copy, so changes to the list alter the
		// element's content.
		return root.getChildren();
	}
	
	/**
	 * Gets the child elements for a parent element by a given name for those child elements.
	 */
	@NotNull
	protected static List<Element> getChildren(@NotNull Element root, @NotNull String name) {
		return root.getChildren(name);
	}
	
	/**
	 * Gets the child elements for a parent element by a given name for those child elements,
	 * but only for those with a particular attribute value.
	 */
	@NotNull
	protected static List<Element> getChildren(@NotNull Element element, @NotNull String elementName, @NotNull String attrName, @NotNull String attrValue) {
		List<Element> result = new ArrayList<Element>();
		List<Element> children = getChildren(element, elementName);
		
		for (Element child : children) {
			// A child without the attribute gives null, which never equals attrValue, so that
			// child is skipped.
			if (attrValue.equals(child.getAttributeValue(attrName))) {
				result.add(child);
			}
		}
		
		return result;
	}

    @NotNull
    protected static List<Element> getConfigurationFromViewsAndOverrides(@NotNull Element root, @NotNull String componentId) {
        // Results from views come first, followed by config-override elements typed
        // "component.<id>:Root"; for example, id "chart" matches type "component.chart:Root".
        List<Element> elements = getConfigurationFromViews(root, componentId);
        elements.addAll(getDescendantsList(root, "config-override", "type", "component." + componentId + ":Root"));
		return elements;
    }

    protected static List<Element> getConfigurationFromViews(@NotNull Element root, @NotNull String componentId) {
		List<Element> elements = new ArrayList<Element>();
        // Only the direct tree-config children of each matching view are taken, not deeper ones.
        for(Element element : getDescendantsList(root, "view", "component", componentId)) {
            elements.addAll(getChildren(element, "tree-config"));
        }
		return elements;
    }

    /**
     * Gets all descendant elements of the given element.
     */
    @NotNull
    public static Iterable<Element> getDescendants(@NotNull Element element) {
        // An ElementFilter with no name matches every element, so the search covers the whole
        // subtree and skips text and other non-element content.
        return new IterableElementAdapter(element.getDescendants(new ElementFilter()));
    }

    @NotNull
    public static Iterable<Element> getDescendants(@NotNull Element element, @NotNull String name) {
        return new IterableElementAdapter(element.getDescendants(new ElementFilter(name)));
    }

    @NotNull
	protected static List<Element> getDescendantsList(@NotNull Element element, @NotNull String name) {
		List<Element> descendants = new ArrayList<Element>();

        for (final Element subElement : getDescendants(element, name)) {
            descendants.add(subElement);
        }
		
		return descendants;
	}

	@NotNull
	protected static Iterable<Element> getDescendants(@NotNull Element element, @NotNull String elementName, @NotNull String attrName, @NotNull String attrValue) {
		return new IterableElementAdapter(element.getDescendants(new ElementAttributeFilter(elementName, attrName, attrValue)));
	}

	@NotNull
	protected static List<Element> getDescendantsList(@NotNull Element element, @NotNull String elementName, @NotNull String attrName, @NotNull String attrValue) {
		List<Element> descendants = new ArrayList<Element>();

        for (final Element subElement : getDescendants(element, elementName, attrName, attrValue)) {
            descendants.add(subElement);
        }

		return descendants;
	}

	protected static void addProperty(Element config, String name, String type, String value) {
		Element propElm = new Element("property");
		propElm.setAttribute("name", name);
		Element valueElm = new Element(type);
		// String values keep their whitespace through xml:space="preserve" and are wrapped in
		// CDATA. Other types carry the value in a value attribute, so type "int" with "5" gives
		// <int value="5"/>.
		if ("string".equals(type)) {
			valueElm.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
			valueElm.addContent(new CDATA(value));
		} else {
			valueElm.setAttribute("value", value);
		}
		propElm.addContent(valueElm);
		config.addContent(propElm);
	}
	
	/**
	 * iterator() returns the same iterator every time, so one adapter can be looped over only
	 * once; a second for-each sees nothing.
	 */
	private static class IterableElementAdapter implements Iterable<Element> {
		private final Iterator<Element> iterator;
		
		@SuppressWarnings({"unchecked"})
		private IterableElementAdapter(Iterator<?> iterator) {
			this.iterator = (Iterator<Element>) iterator;
		}
		
		@Override
		public Iterator<Element> iterator() {
			return iterator;
		}
	}
	
	private static class ElementAttributeFilter extends AbstractFilter {
		private final String elementName;
		private final String attrName;
		private final String attrValue;
		
		private ElementAttributeFilter(String elementName, String attrName, String attrValue) {
			this.elementName = elementName;
			this.attrName = attrName;
			this.attrValue = attrValue;
		}

		/**
		 * Rejects text, comments and other non-element content, then requires an exact name match
		 * and an equal attribute value. A missing attribute never matches.
		 */
		public boolean matches(Object object) {
			if (!(object instanceof Element)) {
				return false;
			}
			
			Element element = (Element) object;
			
			if (!element.getName().equals(elementName)) {
				return false;
			}
			
			return attrValue.equals(element.getAttributeValue(attrName));
		}
	}
}
