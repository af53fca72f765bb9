/*
 * Reads a Pair from an option element with no namespace. isPresent tests for that start tag.
 * unmarshal reuses or creates the Pair, reads the tag's attributes into it and then moves past
 * both tags.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_configTypesPair_access
	implements org.jibx.runtime.IUnmarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_configTypesPair_access() {
	}
	
	public final boolean isPresent(org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		return ctx.isAt(null, "option");
	}
	
	public final Object unmarshal(Object old, org.jibx.runtime.IUnmarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		org.jibx.runtime.impl.UnmarshallingContext ictx = (org.jibx.runtime.impl.UnmarshallingContext)ctx;
		com.raldaro.wcf.core.util.collections.Pair obj = (com.raldaro.wcf.core.util.collections.Pair)old;
		if (obj == null) {
			obj = com.raldaro.wcf.core.util.collections.Pair.JiBX_component_newinstance_1_0(obj, ictx);
		}
		ictx.parseToStartTag(null, "option");
		// New instances come from the component factory method, but the attributes are read with
		// the configTypes variant rather than the component one that the target-element readers
		// use.
		obj = com.raldaro.wcf.core.util.collections.Pair.JiBX_configTypes_unmarshalAttr_1_0(obj, ictx);
		ictx.parsePastStartTag(null, "option");
		ictx.parsePastCurrentEndTag(null, "option");
		return (com.raldaro.wcf.core.util.collections.Pair)obj;
	}
}
