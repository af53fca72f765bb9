/*
 * A reaction of type newWindow that reuses the view fields it inherits (viewId, diagnostic,
 * onViewNotFound) and supplies its own XML mapping and summary text. Reading runs newinstance
 * first, then the attribute reader on the start tag, then the content reader for inherited
 * reaction content and an optional "on-view-not-found" wrapper. Writing mirrors this: the
 * attribute writer fills the open start tag, and the content writer emits reaction content and the
 * wrapper when present. Equality and hashing add no fields of their own.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.NewWindowReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class NewWindowReactionImpl extends ShowViewReactionImpl implements NewWindowReaction, IUnmarshallable, IMarshallable {
	
	/**
	 * Pipe-separated names of the binding factories this class takes part in.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
	
	/**
	 * Overridden so that visit is resolved against this class's static type, picking the visitor
	 * overload meant for new-window reactions.
	 */
	@Override
	public void accept(@NotNull ReactionVisitor reactionVisitor) throws IOException {
		reactionVisitor.visit(this);
	}
	
	@NotNull
	@Override
	public ReactionType getType() {
		return ReactionType.newWindow;
	}
	
	@NotNull
	@Override
	public String getShortSummary(@NotNull Locale locale) {
		// Fills the localized "newWindowParam" message with the display name looked up for viewId.
		return Constants.I18N.getString(locale, "newWindowParam", ModuleManager.getViewDisplayName(viewId, locale));
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The check is against the NewWindowReaction interface, so an object that is not a
		// NewWindowReaction never compares equal even with matching fields; the rest of the
		// comparison is the superclass's.
		if (!(o instanceof NewWindowReaction)) return false;
		
		return super.equals(o);
		
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which compares nothing beyond the superclass, keeping equal objects with
		// equal hashes.
		return super.hashCode();
	}
	
	/**
	 * Returns the given instance untouched, or a new one when it is null, so an existing object
	 * can be filled in place.
	 */
	public static NewWindowReactionImpl JiBX_module_newinstance_3_0(NewWindowReactionImpl reaction,
			UnmarshallingContext ctx) throws JiBXException {
		if (reaction == null) {
			reaction = new NewWindowReactionImpl();
		}
		return reaction;
	}
	
	public static NewWindowReactionImpl JiBX_module_unmarshalAttr_3_0(NewWindowReactionImpl reaction,
			UnmarshallingContext ctx) throws JiBXException {
		ctx.pushTrackedObject(reaction);
		// The id is read without a default, so the element is expected to carry it.
		reaction.viewId = ctx.attributeText(null, "id");
		// A missing diagnostic attribute yields false, the same default the writer relies on when
		// it omits the attribute.
		reaction.diagnostic = ctx.attributeBoolean(null, "diagnostic", false);
		ctx.popObject();
		return reaction;
	}
	
	public static NewWindowReactionImpl JiBX_module_unmarshal_3_0(NewWindowReactionImpl reaction, UnmarshallingContext ctx)
			throws JiBXException {
		ctx.pushObject(reaction);
		ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
		// The wrapper is optional; when present, its single child is unmarshalled by whichever
		// mapping matches that element and then cast to Reaction.
		if (ctx.isAt(null, "on-view-not-found")) {
			ctx.parsePastStartTag(null, "on-view-not-found");
			reaction.onViewNotFound = (Reaction) ctx.unmarshalElement();
			ctx.parsePastCurrentEndTag(null, "on-view-not-found");
		}
		ctx.popObject();
		return reaction;
	}
	
	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl").unmarshal(this, ctx);
	}
	
	@Override
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl";
	}
	
	public static void JiBX_module_marshalAttr_3_0(NewWindowReactionImpl reaction, MarshallingContext ctx)
			throws JiBXException {
		ctx.pushObject(reaction);
		// attribute returns the context, so the next attribute is written on the same open start
		// tag.
		MarshallingContext context = ctx.attribute(0, "id", reaction.viewId);
		boolean diagnostic = reaction.diagnostic;
		// the attribute is only written when it differs from its default of false
		if (diagnostic) {
			context.attribute(0, "diagnostic", Utility.serializeBoolean(diagnostic));
		}
		ctx.popObject();
	}
	
	public static void JiBX_module_marshal_3_0(NewWindowReactionImpl reaction, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(reaction);
		ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
		// The wrapper is written only when onViewNotFoundTest reports true; the child reaction
		// marshals itself inside it, giving the shape the reader expects.
		if (reaction.onViewNotFoundTest()) {
			MarshallingContext context = ctx.startTag(0, "on-view-not-found");
			((IMarshallable) reaction.onViewNotFound).marshal(ctx);
			context.endTag(0, "on-view-not-found");
		}
		ctx.popObject();
	}
	
	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		// Looks up the marshaller registered under this class name and hands it this object.
		ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl").marshal(this, ctx);
	}
}
