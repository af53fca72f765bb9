/*
 * Holds one saved view's state (a timestamp, a context, an optional configuration and a map of
 * per-window states keyed by id) and reads and writes it as XML through JiBX. analyzeData walks
 * the context, the configuration and every window state, and caches a has-data flag in each one.
 * The marshal methods then write only the window states whose cached flag is set, so analysis must
 * run before marshalling if window states are to be written. Two parallel binding paths, settings
 * and state, share the same attribute handling and differ only in which method reads or writes
 * each nested window-state body. reset clears everything and forwards to the owning SavedState if
 * one was attached.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.component.WindowState;
import com.raldaro.wcf.core.context.LinkedContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Saved view state implementation.
 */
@SuppressWarnings({"MagicConstant"})
public class ViewStateImpl implements ViewState, IUnmarshallable, IMarshallable {
    private long timestamp;
    // Starts as an empty LinkedContext so a new instance has a context; unmarshalling can replace
    // it, including with null when the XML has no context element.
    private Context context = new LinkedContext();
    private ConfigDataObject configuration;
    // Back-reference to the container, set only through setSavedState; reset forwards to it when
    // it is non-null.
    private SavedState savedState;
    // Cached result of the last analyzeData call; it is false until that method runs and is not
    // updated by later changes to the state.
    private boolean hasData;
    // Keyed by WindowState.getId(), so adding a second state with the same id replaces the first.
    // Entries must be WindowStateImpl instances, because analysis and the data-filtering iterator
    // cast them.
    private final Map<String, WindowState> windowStates = new HashMap<String, WindowState>();
    // Names the two binding factories, settings and state, that this class takes part in,
    // separated and bracketed by '|' characters.
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    /**
     * Protected constructor for Jibx unmarshalling
     */
    protected ViewStateImpl() {
    }

    /**
     * Public constructor.
     *
     * @param timestamp     View state timestamp
     * @param configuration View configuration
     */
    public ViewStateImpl(final long timestamp, final ConfigDataObject configuration) {
        this.timestamp = timestamp;
        this.configuration = configuration;
    }

    @Override
    @NotNull
    public Context getContext() {
        return context;
    }

    @Override
    @Nullable
    public ConfigDataObject getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(final ConfigDataObject configuration) {
        this.configuration = configuration;
    }

