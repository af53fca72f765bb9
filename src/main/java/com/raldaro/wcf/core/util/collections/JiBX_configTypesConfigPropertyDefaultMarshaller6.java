/*
 * Hooks the inherited ConfigPropertyDefaultMarshaller up to the default element by passing a null
 * namespace, the number 0 and the element name.
 */
package com.raldaro.wcf.core.util.collections;

@SuppressWarnings("all")
public class JiBX_configTypesConfigPropertyDefaultMarshaller6
	extends com.raldaro.wcf.core.module.config.ConfigPropertyDefaultMarshaller
	implements org.jibx.runtime.IUnmarshaller
{
	
	
	/**
	 * Default constructor.
	 */
	public JiBX_configTypesConfigPropertyDefaultMarshaller6() {
		super(null, 0, "default");
	}
}
