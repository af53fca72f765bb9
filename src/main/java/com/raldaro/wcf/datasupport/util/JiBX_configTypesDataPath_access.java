/*
 * Reads an empty data-path element into a DataPath. isPresent checks that the parser is at that
 * element. unmarshal reuses the given object or creates one, copies the path attribute, then moves
 * past the element's end tag.
 */
package com.raldaro.wcf.datasupport.util;

import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_configTypesDataPath_access implements IUnmarshaller {
	public final boolean isPresent(IUnmarshallingContext context) throws JiBXException {
		return context.isAt(null, "data-path");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext context) throws JiBXException {
		DataPath dataPath;
		if ((obj == null)) {
			dataPath = DataPath.JiBX_configTypes_newinstance_1_0(null, (UnmarshallingContext) context);
		} else {
			dataPath = (DataPath) obj;
		}
		((UnmarshallingContext) context).parseToStartTag(null, "data-path");
		// Attributes are read while the parser is still at the start tag, so this call must come
		// before parsePastStartTag.
		dataPath = DataPath.JiBX_configTypes_unmarshalAttr_1_0(dataPath, (UnmarshallingContext) context);
		((UnmarshallingContext) context).parsePastStartTag(null, "data-path");
		((UnmarshallingContext) context).parsePastCurrentEndTag(null, "data-path");
		return dataPath;
	}
}
