/*
 * Acts as the abstract mapping for ReactionImpl. When reading, it recognises any of seventeen
 * reaction element types and hands the element to the matching concrete unmarshaller. When writing
 * polymorphically, baseMarshal looks up the marshaller for the object's runtime class and requires
 * it to declare itself an extension of ReactionImpl. isPresent and unmarshal probe the same list
 * in the same order, so they agree on which elements count as a reaction. The unmarshal and
 * marshal bodies also handle ReactionImpl's shared content for an instance that already exists.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateReactionImpl_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller
{
    /**
     * True as soon as any concrete reaction unmarshaller reports its element at the current
     * position. The && chain short-circuits, so probing stops at the first match. For an element
     * no listed type recognises, the result is false.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        if (!ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl").isPresent(ictx) &&
            !ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl").isPresent(ictx)) return false;
        return true;
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // A null obj means a fresh polymorphic read. The first unmarshaller whose isPresent is
        // true stays in unm and builds the object.
        if (obj == null) {
            // Order matters only if two mappings recognise the same element, because the earliest
            // one wins. For example, at a popup element the nine earlier probes fail and
            // PopupReactionImpl's unmarshaller is chosen.
            IUnmarshaller unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseTypeReactionImpl");
            if (!unm.isPresent(ictx)) {
                unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ChooseValueReactionImpl");
                if (!unm.isPresent(ictx)) {
                    unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl");
                    if (!unm.isPresent(ictx)) {
                        unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl");
                        if (!unm.isPresent(ictx)) {
                            unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl");
                            if (!unm.isPresent(ictx)) {
                                unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl");
                                if (!unm.isPresent(ictx)) {
                                    unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl");
                                    if (!unm.isPresent(ictx)) {
                                        unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NewWindowReactionImpl");
                                        if (!unm.isPresent(ictx)) {
                                            unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.NOPReactionImpl");
                                            if (!unm.isPresent(ictx)) {
                                                unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl");
                                                if (!unm.isPresent(ictx)) {
                                                    unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.PreviousReactionImpl");
                                                    if (!unm.isPresent(ictx)) {
                                                        unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTaggedViewReactionImpl");
                                                        if (!unm.isPresent(ictx)) {
                                                            unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SelectTypeFlowReactionImpl");
                                                            if (!unm.isPresent(ictx)) {
                                                                unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl");
                                                                if (!unm.isPresent(ictx)) {
                                                                    unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ShowHelpReactionImpl");
                                                                    if (!unm.isPresent(ictx)) {
                                                                        unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl");
                                                                        if (!unm.isPresent(ictx)) {
                                                                            unm = ictx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActivityManagerReactionImpl");
                                                                            // Reached only when all seventeen probes fail. The
                                                                            // message includes the current element name so the
                                                                            // unexpected XML can be located.
                                                                            if (!unm.isPresent(ictx)) throw new JiBXException("Element " + ((UnmarshallingContext)ictx).currentNameString() + " has no mapping that extends " + "com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The chosen unmarshaller receives null, so it constructs the concrete instance
            // itself. For example, PopupReactionImpl's accessor then calls its newinstance hook.
            return unm.unmarshal(null, ictx);
        }
        // With an existing instance, no element name is matched here. The parser is advanced one
        // event with next(), and only ReactionImpl's shared content is read into the given object.
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ReactionImpl inst = (ReactionImpl)obj;
        ctx.next();
        inst = ReactionImpl.JiBX_module_unmarshal_1_0(inst, ctx);
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Writes only ReactionImpl's shared content inside the factory's namespace scope. It opens
        // no tag of its own, so closeStartContent finishes a start tag the caller left open.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        ReactionImpl inst = (ReactionImpl)obj;
        ((MarshallingContext)ictx).closeStartContent();
        ReactionImpl.JiBX_module_marshal_1_0(inst, (MarshallingContext)ictx);
        ictx.popNamespaces();
    }

    public final boolean isExtension(String methodName) {
        // Only the ReactionImpl name itself counts here. The concrete accessors, such as
        // PopupReactionImpl's, answer true for both their own name and this one.
        if (!methodName.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) return false;
        return true;
    }

    /**
     * Polymorphic write: the marshaller is fetched by the object's runtime class name. For a
     * PopupReactionImpl, the context is asked for the marshaller under that class name, and that
     * marshaller writes the complete element.
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        IMarshaller mrsh = ictx.getMarshaller(obj.getClass().getName());
        // A marshaller that does not report ReactionImpl as an extension is rejected with a
        // JiBXException, so a type mapped outside this hierarchy is not written as a reaction.
        if (!mrsh.isExtension("com.raldaro.wcf.core.module.flow.impl.ReactionImpl")) throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type " + "com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
        mrsh.marshal(obj, ictx);
    }


}
