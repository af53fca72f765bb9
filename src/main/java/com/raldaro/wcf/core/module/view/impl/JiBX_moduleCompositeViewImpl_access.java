/*
 * Reads and writes a CompositeViewImpl as a composite-view element with no namespace, driving the
 * static JiBX methods on that class. Unmarshalling creates or reuses the instance, then consumes
 * the start tag, attributes, child content and end tag in that order. Marshalling mirrors these
 * steps between a namespace push and pop. isExtension reports this mapping as extending the
 * AbstractView and BaseEntity mappings.
 */
package com.raldaro.wcf.core.module.view.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleCompositeViewImpl_access implements IUnmarshaller, IMarshaller
{

	public JiBX_moduleCompositeViewImpl_access()
	{
	}

	public final boolean isPresent(IUnmarshallingContext ctx)
	    throws JiBXException
	{
		// Looks only at the current element's name with a null namespace, and reads nothing.
		return ctx.isAt(null, "composite-view");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
	    throws JiBXException
	{
		CompositeViewImpl com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c;
		if (obj == null)
		{
			// With no supplied object, a new instance is created; otherwise the caller's object is
			// filled in place.
			com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c = CompositeViewImpl.JiBX_module_newinstance_8_0(null, (UnmarshallingContext)ctx);
		}
		else
		{
			com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c = (CompositeViewImpl)obj;
		}
		((UnmarshallingContext)ctx).parseToStartTag(
		        null,
		        "composite-view");

		// Attributes must be read while the parser is still on the start tag, before it moves past
		// the tag to the content.
		com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c = CompositeViewImpl.
		    JiBX_module_unmarshalAttr_8_0(
		        com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c,
		        (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastStartTag(
		        null,
		        "composite-view");

		// Reads the base content and then the windows, stopping at the end tag that is consumed
		// next.
		com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c = CompositeViewImpl.
		    JiBX_module_unmarshal_8_0(
		        com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c,
		        (UnmarshallingContext)ctx);
		((UnmarshallingContext)ctx).parsePastCurrentEndTag(
		        null, "composite-view");
		return com_raldaro_wcf_core_module_view_impl_CompositeViewImpl_c;
	}

	public final void marshal(Object obj, IMarshallingContext ctx)
	    throws JiBXException
	{
		// The start tag uses namespace index 0, and the start is closed only after all attributes
		// are written.
		ctx.pushNamespaces(
		    "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		((MarshallingContext)ctx).startTagAttributes(
		        0,
		        "composite-view");
		CompositeViewImpl.JiBX_module_marshalAttr_8_0(
		    (CompositeViewImpl)obj,
		    (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		// Content is written between the closed start tag and the end tag, and the namespaces are
		// popped last.
		CompositeViewImpl.JiBX_module_marshal_8_0(
		    (CompositeViewImpl)obj,
		    (MarshallingContext)ctx);
		((MarshallingContext)ctx).endTag(0, "composite-view");
		ctx.popNamespaces();
	}

	public final boolean isExtension(String type)
	{
		// Lists this class and its two ancestor mappings, which lets the AbstractView baseMarshal
		// accept this mapping.
		return type.equals("com.raldaro.wcf.core.module.view.impl.CompositeViewImpl")
		    || type.equals("com.raldaro.wcf.core.module.view.impl.AbstractView")
		    || type.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}
}
