/*
 * Describes a flow reaction that holds an ordered list of child reactions and reads and writes
 * that list as XML through JiBX. The list starts empty and is changed only through addReaction,
 * clearReactions or the list returned by getReactions. Reading and writing handle the base
 * ReactionImpl content first and then pass the list through the JiBX_componentMungeAdapter
 * helpers. equals and hashCode depend on the list contents, so they change whenever the list
 * changes.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.util.collections.JiBX_componentMungeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class SequenceReactionImpl extends ReactionImpl implements SequenceReaction, IUnmarshallable, IMarshallable {
    /**
     * Starts as an empty ArrayList, so it is never null after construction; the casts in the JiBX
     * methods require it to remain an ArrayList.
     */
    private List<Reaction> reactions = new ArrayList<Reaction>();
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    @Override
    @NotNull
    public ReactionType getType() {
        return ReactionType.sequence;
    }

    @Override
    public List<Reaction> getReactions() {
        // Returns the field itself, so changes made through the returned list change this reaction
        // and its equality.
        return reactions;
    }

    @Override
    public void clearReactions() {
        reactions.clear();
    }

    @Override
    public void addReaction(Reaction reaction) {
        // Appends to the end; null and duplicate entries are accepted, and order is kept.
        reactions.add(reaction);
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        // The summary is the same for every sequence and does not list the children.
        return Constants.I18N.getString(locale, "sequence");
    }

    @Override
    @NotNull
    public String getSummaryWithoutName(@NotNull Locale locale) {
        // Has no parameters to show, so the result is the empty string.
        return "";
    }

    @Override
    public void accept(@NotNull ReactionVisitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test is against the SequenceReaction interface, while the cast below is
        // to this implementation class.
        if (!(o instanceof SequenceReaction)) return false;
        if (!super.equals(o)) return false;
        SequenceReactionImpl r = (SequenceReactionImpl) o;
        // List equality depends on order, so [a, b] and [b, a] are different sequences.
        return reactions.equals(r.reactions);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The list hash is computed from its elements in order, so it changes as reactions are
        // added or cleared.
        result = 31 * result + reactions.hashCode();
        return result;
    }

    public static SequenceReactionImpl JiBX_module_newinstance_2_0(SequenceReactionImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        // Reuses the instance JiBX passes in, or creates one with an empty list when it passes
        // null.
        if (obj == null) {
            obj = new SequenceReactionImpl();
        }
        return obj;
    }

    public static SequenceReactionImpl JiBX_module_unmarshal_2_0(SequenceReactionImpl obj, UnmarshallingContext ctx)
            throws JiBXException {
        // The base content is read before the list, and this push is matched by the popObject
        // below.
        ctx.pushTrackedObject(obj);
        ReactionImpl.JiBX_module_unmarshal_1_0(obj, ctx);
        // The current list is passed through the two adapter helpers, and whatever list they
        // return replaces the field.
        obj.reactions = JiBX_componentMungeAdapter.JiBX_module_unmarshal_1_5(
                JiBX_componentMungeAdapter.JiBX_configTypes_newinstance_1_0((ArrayList) obj.reactions, ctx), ctx);
        ctx.popObject();
        return obj;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl";
    }

    public static void JiBX_module_marshal_2_0(SequenceReactionImpl obj, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);
        ReactionImpl.JiBX_module_marshal_1_0(obj, ctx);
        // Writes the list after the base content, in the same order the unmarshal method reads
        // them.
        JiBX_componentMungeAdapter.JiBX_module_marshal_1_6((ArrayList) obj.reactions, ctx);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered under this class's full name and passes it this
        // instance.
        ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl").marshal(this, ctx);
    }
}
