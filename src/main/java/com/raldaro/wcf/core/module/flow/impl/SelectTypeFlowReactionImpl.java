/*
 * Describes a flow reaction that holds a tag, a key, a diagnostic flag and an optional reaction
 * stored as onNull, and reads and writes itself as XML through JiBX. Start-tag attributes are
 * handled by the marshalAttr and unmarshalAttr methods. Element content is handled by the marshal
 * and unmarshal methods, which process the base ReactionImpl content before the optional on-null
 * element. The onNull field is what the interface exposes as the default reaction.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.SelectTypeFlowReaction;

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

public class SelectTypeFlowReactionImpl extends ReactionImpl implements SelectTypeFlowReaction, IUnmarshallable,
        IMarshallable {
    /**
     * Resource key for the short summary; it takes tag and key as its two arguments.
     */
    private static final String SELECT_TYPE_FLOW_PARAM = "selectTypeFlowParam";
    private String tag;
    private String key;
    private boolean diagnostic;
    /**
     * Exposed through getDefaultReaction and setDefaultReaction, and stored in XML inside the
     * on-null element.
     */
    private Reaction onNull;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @Override
    @NotNull
    public ReactionType getType() {
        return ReactionType.selectTypeFlow;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isDiagnostic() {
        return diagnostic;
    }

    @Override
    public void setDiagnostic(boolean diagnostic) {
        this.diagnostic = diagnostic;
    }

    @Override
    public Reaction getDefaultReaction() {
        return onNull;
    }

    @Override
    public void setDefaultReaction(Reaction defaultReaction) {
        this.onNull = defaultReaction;
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        // Passes tag and key as the two arguments of the selectTypeFlowParam message.
        return Constants.I18N.getString(locale, SELECT_TYPE_FLOW_PARAM, tag, key);
    }

    @Override
    @NotNull
    public String getSummaryWithoutName(@NotNull Locale locale) {
        // With tag "t1" and key "k1" this yields "<t1, k1>"; a null field is concatenated as
        // "null".
        return "<" + tag + ", " + key + ">";
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test is against the SelectTypeFlowReaction interface, while the cast
        // below is to this implementation class.
        if (!(o instanceof SelectTypeFlowReaction)) return false;
        if (!super.equals(o)) return false;

        SelectTypeFlowReactionImpl r = (SelectTypeFlowReactionImpl) o;

        // tag and key are dereferenced without null checks, so both must be set, as they are after
        // unmarshalling because those attributes are required. diagnostic is not compared, which
        // matches hashCode.
        return tag.equals(r.tag) && key.equals(r.key) &&
                (onNull == null ? r.onNull == null : onNull.equals(r.onNull));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines tag, key and onNull with the 31 multiplier in the same order equals compares
        // them, so equal objects hash alike; a null onNull adds 0.
        result = 31 * result + tag.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + (onNull != null ? onNull.hashCode() : 0);
        return result;
    }

    /**
     * Guard used when writing, so the on-null element appears only when a reaction is set.
     */
    private boolean onNullTest() {
        return onNull != null;
    }

    public static SelectTypeFlowReactionImpl JiBX_module_newinstance_2_0(SelectTypeFlowReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        // Returns the instance JiBX passes in, or a new empty one when it passes null.
        if (obj == null) {
            obj = new SelectTypeFlowReactionImpl();
        }
        return obj;
    }

    public static SelectTypeFlowReactionImpl JiBX_module_unmarshalAttr_2_0(SelectTypeFlowReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        // This push must stay paired with the popObject below so the context's object stack stays
        // balanced.
        ctx.pushTrackedObject(obj);
        obj.tag = ctx.attributeText(null, "tag");
        obj.key = ctx.attributeText(null, "key");
        // Absent means false, the same default the marshaller relies on when it omits the
        // attribute.
        obj.diagnostic = ctx.attributeBoolean(null, "diagnostic", false);
        ctx.popObject();
        return obj;
    }

    public static SelectTypeFlowReactionImpl JiBX_module_unmarshal_2_0(SelectTypeFlowReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        // Base content is read first; the on-null element may only follow it.
        ctx.pushObject(obj);
        ReactionImpl.JiBX_module_unmarshal_1_0(obj, ctx);
        // on-null is optional; without it, onNull keeps its prior value, null on a fresh instance.
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");
            // The element inside on-null is resolved by its own tag and must produce a Reaction
            // for the cast to succeed.
            obj.onNull = (Reaction) ctx.unmarshalElement();
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        ctx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Finds the unmarshaller registered under this class's full name; the name must match the
        // one JiBX_getName returns.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl";
    }

    public static void JiBX_module_marshalAttr_2_0(SelectTypeFlowReactionImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        // tag and key are always written as attributes; diagnostic is written only when true, as
        // noted below.
        MarshallingContext context = ctx.attribute(0, "tag", obj.tag).attribute(0, "key", obj.key);
        boolean diagnostic = obj.diagnostic;
        // the attribute is only written when it differs from its default
        if (diagnostic) {
            context.attribute(0, "diagnostic", Utility.serializeBoolean(diagnostic));
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_2_0(SelectTypeFlowReactionImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        ReactionImpl.JiBX_module_marshal_1_0(obj, ctx);
        // Mirrors the read order: base content first, then on-null wrapping the default reaction,
        // which must implement IMarshallable.
        if (obj.onNullTest()) {
            MarshallingContext context = ctx.startTag(0, "on-null");
            ((IMarshallable) obj.onNull).marshal(ctx);
            context.endTag(0, "on-null");
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered under this class's full name and passes it this
        // instance.
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl").marshal(this, ctx);
    }
}
