/*
 * A string-keyed map of output values that reports the RendererOutput type, so it can be handled
 * as a typed object.
 */
package com.raldaro.forge.ui.core.module.base;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class RendererOutput extends HashMap<String, Object> implements TypedObject {

	public static final Type TYPE = NamespaceLoader.getType("RendererOutput");

	@Override
	@NotNull
	public Type getType() {
		return TYPE;
	}

}
