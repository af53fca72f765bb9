/*
 * Hooks the inherited OutputMapMarshaller up to the output element by passing it the wcf-component
 * namespace URI, the number 3 and the element name.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_componentOutputMapMarshaller0
	extends com.raldaro.wcf.core.component.info.OutputMapMarshaller
	implements org.jibx.runtime.IUnmarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_componentOutputMapMarshaller0() {
		super("urn:quest-com:wcf-component-2-0", 3, "output");
	}
}
