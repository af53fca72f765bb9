/*
 * Acts as the JiBX marshaller and unmarshaller for the abstract AbstractView mapping, relying on
 * the ViewImpl and CompositeViewImpl mappings registered in the context. Given no target object,
 * unmarshal uses whichever concrete mapping sees its element at the current position, trying
 * ViewImpl first. Given an object, it fills in only the shared AbstractView attributes and
 * content. marshal writes those shared parts inside the factory namespaces without any tag of its
 * own. baseMarshal passes an object to its own class's marshaller only if that marshaller extends
 * this mapping.
 */
package com.raldaro.wcf.core.module.view.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_moduleAbstractView_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller
{

	public JiBX_moduleAbstractView_access()
	{
	}

	public final boolean isPresent(IUnmarshallingContext ctx)
	    throws JiBXException
	{
		// True when the current element matches either concrete mapping.
		return ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewImpl").
		    isPresent(ctx) || ctx.getUnmarshaller(
		    "com.raldaro.wcf.core.module.view.impl.CompositeViewImpl").
		    isPresent(ctx);
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ctx)
	    throws JiBXException
	{
		AbstractView com_raldaro_wcf_core_module_view_impl_AbstractView_c;
		if (obj == null)
		{
			IUnmarshaller iu = ctx.getUnmarshaller(
			    "com.raldaro.wcf.core.module.view.impl.ViewImpl");
			// If neither mapping matches the current element, unmarshalling fails with the
			// element's name rather than guessing a type.
			if (!iu.isPresent(ctx))
			{
				iu = ctx.getUnmarshaller(
				    "com.raldaro.wcf.core.module.view.impl.CompositeViewImpl");
				if (!iu.isPresent(ctx))
				{
					throw new JiBXException("Element " + ((UnmarshallingContext)ctx)
					    .currentNameString()
					    + " has no mapping that extends com.raldaro.wcf.core.module.view.impl.AbstractView");
				}
			}
			return iu.unmarshal(null, ctx);
		}
		else
		{
			// Attributes are read first, then the parser advances before the child content is read
			// into the same object.
			com_raldaro_wcf_core_module_view_impl_AbstractView_c =
			    AbstractView.
			    JiBX_module_unmarshalAttr_7_0(
			        (AbstractView)obj,
			        (UnmarshallingContext)ctx);
			((UnmarshallingContext)ctx).next();
			com_raldaro_wcf_core_module_view_impl_AbstractView_c =
			    AbstractView.
			    JiBX_module_unmarshal_7_0(
			        com_raldaro_wcf_core_module_view_impl_AbstractView_c,
			        (UnmarshallingContext)ctx);
		}
		return com_raldaro_wcf_core_module_view_impl_AbstractView_c;
	}

	public final void marshal(Object obj, IMarshallingContext ctx)
	    throws JiBXException
	{
		// Namespaces are pushed before and popped after the shared content, so each call leaves
		// the context's namespace stack balanced.
		ctx.pushNamespaces(
		    "com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		AbstractView.
		    JiBX_module_marshalAttr_7_0(
		        (AbstractView)obj,
		        (MarshallingContext)ctx);
		((MarshallingContext)ctx).closeStartContent();
		AbstractView.
		    JiBX_module_marshal_7_0(
		        (AbstractView)obj,
		        (MarshallingContext)ctx);
		ctx.popNamespaces();
	}

	public final boolean isExtension(String type)
	{
		return type.equals("com.raldaro.wcf.core.module.view.impl.AbstractView")
		    || type.equals("com.raldaro.wcf.core.module.base.BaseEntity");
	}

	public final void baseMarshal(Object obj, IMarshallingContext ctx)
	    throws JiBXException
	{
		IMarshaller im = ctx.getMarshaller(obj.getClass().getName());
		// A marshaller that does not extend the AbstractView mapping is rejected with an exception
		// instead of being used.
		if (im.isExtension("com.raldaro.wcf.core.module.view.impl.AbstractView"))
		{
			im.marshal(obj, ctx);
		}
		else
		{
			throw new JiBXException("Mapping for type " + obj.getClass().getName()
			    + " must extend abstract mapping for type com.raldaro.wcf.core.module.view.impl.AbstractView");
		}
	}
}
