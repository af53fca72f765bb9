/*
 * Converts a DataPath to and from an empty data-path element for the state binding. Reading
 * accepts an existing DataPath or creates one, takes its path from the attribute and skips to the
 * element's end. Writing produces the element with the path attribute and closes it at once,
 * inside the state namespaces.
 */
package com.raldaro.wcf.datasupport.util;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateDataPath_access implements IUnmarshaller, IMarshaller {
	public final boolean isExtension(String type) {
		return (type.equals("com.raldaro.wcf.datasupport.util.DataPath"));
	}

	public final boolean isPresent(IUnmarshallingContext context) throws JiBXException {
		return context.isAt(null, "data-path");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext context) throws JiBXException {
		DataPath dataPath;
		// A null obj means no target was supplied, so a new DataPath is created before the
		// attribute is read into it.
		if ((obj == null)) {
			dataPath = DataPath.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext) context);
		} else {
			dataPath = (DataPath) obj;
		}
		((UnmarshallingContext) context).parseToStartTag(null, "data-path");
		dataPath = DataPath.JiBX_configTypes_unmarshalAttr_1_0(dataPath, (UnmarshallingContext) context);
		((UnmarshallingContext) context).parsePastStartTag(null, "data-path");
		((UnmarshallingContext) context).parsePastCurrentEndTag(null, "data-path");
		return dataPath;
	}

	public final void marshal(Object obj, IMarshallingContext context) throws JiBXException {
		context.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
		DataPath dataPath = (DataPath) obj;
		((MarshallingContext) context).startTagAttributes(0, "data-path");
		// Only the path is written; the cached elements are not stored and are rebuilt from the
		// path when next needed.
		DataPath.JiBX_module_marshalAttr_1_1(dataPath, (MarshallingContext) context);
		((MarshallingContext) context).closeStartEmpty();
		context.popNamespaces();
	}
}
