/*
 * Reads and writes a Bookmark as a bookmark element for JiBX, handing attributes and content to
 * Bookmark's static JiBX_settings methods. Both directions visit start tag, attributes, content
 * and end tag in that order.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsBookmark_access implements IUnmarshaller, IMarshaller {

    public JiBX_settingsBookmark_access() {
        super();
    }

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Lets the caller test whether the parser sits at a bookmark element before it calls
        // unmarshal.
        return ((IUnmarshallingContext) ctx).isAt(null, "bookmark");
    }

    public final Object unmarshal(Object objRef, IUnmarshallingContext ctx) throws JiBXException {
        Bookmark newObj = null;
        // An object passed in is filled in place; otherwise a new Bookmark is created first.
        if (objRef != null) {
            newObj = (Bookmark) objRef;
        } else {
            newObj = Bookmark.JiBX_settings_newinstance_1_0(newObj, (UnmarshallingContext) ctx);
        }
        ((UnmarshallingContext) ctx).parseToStartTag(null, "bookmark");
        // Attributes are read while the parser is still on the start tag, before parsePastStartTag
        // moves into the content.
        newObj = Bookmark.JiBX_settings_unmarshalAttr_1_0(newObj, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastStartTag(null, "bookmark");
        newObj = Bookmark.JiBX_settings_unmarshal_1_0(newObj, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastCurrentEndTag(null, "bookmark");
        return newObj;
    }

    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
        ((IMarshallingContext) ctx).pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        Bookmark mapValue = (Bookmark) obj;
        ((MarshallingContext) ctx).startTagAttributes(0, "bookmark");
        Bookmark.JiBX_settings_marshalAttr_1_0(mapValue, (MarshallingContext) ctx);
        ((MarshallingContext) ctx).closeStartContent();
        Bookmark.JiBX_settings_marshal_1_0(mapValue, (MarshallingContext) ctx);
        ((MarshallingContext) ctx).endTag(0, "bookmark");
        ((IMarshallingContext) ctx).popNamespaces();
    }

    public final boolean isExtension(String mapping) {
        // True only for Bookmark's exact mapping name; any other name gives false.
        return !mapping.equals("com.raldaro.wcf.core.settings.Bookmark") ? false : true;
    }
}
