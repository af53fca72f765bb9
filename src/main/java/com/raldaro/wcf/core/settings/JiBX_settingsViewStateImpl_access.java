/*
 * Reads and writes a ViewStateImpl as a view-state element for JiBX, passing attributes and
 * content to ViewStateImpl's static JiBX_settings methods. Unmarshal and marshal both go start
 * tag, attributes, content, end tag in that fixed order.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsViewStateImpl_access implements IUnmarshaller, IMarshaller {

    public JiBX_settingsViewStateImpl_access() {
        super();
    }

    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Reports whether the parser is positioned at a view-state element, letting a caller
        // decide whether to unmarshal.
        return ((IUnmarshallingContext) ctx).isAt(null, "view-state");
    }

    public final Object unmarshal(Object objRef, IUnmarshallingContext ctx) throws JiBXException {
        ViewStateImpl newObj = null;
        // The object passed in is filled in place; with a null objRef a new ViewStateImpl is
        // created before parsing.
        if (objRef != null) {
            newObj = (ViewStateImpl) objRef;
        } else {
            newObj = ViewStateImpl.JiBX_settings_newinstance_1_0(newObj, (UnmarshallingContext) ctx);
        }
        ((UnmarshallingContext) ctx).parseToStartTag(null, "view-state");
        // Runs while the parser is still on the start tag, since attributes can only be read
        // there, before parsePastStartTag moves on.
        newObj = ViewStateImpl.JiBX_settings_unmarshalAttr_1_0(newObj, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastStartTag(null, "view-state");
        newObj = ViewStateImpl.JiBX_settings_unmarshal(newObj, (UnmarshallingContext) ctx);
        ((UnmarshallingContext) ctx).parsePastCurrentEndTag(null, "view-state");
        return newObj;
    }

    public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
        ((IMarshallingContext) ctx).pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ViewStateImpl mapValue = (ViewStateImpl) obj;
        ((MarshallingContext) ctx).startTagAttributes(0, "view-state");
        ViewStateImpl.JiBX_settings_marshalAttr_1_0(mapValue, (MarshallingContext) ctx);
        ((MarshallingContext) ctx).closeStartContent();
        ViewStateImpl.JiBX_settings_marshal(mapValue, (MarshallingContext) ctx);
        ((MarshallingContext) ctx).endTag(0, "view-state");
        ((IMarshallingContext) ctx).popNamespaces();
    }

    public final boolean isExtension(String mapping) {
        // True only for ViewStateImpl's exact mapping name; every other name gives false.
        return !mapping.equals("com.raldaro.wcf.core.settings.ViewStateImpl") ? false : true;
    }
}
