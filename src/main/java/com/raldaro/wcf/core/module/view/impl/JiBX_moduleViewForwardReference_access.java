/*
 * Reads and writes a ViewForwardReference as a view-fwd-ref element with no namespace, using the
 * static JiBX methods on ViewForwardReference. Unmarshalling creates or reuses the instance, then
 * reads the attributes on the start tag, the body content and the end tag in that order.
 * Marshalling writes the start tag, attributes, content and end tag within the factory namespaces.
 * isExtension reports this mapping as extending the BaseForwardReference and BaseEntity mappings.
 */
package com.raldaro.wcf.core.module.view.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleViewForwardReference_access implements IUnmarshaller, IMarshaller
{

	public JiBX_moduleViewForwardReference_access()
	{
	}

	public final boolean isPresent(IUnmarshallingContext ctx)
	    throws JiBXException
	{
		// Checks only the name of the current element, without consuming input.
		return ctx.isAt(null, "view-fwd-ref");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
	    throws JiBXException
	{
		ViewForwardReference com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c;
		if (obj == null)
		{
			// With no supplied object, a new reference is created through the static factory
			// method; otherwise the given object is cast and filled in place.
			com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c = ViewForwardReference.JiBX_module_newinstance_6_0(null, (UnmarshallingContext)ctx);
		}
		else
		{
			com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c =
			    (ViewForwardReference)obj;
		}
		((UnmarshallingContext)ctx).parseToStartTag(
		        null,
		        "view-fwd-ref");

		// Attributes are read while the parser sits on the start tag, and only then does it move
		// into the body.
		com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c = ViewForwardReference.
		    JiBX_module_unmarshalAttr_6_0(
		        com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c,
		        (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastStartTag(
		        null,
		        "view-fwd-ref");

		// The body is read in full before the matching end tag is consumed, which leaves the
		// parser just after the element.
		com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c = ViewForwardReference.
		    JiBX_module_unmarshal_6_0(
		        com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c,
		        (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastCurrentEndTag(
		        null, "view-fwd-ref");
		return com_raldaro_wcf_core_module_view_impl_ViewForwardReference_c;
	}

	public final void marshal(Object obj, IMarshallingContext ctx)
	    throws JiBXException
	{
		// Namespaces pushed here are popped at the end, after the end tag is written.
		ctx.pushNamespaces(
		    "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		((MarshallingContext)ctx).startTagAttributes(
		        0,
		        "view-fwd-ref");
		// Attributes are written before the start tag is closed, and the body follows it.
		ViewForwardReference.JiBX_module_marshalAttr_6_0(
		    (ViewForwardReference)obj,
		    (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		ViewForwardReference.JiBX_module_marshal_6_0(
		    (ViewForwardReference)obj,
		    (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "view-fwd-ref");
		ctx.popNamespaces();
	}

	public final boolean isExtension(String type)
	{
		// Lists this class and its ancestor mappings, so a caller checking for
		// BaseForwardReference or BaseEntity accepts this marshaller.
		return type.equals("com.raldaro.wcf.core.module.view.impl.ViewForwardReference")
		    || type.equals("com.raldaro.wcf.core.module.base.BaseForwardReference")
		    || type.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
