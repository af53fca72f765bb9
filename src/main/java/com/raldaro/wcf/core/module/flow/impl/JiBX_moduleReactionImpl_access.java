/*
 * Acts as the abstract JiBX mapping for ReactionImpl, selecting among 17 concrete reaction
 * mappings. Reading with no target object asks each concrete unmarshaller, looked up by class
 * name, whether it recognizes the current element and returns the first match's result, failing if
 * none does. With a target object it reads only the shared ReactionImpl content. Writing either
 * emits just that shared content into an element already opened by the caller, or, through
 * baseMarshal, hands the object to the marshaller registered for its runtime class, which writes
 * the full concrete element.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * IAbstractMarshaller adds baseMarshal, the entry point used when the concrete reaction type is
 * known only at run time.
 */
public class JiBX_moduleReactionImpl_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {

	public JiBX_moduleReactionImpl_access() {
	}

	/**
	 * Matches only ReactionImpl itself, as this mapping extends no other.
	 */
	public final boolean isExtension(String mapping) {
		return mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
	}

	public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
		// True when any concrete reaction recognizes the current element; the checks run in the
		// listed order and stop at the first true, so at a "popup" element only the checks up to
		// the PopupReactionImpl one are made.
		return ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl").isPresent(ictx) ||
			((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl").isPresent(ictx);
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
		
		ReactionImpl inst;
		// Without a target object the element itself picks the concrete type; every branch below
		// either returns the subclass result or throws, so the code after this if/else runs only
		// for a caller-supplied object.
		if(obj == null) {
			{
			IUnmarshaller mapping;
			// Order matters: if two concrete mappings recognized the same element, the earlier one
			// in this sequence would win.
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl");
			if(mapping.isPresent(ictx)) {
				// Null is passed so the concrete unmarshaller creates its own instance of the
				// right subclass.
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			mapping = ((IUnmarshallingContext)ictx).getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl");
			if(mapping.isPresent(ictx)) {
				return mapping.unmarshal(null, ictx);
			}
			// Reached only when none of the 17 checks matched; the message names the element found
			// at the current position.
			throw new JiBXException(((StringBuffer)new StringBuffer("Element ")
				.append(((UnmarshallingContext)ictx).currentNameString())
				.append(" has no mapping that extends com.raldaro.wcf.core.module.flow.impl.ReactionImpl"))
				.toString());
			}
		} else {
			inst = (ReactionImpl)obj;
		}
		((UnmarshallingContext)ictx).next();
		// The static helper fills the base-class fields and returns the instance it was given or
		// replaced.
		inst = ReactionImpl.JiBX_module_unmarshal_1_0(inst, (UnmarshallingContext)ictx);
		return inst;
	}

	/**
	 * Writes no start or end tag of its own: it closes the start content of an element the caller
	 * has already opened and then writes only ReactionImpl's own content.
	 */
	public final void marshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
		
		ReactionImpl inst = (ReactionImpl)obj;
		((MarshallingContext)ctx).closeStartContent();
		ReactionImpl.JiBX_module_marshal_1_0(inst, (MarshallingContext)ctx);
		ctx.popNamespaces();
	}

	/**
	 * Example: for a PopupReactionImpl the marshaller registered under that class name is fetched;
	 * its isExtension returns true for ReactionImpl, so its marshal writes the complete "popup"
	 * element.
	 */
	public final void baseMarshal(Object obj, IMarshallingContext ctx) throws JiBXException {
		
		// Calling getClass on a null object throws here, so callers must pass a non-null reaction.
		IMarshaller inst = ctx.getMarshaller(obj.getClass().getName());
		if(inst.isExtension("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) {
			inst.marshal(obj, ctx);
		} else {
			// Raised when the runtime class's mapping does not list ReactionImpl as extended,
			// which stops unrelated types from being written where a reaction is expected.
			throw new JiBXException(((StringBuffer)new StringBuffer("Mapping for type ")
				.append(obj.getClass().getName())
				.append(" must extend abstract mapping for type com.raldaro.wcf.core.module.flow.impl.ReactionImpl"))
				.toString());
		}
	}
}
