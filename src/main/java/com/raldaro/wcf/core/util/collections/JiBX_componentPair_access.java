/*
 * Reads a Pair from a target element in the wcf-component namespace. isPresent only checks whether
 * the parser is at that start tag. unmarshal reuses the Pair it is given, or makes a new one,
 * fills it from the start tag's attributes and then moves past the start and end tags.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_componentPair_access
	implements org.jibx.runtime.IUnmarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_componentPair_access() {
	}
	
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		return ctx.isAt("urn:quest-com:wcf-component-2-0", "target");
	}
	
	public final Object unmarshal(Object old, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		org.jibx.runtime.impl.UnmarshallingContext ictx = (org.jibx.runtime.impl.UnmarshallingContext)ctx;
		com.raldaro.wcf.core.util.collections.Pair obj = (com.raldaro.wcf.core.util.collections.Pair)old;
		// A null old value means there is no existing Pair to fill, so the Pair class's factory
		// method supplies one.
		if (obj == null) {
			obj = com.raldaro.wcf.core.util.collections.Pair.JiBX_component_newinstance_1_0(obj, ictx);
		}
		ictx.parseToStartTag("urn:quest-com:wcf-component-2-0", "target");
		// Attributes must be read while the parser is still on the start tag, which is why this
		// comes before parsePastStartTag.
		obj = com.raldaro.wcf.core.util.collections.Pair.JiBX_component_unmarshalAttr_1_0(obj, ictx);
		ictx.parsePastStartTag("urn:quest-com:wcf-component-2-0", "target");
		ictx.parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "target");
		return (com.raldaro.wcf.core.util.collections.Pair)obj;
	}
}
