/*
 * Reads and writes an AlarmAssociation as an "alarm-association" element for the JiBX runtime,
 * with BaseAssociation's static helpers handling attributes and nested content. unmarshal fills an
 * existing object or a new one; marshal mirrors it, writing the start tag, attributes, content and
 * end tag in that order.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleAlarmAssociation_access implements IUnmarshaller,
		IMarshaller {

	public final boolean isPresent(IUnmarshallingContext ctx)
			throws JiBXException {
		return ctx.isAt(null, "alarm-association");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
			throws JiBXException {
		if (obj == null) {
			// A null obj means the caller has no instance to fill, so one is created here and then
			// populated in place.
			obj = (AlarmAssociation) BaseAssociation.JiBX_module_newinstance_6_0( null,
					(UnmarshallingContext) ictx);
		}
		AlarmAssociation se = (AlarmAssociation) obj;
		UnmarshallingContext ctx = (UnmarshallingContext) ictx;
		ctx.parseToStartTag(null, "alarm-association");
		se = (AlarmAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0( se, ctx);
		ctx.parsePastStartTag(null, "alarm-association");
		se = (AlarmAssociation) BaseAssociation.JiBX_module_unmarshal_6_0( se, ctx);
		ctx.parsePastCurrentEndTag(null, "alarm-association");
		return se;
	}

	public final void marshal(Object obj, IMarshallingContext ictx)
			throws JiBXException {
		// Namespaces registered under this factory name stay pushed while the element is written
		// and are popped after endTag.
		ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		AlarmAssociation se = (AlarmAssociation) obj;
		MarshallingContext ctx = (MarshallingContext) ictx;
		ctx.startTagAttributes( 0, "alarm-association");
		BaseAssociation.JiBX_module_marshalAttr_6_0( se, (MarshallingContext) ctx);
		ctx.closeStartContent();
		BaseAssociation.JiBX_module_marshal_6_0( se, ctx);
		ctx.endTag(0, "alarm-association");
		ictx.popNamespaces();
	}

	public final boolean isExtension(String uri) {
		// Unlike the action, question and tab handlers, TagAssociation is not listed, so only
		// these three mapping names match.
		return uri.equals("com.raldaro.wcf.core.module.association.AlarmAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.association.BaseAssociation")
		    || uri.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
