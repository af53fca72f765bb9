/*
 * Describes a flow reaction that refers to a help topic by key and reads and writes itself as XML
 * through JiBX. The topic key travels as the topic-key attribute, handled by the marshalAttr and
 * unmarshalAttr methods. The content methods handle only the base ReactionImpl content, because
 * this class adds no child elements.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.ShowHelpReaction;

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

public class ShowHelpReactionImpl extends ReactionImpl implements ShowHelpReaction, IUnmarshallable, IMarshallable {
    /**
     * The only local state; it feeds the summaries, equality and the topic-key attribute.
     */
    private String topicKey;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @Override
    @NotNull
    public ReactionType getType() {
        return ReactionType.showHelp;
    }

    @Override
    public String getTopicKey() {
        return topicKey;
    }

    @Override
    public void setTopicKey(String topicKey) {
        this.topicKey = topicKey;
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        // Passes topicKey as the single argument of the showHelpParam message.
        return Constants.I18N.getString(locale, "showHelpParam", topicKey);
    }

    @Override
    @NotNull
    public String getSummaryWithoutName(@NotNull Locale locale) {
        // With topicKey "intro" this yields "<intro>"; a null key shows as "<null>".
        return "<" + topicKey + ">";
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so a subclass instance never equals a
        // ShowHelpReactionImpl.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ShowHelpReactionImpl r = (ShowHelpReactionImpl) o;
        // A null topicKey is equal only to another null topicKey.
        return topicKey != null ? topicKey.equals(r.topicKey) : r.topicKey == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null topicKey adds 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (topicKey != null ? topicKey.hashCode() : 0);
        return result;
    }

    public static ShowHelpReactionImpl JiBX_module_newinstance_2_0(ShowHelpReactionImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        // Returns the passed instance, or a new one when JiBX passes null.
        if (obj == null) {
            obj = new ShowHelpReactionImpl();
        }
        return obj;
    }

    public static ShowHelpReactionImpl JiBX_module_unmarshalAttr_2_0(ShowHelpReactionImpl obj,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(obj);
        // The two-argument attributeText form treats topic-key as required, so a missing attribute
        // fails with a JiBXException.
        obj.topicKey = ctx.attributeText(null, "topic-key");
        ctx.popObject();
        return obj;
    }

    public static ShowHelpReactionImpl JiBX_module_unmarshal_2_0(ShowHelpReactionImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        // Only the base reaction content is read, since this reaction has no child elements.
        ReactionImpl.JiBX_module_unmarshal_1_0(obj, ctx);
        ctx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Finds the unmarshaller registered under this class's full name; the name must match the
        // one JiBX_getName returns.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl";
    }

    public static void JiBX_module_marshalAttr_2_0(ShowHelpReactionImpl obj, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(obj);
        // Writes the topic key as the topic-key attribute, the name the unmarshalAttr method
        // reads.
        ctx.attribute(0, "topic-key", obj.topicKey);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_2_0(ShowHelpReactionImpl obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);
        // Writes only the base content, mirroring JiBX_module_unmarshal_2_0.
        ReactionImpl.JiBX_module_marshal_1_0(obj, ctx);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered under this class's full name and passes it this
        // instance.
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl").marshal(this, ctx);
    }
}
