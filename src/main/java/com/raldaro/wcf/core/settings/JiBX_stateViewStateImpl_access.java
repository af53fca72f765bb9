/*
 * Reads and writes a ViewStateImpl as a view-state element by delegating to static helpers on
 * ViewStateImpl. Unmarshalling creates an instance when none is passed, reads attributes while the
 * parser is still on the start tag, then reads the content, then consumes the end tag. Marshalling
 * follows the same order: it writes attributes before closing the start tag, then content, then
 * the end tag, inside a namespace set pushed at the start and popped at the end.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateViewStateImpl_access implements IUnmarshaller, IMarshaller {
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IUnmarshaller#isPresent(org.jibx.runtime.IUnmarshallingContext)
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // True only when the parser is positioned at a view-state start tag.
        return ctx.isAt(null, "view-state");
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IUnmarshaller#unmarshal(java.lang.Object, org.jibx.runtime.IUnmarshallingContext)
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        if (obj == null) {
            // A null target asks for a new instance, which the static factory helper builds.
            obj = ViewStateImpl.JiBX_settings_newinstance_1_0(null, (UnmarshallingContext)ictx);
        }
        ViewStateImpl value = (ViewStateImpl)obj;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ctx.parseToStartTag(null, "view-state");
        // Attributes must be read before parsePastStartTag moves beyond the start tag.
        value = ViewStateImpl.JiBX_settings_unmarshalAttr_1_0(value, ctx);
        ctx.parsePastStartTag(null, "view-state");
        value = ViewStateImpl.JiBX_state_unmarshal(value, ctx);
        ctx.parsePastCurrentEndTag(null, "view-state");
        return value;
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#marshal(java.lang.Object, org.jibx.runtime.IMarshallingContext)
     */
    public final void marshal(Object obj, IMarshallingContext mctx) throws JiBXException {
        mctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        ViewStateImpl value = (ViewStateImpl)obj;
        MarshallingContext ctx = (MarshallingContext)mctx;
        // Index 0 is JiBX's empty namespace, so the element is written unqualified.
        ctx.startTagAttributes(0, "view-state");
        ViewStateImpl.JiBX_settings_marshalAttr_1_0(value, ctx);
        ctx.closeStartContent();
        ViewStateImpl.JiBX_state_marshal(value, ctx);
        ctx.endTag(0, "view-state");
        mctx.popNamespaces();
    }
    
    /* (non-Javadoc)
     * @see org.jibx.runtime.IMarshaller#isExtension(java.lang.String)
     */
    public final boolean isExtension(String type) {
        // Only the exact ViewStateImpl class name matches; any other name, including a subclass's,
        // returns false.
        if (!type.equals("com.raldaro.wcf.core.settings.ViewStateImpl")) {
            return false;
        }
        return true;
    }
}
