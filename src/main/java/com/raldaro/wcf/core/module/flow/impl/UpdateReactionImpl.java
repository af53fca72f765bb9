/*
 * Reaction of type update carrying a single keepTimestamp flag, with localized summaries built
 * from that flag and XML binding through JiBX. Reading goes through unmarshal, which looks up the
 * registered unmarshaller by class name; the static methods then create the instance if none is
 * given, read the keep-timestamp attribute and hand the element content to ReactionImpl. Writing
 * mirrors this: the flag is emitted as an attribute and the rest is delegated to ReactionImpl's
 * marshal method. Equality and hashing add the flag to the superclass's values.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.UpdateReaction;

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

public class UpdateReactionImpl extends ReactionImpl implements UpdateReaction, IUnmarshallable, IMarshallable {
	/**
	 * Defaults to false, matching the value used when the keep-timestamp attribute is absent on
	 * read.
	 */
	private boolean keepTimestamp;

	@Override
	@NotNull
	public ReactionType getType() {
		return ReactionType.update;
	}

	// <editor-fold desc="Getters/Setters">

	@Override
	public boolean isKeepTimestamp() {
		return keepTimestamp;
	}

	@Override
    public void setKeepTimestamp(boolean keepTimestamp) {
		this.keepTimestamp = keepTimestamp;
	}

	// </editor-fold>

	@Override
    @NotNull
	public String getShortSummary(@NotNull Locale locale) {
		// The flag's string form, "true" or "false", is itself used as an I18N key, and its
		// translation is passed as the argument of the updateLong message.
		return Constants.I18N.getString(locale, "updateLong", Constants.I18N.getString(locale, String.valueOf(keepTimestamp)));
	}

	@NotNull
	@Override
	public String getSummaryWithoutName(@NotNull Locale locale) {
		return Constants.I18N.getString(locale, "updateShort", Constants.I18N.getString(locale, String.valueOf(keepTimestamp)));
	}

	@Override
	public void accept(@NotNull final ReactionVisitor visitor) throws IOException {
		visitor.visit(this);
	}

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;

        if (!(o instanceof UpdateReaction)) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        final UpdateReactionImpl r = (UpdateReactionImpl) o;

        return keepTimestamp == r.keepTimestamp;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // For example, a superclass hash of 5 with keepTimestamp true gives 31 * 5 + 1 = 156.
        result = 31 * result + (keepTimestamp ? 1 : 0);
        return result;
    }

    public static UpdateReactionImpl JiBX_module_newinstance_2_0(UpdateReactionImpl obj, UnmarshallingContext ctx)
		throws JiBXException {
		// Reuses an instance supplied by the caller and creates one only when obj is null.
		if (obj == null) {
			obj = new UpdateReactionImpl();
		}
		return obj;
	}

	public static UpdateReactionImpl JiBX_module_unmarshalAttr_2_0(UpdateReactionImpl obj, UnmarshallingContext ctx)
		throws JiBXException {
		ctx.pushTrackedObject(obj);
		// A missing keep-timestamp attribute reads as false.
		obj.keepTimestamp = ctx.attributeBoolean(null, "keep-timestamp", false);
		ctx.popObject();
		return obj;
	}

	public static UpdateReactionImpl JiBX_module_unmarshal_2_0(UpdateReactionImpl obj, UnmarshallingContext ctx)
		throws JiBXException {
		ctx.pushObject(obj);
		ReactionImpl.JiBX_module_unmarshal_1_0(obj, ctx);
		ctx.popObject();
		return obj;
	}

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl";
	}

	/**
	 * Both marshal and unmarshal resolve their handler by this class's fully qualified name, the
	 * same string returned by JiBX_className and JiBX_getName.
	 */
	@Override
	public void unmarshal(final IUnmarshallingContext ctx) throws JiBXException {
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl").unmarshal(this, ctx);
	}

	@Override
	public String JiBX_getName() {
		return "com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl";
	}

	public static void JiBX_module_marshalAttr_2_0(UpdateReactionImpl obj, MarshallingContext ctx)
		throws JiBXException {
		ctx.pushObject(obj);
		boolean keepTimestamp = obj.keepTimestamp;
		// Only a true flag is written; false is left out, and on read an absent attribute becomes
		// false again, so both values round-trip.
		if (keepTimestamp) {
			ctx.attribute(0, "keep-timestamp", Utility.serializeBoolean(keepTimestamp));
		}
		ctx.popObject();
	}

	public static void JiBX_module_marshal_2_0(UpdateReactionImpl obj, MarshallingContext ctx)
		throws JiBXException {
		ctx.pushObject(obj);
		ReactionImpl.JiBX_module_marshal_1_0(obj, ctx);
		ctx.popObject();
	}

	@Override
	public void marshal(final IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl").marshal(this, ctx);
	}
}
