/*
 * Describes a flow reaction that holds a tag key, a data key, a diagnostic flag and an optional
 * fallback reaction, and reads and writes itself as XML through JiBX. Reading happens in a fixed
 * order. JiBX_module_newinstance_2_0 supplies the object, JiBX_module_unmarshalAttr_2_0 reads the
 * start-tag attributes, and JiBX_module_unmarshal_2_0 reads the element content: the base reaction
 * content first, then the optional fallback element. Writing mirrors this with the marshalAttr and
 * marshal pair. equals and hashCode cover the same four fields on top of the ReactionImpl state,
 * so the two stay consistent.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.SelectTaggedViewReaction;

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

public class SelectTaggedViewReactionImpl extends ReactionImpl implements SelectTaggedViewReaction, IUnmarshallable,
        IMarshallable {
    private String tagKey;
    private String dataKey;
    private boolean diagnostic;
    private Reaction fallback;
    /**
     * Pipe-delimited list of binding factory class names, with a '|' before and after each entry.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @Override
    @NotNull
    public ReactionType getType() {
        return ReactionType.selectTaggedView;
    }

    @Override
    public String getTagKey() {
        return tagKey;
    }

    @Override
    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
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
    public Reaction getFallback() {
        return fallback;
    }

    @Override
    public void setFallback(Reaction fallback) {
        this.fallback = fallback;
    }

    /**
     * Guard used when writing, so the fallback element is emitted only when a fallback reaction is
     * set.
     */
    private boolean fallbackTest() {
        return fallback != null;
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        // Looks up the message under selectTaggedViewParam and passes tagKey and dataKey as its
        // two arguments.
        return Constants.I18N.getString(locale, "selectTaggedViewParam", tagKey, dataKey);
    }

    @Override
    @NotNull
    public String getSummaryWithoutName(@NotNull Locale locale) {
        // With tagKey "main" and dataKey "item" this yields "<main, item>"; a null key is
        // concatenated as the text "null".
        return "<" + tagKey + ", " + dataKey + ">";
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only SelectTaggedViewReactionImpl instances, including subclasses, can match, and the
        // ReactionImpl state must match before the local fields are compared.
        if (!(o instanceof SelectTaggedViewReactionImpl)) return false;
        if (!super.equals(o)) return false;

        SelectTaggedViewReactionImpl r = (SelectTaggedViewReactionImpl) o;

        // All four fields are compared null-safely: two nulls count as equal, while a null and a
        // non-null value do not.
        return !(diagnostic != r.diagnostic ||
                (dataKey != null ? !dataKey.equals(r.dataKey) : r.dataKey != null) ||
                (fallback != null ? !fallback.equals(r.fallback) : r.fallback != null) ||
                (tagKey != null ? !tagKey.equals(r.tagKey) : r.tagKey != null));

    }

    @Override
    public int hashCode() {
        // Folds each field into the base hash with the 31 multiplier, always in the same order;
        // diagnostic adds 1 when true and 0 when false, and a null field adds 0.
        int result = super.hashCode();
        result = 31 * result + (tagKey != null ? tagKey.hashCode() : 0);
        result = 31 * result + (dataKey != null ? dataKey.hashCode() : 0);
        result = 31 * result + (diagnostic ? 1 : 0);
        result = 31 * result + (fallback != null ? fallback.hashCode() : 0);
        return result;
    }

    /**
     * Reuses obj when JiBX passes an existing instance, and creates an empty one only when it
     * passes null.
     */
    public static SelectTaggedViewReactionImpl JiBX_module_newinstance_2_0(SelectTaggedViewReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        if (obj == null) {
            obj = new SelectTaggedViewReactionImpl();
        }
        return obj;
    }

    public static SelectTaggedViewReactionImpl JiBX_module_unmarshalAttr_2_0(SelectTaggedViewReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        // The object stays on the context's stack while its attributes are read; this push must
        // stay paired with the popObject below.
        ctx.pushTrackedObject(obj);
        // The two-argument attributeText form treats tag-key and data-key as required, so a start
        // tag missing either one fails with a JiBXException.
        obj.tagKey = ctx.attributeText(null, "tag-key");
        obj.dataKey = ctx.attributeText(null, "data-key");
        // A missing diagnostic attribute reads as false, which matches the marshaller leaving the
        // attribute out when it is false.
        obj.diagnostic = ctx.attributeBoolean(null, "diagnostic", false);
        ctx.popObject();
        return obj;
    }

    public static SelectTaggedViewReactionImpl JiBX_module_unmarshal_2_0(SelectTaggedViewReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        // Base reaction content must be consumed before the fallback element, because the parser
        // only moves forward and expects that order.
        ctx.pushObject(obj);
        ReactionImpl.JiBX_module_unmarshal_1_0(obj, ctx);
        // The fallback element is optional; when it is absent, fallback keeps its current value,
        // which is null for a fresh instance.
        if (ctx.isAt(null, "fallback")) {
            ctx.parsePastStartTag(null, "fallback");
            // The nested element is unmarshalled by the mapping its tag selects, and the result
            // must be a Reaction or the cast fails.
            obj.fallback = (Reaction) ctx.unmarshalElement();
            ctx.parsePastCurrentEndTag(null, "fallback");
        }
        ctx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Looks up the unmarshaller registered under this class's full name and hands it this
        // instance; the string must stay identical to the one JiBX_getName returns.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl";
    }

    public static void JiBX_module_marshalAttr_2_0(SelectTaggedViewReactionImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        // tag-key and data-key are always written, chained on the same context.
        MarshallingContext context = ctx.attribute(0, "tag-key", obj.tagKey).attribute(0, "data-key", obj.dataKey);
        boolean diagnostic = obj.diagnostic;
        // the attribute is only written when it differs from its default
        if (diagnostic) {
            context.attribute(0, "diagnostic", Utility.serializeBoolean(diagnostic));
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_2_0(SelectTaggedViewReactionImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        ReactionImpl.JiBX_module_marshal_1_0(obj, ctx);
        // Base content is written first and the optional fallback wrapper after it, in the same
        // order JiBX_module_unmarshal_2_0 reads them.
        if (obj.fallbackTest()) {
            // The fallback must implement IMarshallable, because it is cast and asked to write
            // itself between the fallback tags.
            MarshallingContext context = ctx.startTag(0, "fallback");
            ((IMarshallable) obj.fallback).marshal(ctx);
            context.endTag(0, "fallback");
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered under this class's full name and passes it this
        // instance.
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl").marshal(this, ctx);
    }
}
