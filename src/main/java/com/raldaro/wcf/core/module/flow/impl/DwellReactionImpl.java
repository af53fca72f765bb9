/*
 * Reaction of the dwell kind that builds on ShowViewReactionImpl, names a view by its id and maps
 * itself to XML through the JiBX runtime. The short summary turns the id into a display name
 * through ModuleManager and places it in the localized dwellParam message. The id travels as the
 * id attribute, while the element content holds only the inherited reaction data read and written
 * by ReactionImpl's binding methods.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.DwellReaction;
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
 * Implementation of DwellReaction interface.
 */
public class DwellReactionImpl extends ShowViewReactionImpl implements DwellReaction, IUnmarshallable, IMarshallable {
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @NotNull
    @Override
    public ReactionType getType() {
        return ReactionType.dwell;
    }

    @NotNull
    @Override
    public String getShortSummary(@NotNull Locale locale) {
        // viewId is inherited from ShowViewReactionImpl, and its display name is looked up for the
        // given locale.
        return Constants.I18N.getString(locale, "dwellParam", ModuleManager.getViewDisplayName(viewId, locale));
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        // Passing this with the static type DwellReactionImpl lets Java pick the most specific
        // visit overload at compile time.
        visitor.visit(this);
    }

    /**
     * Returns the given instance, or a new one when the runtime passes null.
     */
    public static DwellReactionImpl JiBX_module_newinstance_3_0(DwellReactionImpl reaction, UnmarshallingContext ctx)
            throws JiBXException {
        if (reaction == null) {
            reaction = new DwellReactionImpl();
        }
        return reaction;
    }

    /**
     * Reads the id attribute into the inherited viewId; a missing attribute leaves it null.
     */
    public static DwellReactionImpl JiBX_module_unmarshalAttr_3_0(DwellReactionImpl reaction, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushTrackedObject(reaction);
        reaction.viewId = ctx.attributeText(null, "id");
        ctx.popObject();
        return reaction;
    }

    /**
     * Reads only inherited reaction content, so the element body carries nothing specific to
     * dwell.
     */
    public static DwellReactionImpl JiBX_module_unmarshal_3_0(DwellReactionImpl reaction, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
        ctx.popObject();
        return reaction;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl";
    }

    /**
     * Writes viewId as the id attribute in the namespace at index 0, the counterpart of the
     * attribute read above.
     */
    public static void JiBX_module_marshalAttr_3_0(DwellReactionImpl reaction, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reaction);
        ctx.attribute(0, "id", reaction.viewId);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(DwellReactionImpl reaction, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Hands off to the marshaller registered under this class name.
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl").marshal(this, ctx);
    }
}
