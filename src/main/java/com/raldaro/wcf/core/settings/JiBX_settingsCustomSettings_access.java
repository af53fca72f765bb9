/*
 * Reads and writes a CustomSettings object as a settings element for JiBX, leaving attributes and
 * content to CustomSettings' static JiBX_settings methods. Each direction goes start tag,
 * attributes, content, end tag, and that order must hold.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsCustomSettings_access implements IUnmarshaller, IMarshaller {

    public JiBX_settingsCustomSettings_access() {
        super();
    }

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Answers whether the parser is at a settings element, so a caller can check before
        // unmarshalling.
        return ((IUnmarshallingContext) ctx).isAt(null, "settings");
    }

    public final Object unmarshal(Object objRef, IUnmarshallingContext ctx) throws JiBXException {
        CustomSettings newObj = null;
        // A passed object is filled in place; when objRef is null a fresh CustomSettings is made
        // first.
        if (objRef != null) {
            newObj = (CustomSettings) objRef;
        } else {
            newObj = CustomSettings.JiBX_settings_newinstance_1_0(newObj, (UnmarshallingContext) ctx);
        }
        ((UnmarshallingContext) ctx).parseToStartTag(null, "settings");
        // Attributes have to be read here, while the parser still sits on the start tag, before it
        // moves into the content.
        newObj = CustomSettings.JiBX_settings_unmarshalAttr_1_0(newObj, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastStartTag(null, "settings");
        newObj = CustomSettings.JiBX_settings_unmarshal_1_0(newObj, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastCurrentEndTag(null, "settings");
        return newObj;
    }

    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
        ((IMarshallingContext) ctx).pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        CustomSettings mapValue = (CustomSettings) obj;
        ((MarshallingContext) ctx).startTagAttributes(0, "settings");
        CustomSettings.JiBX_settings_marshalAttr_1_0(mapValue, (MarshallingContext) ctx);
        ((MarshallingContext) ctx).closeStartContent();
        CustomSettings.JiBX_settings_marshal_1_0(mapValue, (MarshallingContext) ctx);
        ((MarshallingContext) ctx).endTag(0, "settings");
        ((IMarshallingContext) ctx).popNamespaces();
    }

    public final boolean isExtension(String mapping) {
        // Returns true only when the mapping name is exactly CustomSettings' class name, false for
        // any other.
        return !mapping.equals("com.raldaro.wcf.core.settings.CustomSettings") ? false : true;
    }
}
