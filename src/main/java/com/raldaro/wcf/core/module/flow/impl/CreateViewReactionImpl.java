/*
 * Reaction of the createView kind that holds a ViewType and maps itself to XML through the JiBX
 * runtime. Summaries are localized by looking up viewType. followed by the enum's string form, and
 * the short summary feeds that text into the createViewParam message. The view type travels as the
 * view-type attribute, written from toString and read back with valueOf, while the element content
 * carries only inherited reaction data. Equality and hashing extend the inherited ones with the
 * view type.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.CreateViewReaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.ViewType;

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
 * Implementation of CreateViewReaction.
 */
public class CreateViewReactionImpl extends ReactionImpl implements CreateViewReaction, IUnmarshallable, IMarshallable {
    private ViewType viewType;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @NotNull
    @Override
    public ReactionType getType() {
        return ReactionType.createView;
    }

    @Override
    public ViewType getViewType() {
        return viewType;
    }

    @Override
    public void setViewType(@NotNull ViewType viewType) {
        this.viewType = viewType;
    }

    @NotNull
    @Override
    public String getShortSummary(@NotNull Locale locale) {
        // For a view type whose name is X, the inner lookup uses the key viewType.X, and its text
        // becomes the parameter of createViewParam.
        return Constants.I18N.getString(locale, "createViewParam",
                Constants.I18N.getString(locale, "viewType." + viewType));
    }

    @NotNull
    @Override
    public String getSummaryWithoutName(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "viewType." + viewType);
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Accepts subclasses here; whether they compare equal also depends on ReactionImpl.equals.
        if (!(o instanceof CreateViewReactionImpl)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        CreateViewReactionImpl r = (CreateViewReactionImpl) o;
        // Enum constants are singletons, so an identity comparison is enough and also handles null
        // on either side.
        return viewType == r.viewType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the view type into the inherited hash, with 0 for null, so equal objects keep
        // equal hashes.
        result = 31 * result + (viewType != null ? viewType.hashCode() : 0);
        return result;
    }

    /**
     * Creates an instance only when the runtime does not supply one.
     */
    public static CreateViewReactionImpl JiBX_module_newinstance_2_0(CreateViewReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        if (reaction == null) {
            reaction = new CreateViewReactionImpl();
        }
        return reaction;
    }

    public static CreateViewReactionImpl JiBX_module_unmarshalAttr_2_0(CreateViewReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(reaction);
        String viewTypeText = ctx.attributeText(null, "view-type");
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // text; a missing attribute leaves the view type null.
        reaction.viewType = viewTypeText == null ? null : ViewType.valueOf(viewTypeText);
        ctx.popObject();
        return reaction;
    }

    public static CreateViewReactionImpl JiBX_module_unmarshal_2_0(CreateViewReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reaction);
        // Reads only inherited content; the view type comes solely from the attribute pass.
        ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
        ctx.popObject();
        return reaction;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl";
    }

    public static void JiBX_module_marshalAttr_2_0(CreateViewReactionImpl reaction, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        // Written from toString, which unmarshalling parses back with valueOf.
        ctx.attribute(0, "view-type", reaction.viewType.toString());
        ctx.popObject();
    }

    /**
     * Writes only the inherited reaction content, matching JiBX_module_unmarshal_2_0.
     */
    public static void JiBX_module_marshal_2_0(CreateViewReactionImpl reaction, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered in the context under this class name.
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl").marshal(this, ctx);
    }
}
