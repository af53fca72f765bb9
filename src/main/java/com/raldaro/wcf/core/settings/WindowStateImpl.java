/*
 * A window's saved state that is itself a view state, with its own timestamp, context,
 * configuration and nested window states, plus an id. Its JiBX methods handle the id attribute of
 * the enclosing window-state element and a nested view-state element. The ViewStateImpl methods
 * read and write that view-state element's contents on the same object, so nesting recurses
 * through the parent's window-state loop. The settings and state variants differ only in which
 * ViewStateImpl body method they call.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.component.WindowState;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * The DO defines the state.
 * It's rather "saved" state, not just "state".
 */
public class WindowStateImpl extends ViewStateImpl implements WindowState {
    private String id;

    protected WindowStateImpl() {
        super();
        // The id stays null until JiBX_settings_unmarshalAttr_2_0 sets it from the id attribute.
        id = null;
    }

    public WindowStateImpl(final String id, final long timestamp, final ConfigDataObject configuration) {
        super(timestamp, configuration);
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static WindowStateImpl JiBX_settings_newinstance_2_0(
            WindowStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        if (a == null) {
            a = new WindowStateImpl();
        }
        return a;
    }

    public static WindowStateImpl JiBX_settings_unmarshalAttr_2_0(
            WindowStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(a);
        // The attribute text becomes the key under which the parent's addWindowState stores this
        // state.
        a.id = ctx.attributeText(null, "id");
        ctx.popObject();
        return a;
    }

    public static WindowStateImpl JiBX_settings_unmarshal_2_0(
            WindowStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        ctx.parseToStartTag(null, "view-state");
        // The view-state ts attribute and body are read into this same object, since a
        // WindowStateImpl is a ViewStateImpl; no separate view state is created.
        ViewStateImpl viewState = ViewStateImpl.JiBX_settings_unmarshalAttr_1_0(a, ctx);
        ctx.parsePastStartTag(null, "view-state");
        // Reads the context, the configuration and any nested window-state elements, so deeper
        // windows are handled by recursion through ViewStateImpl.
        ViewStateImpl.JiBX_settings_unmarshal(viewState, ctx);
        ctx.parsePastCurrentEndTag(null, "view-state");
        ctx.popObject();
        return a;
    }

    public static void JiBX_settings_marshalAttr_2_0(
            WindowStateImpl a, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        String fld = a.id;
        // The id is written unconditionally, unlike ts, which is skipped when it is 0.
        ctx.attribute(0, "id", fld);
        ctx.popObject();
    }

    public static void JiBX_settings_marshal_2_0(
            WindowStateImpl a, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        // The view-state element wraps the inherited fields, giving the shape window-state(id) >
        // view-state(ts) > context, configuration, window-state...
        ctx.startTagAttributes(0, "view-state");
        ViewStateImpl.JiBX_settings_marshalAttr_1_0(a, ctx);
        ctx.closeStartContent();
        ViewStateImpl.JiBX_settings_marshal(a, ctx);
        ctx.endTag(0, "view-state");
        ctx.popObject();
    }

    public static WindowStateImpl JiBX_state_unmarshal_2_0(
            WindowStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        ctx.parseToStartTag(null, "view-state");
        ViewStateImpl viewState = ViewStateImpl.JiBX_settings_unmarshalAttr_1_0(a, ctx);
        ctx.parsePastStartTag(null, "view-state");
        // Reads the body through the state binding, so nested window states are also read through
        // JiBX_state_unmarshal_2_0.
        ViewStateImpl.JiBX_state_unmarshal(viewState, ctx);
        ctx.parsePastCurrentEndTag(null, "view-state");
        ctx.popObject();
        return a;
    }

    public static void JiBX_state_marshal_2_0(
            WindowStateImpl a, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        ctx.startTagAttributes(0, "view-state");
        ViewStateImpl.JiBX_settings_marshalAttr_1_0(a, ctx);
        ctx.closeStartContent();
        ViewStateImpl.JiBX_state_marshal(a, ctx);
        ctx.endTag(0, "view-state");
        ctx.popObject();
    }

}
