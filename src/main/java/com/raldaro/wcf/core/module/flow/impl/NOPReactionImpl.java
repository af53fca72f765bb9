package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.NOPReaction;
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
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A reaction that does nothing. It only carries the state common to every ReactionImpl.
 */
public class NOPReactionImpl extends ReactionImpl implements NOPReaction, IUnmarshallable, IMarshallable {

	/**
	 * Names the binding factories whose mappings include this class. Each name is bracketed by '|'
	 * separators.
	 */
	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";
	
	public NOPReactionImpl() {
		super();
	}
	
	/**
	 * Returns a constant defined value for the type of Reaction
	 *
	 * @return a non-null value
	 */
	@NotNull
	@Override
	public ReactionType getType() {
		return ReactionType.nop;
	}
	
	/**
	 * Returns a short summary explanation of this Reaction that is intended to be used by an end user of
	 * a designer to display to the user in a tree or summary view.
	 *
	 * @param locale
	 * @return a non-null localized summary
	 */
	@NotNull
	@Override
	public String getShortSummary(@NotNull Locale locale) {
		// Uses the "nop" message key. The key must exist in the I18N bundle for each supported
		// locale.
		return Constants.I18N.getString(locale, "nop");
	}
	
	/**
	 * Returns a more elaborate summary explanation of this Reaction that is intended to be used by an end user of
	 * a designer to display in the properties panel when a reaction is selected.
	 * A no-op reaction has no details, so this is always empty.
	 *
	 * @param locale
	 * @return a non-null localized summary line
	 */
	@NotNull
	@Override
	public String getSummaryWithoutName(@NotNull Locale locale) {
		return "";
	}
	
	/**
	 * Accepts a ReactionVisitor, as part of an implementation of the Visitor pattern
	 *
	 * @param reactionVisitor
	 */
	@Override
	public void accept(@NotNull ReactionVisitor reactionVisitor) throws IOException {
		reactionVisitor.visit(this);
	}
	
	/**
	 * Returns the given instance unchanged when one is supplied, and creates a new one only when
	 * it is null.
	 */
	public static NOPReactionImpl JiBX_module_newinstance_2_0(NOPReactionImpl reaction, UnmarshallingContext ctx)
			throws JiBXException {
		if (reaction == null) {
			reaction = new NOPReactionImpl();
		}
		return reaction;
	}
	
	public static NOPReactionImpl JiBX_module_unmarshal_2_0(NOPReactionImpl reaction, UnmarshallingContext ctx)
			throws JiBXException {
		// The reaction is tracked for the length of the base-class read. popObject must balance
		// this push.
		ctx.pushTrackedObject(reaction);
		ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
		ctx.popObject();
		return reaction;
	}
	
	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		// Delegates to the unmarshaller registered under this class name. The name must match
		// JiBX_getName.
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl").unmarshal(this, ctx);
	}
	
	@Override
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl";
	}
	
	/**
	 * There are no attributes or child elements beyond those of ReactionImpl, so only the base
	 * content is written.
	 */
	public static void JiBX_module_marshal_2_0(NOPReactionImpl reaction, MarshallingContext ctx) throws JiBXException {
		ctx.pushObject(reaction);
		ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
		ctx.popObject();
	}
	
	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl").marshal(this, ctx);
	}
}
