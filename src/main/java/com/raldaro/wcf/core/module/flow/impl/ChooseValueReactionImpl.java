/*
 * Choose reaction of the chooseValue kind that maps itself to and from XML with the JiBX runtime.
 * Its summaries are built from the inherited context key, either as the parameter of the localized
 * chooseValueParam message or inside angle brackets. An instance is read in two passes: the key
 * attribute first, then content made of inherited reaction data, the case list and a default
 * element. Writing uses the same split and order, and the case list is handled by the marshaller
 * registered under java.util.Map-2.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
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
 * Implementation of ChooseValueReaction interface.
 */
public class ChooseValueReactionImpl extends ChooseReactionImpl implements ChooseValueReaction, IUnmarshallable,
        IMarshallable {
    private static final String CHOOSE_VALUE_PARAM = "chooseValueParam";
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @NotNull
    @Override
    public ReactionType getType() {
        return ReactionType.chooseValue;
    }

    @NotNull
    @Override
    public String getShortSummary(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, CHOOSE_VALUE_PARAM, contextKey);
    }

    @NotNull
    @Override
    public String getSummaryWithoutName(@NotNull Locale locale) {
        // With a context key of amount the summary is <amount>.
        return '<' + contextKey + '>';
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    /**
     * Keeps the instance the runtime hands over and creates one only for null.
     */
    public static ChooseValueReactionImpl JiBX_module_newinstance_3_0(ChooseValueReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        if (reaction == null) {
            reaction = new ChooseValueReactionImpl();
        }
        return reaction;
    }

    /**
     * Copies the key attribute into contextKey, which stays null when the attribute is missing.
     */
    public static ChooseValueReactionImpl JiBX_module_unmarshalAttr_3_0(ChooseValueReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(reaction);
        reaction.contextKey = ctx.attributeText(null, "key");
        ctx.popObject();
        return reaction;
    }

    /**
     * Elements must follow the order JiBX_module_marshal_3_0 emits: inherited reaction data,
     * optional case elements, then a default element that must be there. If the case list is
     * absent, cases becomes null rather than the empty map made by the constructor.
     */
    public static ChooseValueReactionImpl JiBX_module_unmarshal_3_0(ChooseValueReactionImpl reaction,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
        Map caseMap;
        if (!ctx.getUnmarshaller("java.util.Map-2").isPresent(ctx)) {
            caseMap = null;
        } else {
            // Passing the existing map lets an unmarshaller such as CaseMarshaller add entries to
            // it instead of creating another map.
            caseMap = (Map) ctx.getUnmarshaller("java.util.Map-2").unmarshal(reaction.cases, ctx);
        }
        reaction.cases = caseMap;
        ctx.parsePastStartTag(null, "default");
        // Reads the single reaction element inside default and casts it to Reaction.
        reaction.defaultReaction = (Reaction) ctx.unmarshalElement();
        ctx.parsePastCurrentEndTag(null, "default");
        ctx.popObject();
        return reaction;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Delegates to the unmarshaller registered in the context under this class name, which
        // fills this instance.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl";
    }

    public static void JiBX_module_marshalAttr_3_0(ChooseValueReactionImpl reaction, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        ctx.attribute(0, "key", reaction.contextKey);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(ChooseValueReactionImpl reaction, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reaction);
        ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
        // No case elements are written when the case map is null.
        if (reaction.cases != null) {
            ctx.getMarshaller("java.util.Map-2").marshal(reaction.cases, ctx);
        }
        // Wraps the default reaction in a default element; it must implement IMarshallable for the
        // cast to succeed.
        MarshallingContext defaultContext = ctx.startTag(0, "default");
        ((IMarshallable) reaction.defaultReaction).marshal(ctx);
        defaultContext.endTag(0, "default");
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl").marshal(this, ctx);
    }
}