    /**
     * Sets saved state referenced to this view state
     *
     * @param savedState The container for this view state
     */
    protected void setSavedState(@NotNull final SavedState savedState) {
        this.savedState = savedState;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public WindowState getWindowState(final String id) {
        return windowStates.get(id);
    }

    @Override
    public void addWindowState(final WindowState windowState) {
        // A duplicate id overwrites the earlier entry; a null id becomes the single null key that
        // HashMap allows.
        windowStates.put(windowState.getId(), windowState);
    }

    /**
     * Gets iterator for the window states that contain data
     *
     * @return Iterator for the window states
     */
    protected Iterator<WindowState> windowStateIterator() {
        // The returned iterator skips window states whose cached hasData flag is false, so its
        // output depends on each window state's last analyzeData run rather than on its current
        // contents.
        return new WindowStatesIterator(windowStates.values());
    }

    @Override
    public void reset(final long newTimestamp) {
        this.timestamp = newTimestamp;
        this.configuration = null;
        // The context is cleared in place, not replaced, so callers holding the object from
        // getContext see it emptied.
        context.clear();
        windowStates.clear();

        if (savedState != null) {
            savedState.reset();
        }
    }

    /**
     * Runs analysis of this view state
     *
     * @return true if this view state contains the data
     */
    protected boolean analyzeData() {
        // Context contents are checked first; the configuration is consulted only when non-null,
        // through analyzeIsAnythingSet(true). For example, an empty context and a null
        // configuration give false here, leaving the window states to decide.
        hasData = !context.isEmpty() || (configuration != null && configuration.analyzeIsAnythingSet(true));

        // The loop visits every window state without stopping at the first hit, because each call
        // also refreshes that child's own cached flag, which the marshalling iterator later reads.
        // Children that hold their own window states are analyzed recursively through this same
        // method.
        for (WindowState ws : windowStates.values()) {
            if (((WindowStateImpl) ws).analyzeData())
                hasData = true;
        }

        return hasData;
    }

    /**
     * Checks if the last analysis has established this object to contain the data
     *
     * @return true if this view state contains the data
     */
    protected boolean hasData() {
        return hasData;
    }

    public static ViewStateImpl JiBX_settings_newinstance_1_0(
            ViewStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        // JiBX passes an existing instance when it has one; only a null leads to creating an empty
        // state through the protected constructor.
        if (a == null) {
            a = new ViewStateImpl();
        }
        return a;
    }

    public static ViewStateImpl JiBX_settings_unmarshalAttr_1_0(
            ViewStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(a);
        // A missing ts attribute yields 0. This mirrors the marshaller, which omits the attribute
        // when the timestamp is 0, so a timestamp of 0 round-trips as an absent attribute.
        a.timestamp = ctx.attributeLong(null, "ts", 0L);
        ctx.popObject();
        return a;
    }

    public static ViewStateImpl JiBX_settings_unmarshal(
            ViewStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        Context fld;
        // An absent context element sets the field to null instead of keeping the default
        // LinkedContext. A present one is handed the current instance so the unmarshaller can fill
        // it in.
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.component.Context-0").isPresent(ctx)) {
            fld = null;
        } else {
            fld = a.context;
            fld = (Context) ctx.getUnmarshaller("com.raldaro.wcf.core.component.Context-0").unmarshal(fld, ctx);
        }
        a.context = fld;
        ConfigDataObject config;
        // Same pattern as the context: an absent element means null, and a present one reuses the
        // current object as the target.
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx)) {
            config = null;
        } else {
            config = a.configuration;
            config = (ConfigDataObject) ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").unmarshal(config, ctx);
        }
        a.configuration = config;
        // Each consecutive window-state element is read in three steps: its id attribute into a
        // fresh WindowStateImpl, then its body, then past its end tag. The loop stops at the first
        // sibling with another name.
        while (ctx.isAt(null, "window-state")) {
            ctx.parseToStartTag(null, "window-state");
            WindowStateImpl item = WindowStateImpl.JiBX_settings_unmarshalAttr_2_0(WindowStateImpl.JiBX_settings_newinstance_2_0(null, ctx), ctx);
            ctx.parsePastStartTag(null, "window-state");
            item = WindowStateImpl.JiBX_settings_unmarshal_2_0(item, ctx);
            ctx.parsePastCurrentEndTag(null, "window-state");
            // Goes through addWindowState, so a later element with a repeated id replaces an
            // earlier one.
            a.addWindowState(item);
        }
        ctx.popObject();
        return a;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.settings.ViewStateImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx)
            throws JiBXException {
        // Delegates to the unmarshaller registered under this class name, the same name that
        // JiBX_getName returns.
        ctx.getUnmarshaller("com.raldaro.wcf.core.settings.ViewStateImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.settings.ViewStateImpl";
    }

    public static void JiBX_settings_marshalAttr_1_0(
            ViewStateImpl a, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        long fld = a.timestamp;
        // A zero timestamp writes no ts attribute, and reading treats the missing attribute as 0
        // again.
        if (fld != 0L) {
            ctx.attribute(0, "ts", Utility.serializeLong(fld));
        }
        ctx.popObject();
    }

    public static void JiBX_settings_marshal(
            ViewStateImpl a, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        // A null context or configuration is skipped, and the unmarshaller reads the missing
        // element back as null.
        if (a.context != null) {
            Context fld = a.context;
            ctx.getMarshaller("com.raldaro.wcf.core.component.Context-0").marshal(fld, ctx);
        }
        if (a.configuration != null) {
            ConfigDataObject config = a.configuration;
            ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").marshal(config, ctx);
        }
        // Only window states whose cached flag was set by analyzeData are written; if analysis
        // never ran, no window-state elements appear.
        Iterator<WindowState> states = a.windowStateIterator();
        while (states.hasNext()) {
            WindowStateImpl state = (WindowStateImpl) states.next();
            // Writes a window-state element carrying the id attribute, then its nested view-state
            // body through the settings binding.
            ctx.startTagAttributes(0, "window-state");
            WindowStateImpl.JiBX_settings_marshalAttr_2_0(state, ctx);
            ctx.closeStartContent();
            WindowStateImpl.JiBX_settings_marshal_2_0(state, ctx);
            ctx.endTag(0, "window-state");
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx)
            throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.settings.ViewStateImpl").marshal(this, ctx);
    }

    // Mirrors JiBX_settings_unmarshal, except that each window-state body is read with
    // JiBX_state_unmarshal_2_0, so nested states stay on the state binding.
    public static ViewStateImpl JiBX_state_unmarshal(
            ViewStateImpl a, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        Context fld;
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.component.Context-0").isPresent(ctx)) {
            fld = null;
        } else {
            fld = a.context;
            fld = (Context) ctx.getUnmarshaller("com.raldaro.wcf.core.component.Context-0").unmarshal(fld, ctx);
        }
        a.context = fld;
        ConfigDataObject config;
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx)) {
            config = null;
        } else {
            config = a.configuration;
            config = (ConfigDataObject) ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").unmarshal(config, ctx);
        }
        a.configuration = config;
        while (ctx.isAt(null, "window-state")) {
            ctx.parseToStartTag(null, "window-state");
            WindowStateImpl item = WindowStateImpl.JiBX_settings_unmarshalAttr_2_0(WindowStateImpl.JiBX_settings_newinstance_2_0(null, ctx), ctx);
            ctx.parsePastStartTag(null, "window-state");
            item = WindowStateImpl.JiBX_state_unmarshal_2_0(item, ctx);
            ctx.parsePastCurrentEndTag(null, "window-state");
            a.addWindowState(item);
        }
        ctx.popObject();
        return a;
    }

    // Mirrors JiBX_settings_marshal, except that window-state bodies are written with
    // JiBX_state_marshal_2_0; attributes still use the settings attribute methods.
    public static void JiBX_state_marshal(
            ViewStateImpl a, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(a);
        if (a.context != null) {
            Context fld = a.context;
            ctx.getMarshaller("com.raldaro.wcf.core.component.Context-0").marshal(fld, ctx);
        }
        if (a.configuration != null) {
            ConfigDataObject config = a.configuration;
            ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").marshal(config, ctx);
        }
        Iterator<WindowState> states = a.windowStateIterator();
        while (states.hasNext()) {
            WindowStateImpl state = (WindowStateImpl) states.next();
            ctx.startTagAttributes(0, "window-state");
            WindowStateImpl.JiBX_settings_marshalAttr_2_0(state, ctx);
            ctx.closeStartContent();
            WindowStateImpl.JiBX_state_marshal_2_0(state, ctx);
            ctx.endTag(0, "window-state");
        }
        ctx.popObject();
    }

    /**
     * An iterator over the window states that contain data
     */
    private static class WindowStatesIterator implements Iterator<WindowState> {
        /**
         * Iterator over the map values; the map must not be modified while this wrapper is in use.
         */
        private Iterator<WindowState> it;
        /**
         * One-element lookahead: it holds a value found by hasNext but not yet returned by next,
         * or null when nothing is buffered.
         */
        private WindowState next;

        private WindowStatesIterator(final Collection<WindowState> c) {
            this.it = c.iterator();
        }

        @Override
        public boolean hasNext() {
            // Repeated hasNext calls return true for the buffered element without advancing.
            if (next != null) {
                return true;
            }

            // Skips entries until it finds one whose cached hasData is true. For example, values
            // [A without data, B with data] leave B buffered and return true; a later next returns
            // B and clears the buffer.
            while (it.hasNext()) {
                next = it.next();
                if (((WindowStateImpl) next).hasData())
                    return true;
            }

            // Clears the last non-matching element so that a later next cannot return it.
            next = null;
            return false;
        }

        @Override
        public WindowState next() {
            // Calling next without hasNext still works, because it fills the buffer first;
            // NoSuchElementException follows only when no data-bearing state remains.
            if (next == null) {
                if (!hasNext())
                    throw new NoSuchElementException();
            }

            final WindowState tmp = next;
            next = null;
            return tmp;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
