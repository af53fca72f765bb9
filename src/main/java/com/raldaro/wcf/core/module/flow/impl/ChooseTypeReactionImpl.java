/*
 * Choose reaction of the chooseType kind that reads and writes itself as XML through the JiBX
 * runtime. Both summaries come from the inherited context key: one goes through the localized
 * chooseTypeParam message, the other is wrapped in angle brackets. Reading makes two passes over
 * the same instance, first the key attribute and then the content, which holds inherited reaction
 * data, the case list and a default element. Writing keeps the same split and order and sends the
 * case list through the marshaller registered under java.util.Map-1.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.ChooseTypeReaction;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of ChooseTypeReaction interface.
 */
public class ChooseTypeReactionImpl extends ChooseReactionImpl implements ChooseTypeReaction, IUnmarshallable,
        IMarshallable {
    private static final String CHOOSE_TYPE_PARAM = "chooseTypeParam";
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @NotNull
    @Override
    public ReactionType getType() {
        return ReactionType.chooseType;
    }

    @NotNull
    @Override
    public String getShortSummary(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, CHOOSE_TYPE_PARAM, contextKey);
    }

    @NotNull
    @Override
    public String getSummaryWithoutName(@NotNull Locale locale) {
        // A context key of color gives <color>; char plus String concatenation yields a String.
        return '<' + contextKey + '>';
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    /**
     * Returns the instance supplied by the runtime and creates one only when it passes null.
     */
    public static ChooseTypeReactionImpl JiBX_module_newinstance_3_0(ChooseTypeReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        if (reaction == null) {
            reaction = new ChooseTypeReactionImpl();
        }
        return reaction;
    }

    /**
     * Reads the key attribute into contextKey; an absent attribute leaves it null.
     */
    public static ChooseTypeReactionImpl JiBX_module_unmarshalAttr_3_0(ChooseTypeReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(reaction);
        reaction.contextKey = ctx.attributeText(null, "key");
        ctx.popObject();
        return reaction;
    }

    /**
     * Content must arrive in the order JiBX_module_marshal_3_0 writes it: inherited reaction data,
     * optional case elements, then a required default element. When no case list is present, cases
     * is set to null instead of keeping the constructor's empty map.
     */
    public static ChooseTypeReactionImpl JiBX_module_unmarshal_3_0(ChooseTypeReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
        Map caseMap;
        if (!ctx.getUnmarshaller("java.util.Map-1").isPresent(ctx)) {
            caseMap = null;
        } else {
            // The current map is passed in, so an unmarshaller such as CaseMarshaller adds entries
            // to it instead of allocating a new map.
            caseMap = (Map) ctx.getUnmarshaller("java.util.Map-1").unmarshal(reaction.cases, ctx);
        }
        reaction.cases = caseMap;
        ctx.parsePastStartTag(null, "default");
        // The default element wraps a single reaction element, which is read and cast to Reaction.
        reaction.defaultReaction = (Reaction) ctx.unmarshalElement();
        ctx.parsePastCurrentEndTag(null, "default");
        ctx.popObject();
        return reaction;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl";
    }

    /**
     * Looks up the unmarshaller registered under this class name and lets it fill this instance.
     */
    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl";
    }

    public static void JiBX_module_marshalAttr_3_0(ChooseTypeReactionImpl reaction, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        ctx.attribute(0, "key", reaction.contextKey);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(ChooseTypeReactionImpl reaction, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
        // With a null case map, no case elements are written.
        if (reaction.cases != null) {
            ctx.getMarshaller("java.util.Map-1").marshal(reaction.cases, ctx);
        }
        // The default reaction is written inside a default element and must implement
        // IMarshallable for the cast to succeed.
        MarshallingContext defaultContext = ctx.startTag(0, "default");
        ((IMarshallable) reaction.defaultReaction).marshal(ctx);
        defaultContext.endTag(0, "default");
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl").marshal(this, ctx);
    }
}
