/*
 * Holds one window of a module view: its id, the id of the view it shows, size, scrollbars, a
 * context map and two configuration objects. It reads and writes them as XML through JiBX. The
 * view is either resolved lazily from ModuleManager by viewId and cached, or carried inline as a
 * nested view, which is marked by the viewId "nested". The static JiBX methods read attributes
 * first and then child elements in a fixed order, and the marshal methods write the same layout
 * back. A nested view is written as a child element, while a resolved view appears only as the
 * view attribute.
 */
package com.raldaro.wcf.core.module.view.impl;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

public class WindowImpl extends BaseDataObject implements Window, IUnmarshallable, IMarshallable {

    /**
     * Resolved once when the class loads and passed to the BaseDataObject constructor by both
     * constructors below.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("Window");
    private static final Log LOG = LogFactory.getLog(WindowImpl.class);

    @NotNull private String id;
    private String viewId;
    private View view; // lazy-loaded; or used to store nested view
    @NotNull private Size size;
    private Scrollbars scrollbars;
    /**
     * setContext refills this same instance instead of replacing it; unmarshalling sets it to an
     * empty map when the context element is absent.
     */
    private Map<String,Object> context = new CaseInsensitiveMap(true);
    private ConfigDataObject configuration;
    private ConfigDataObject configOverride;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    /**
     * Used by JiBX_module_newinstance_2_0; it leaves id and size null until unmarshalling fills
     * them.
     */
    WindowImpl() {
        super(TYPE, "metadata2", "default", null, null);
    }

    public WindowImpl(@NotNull String id, String viewId, @NotNull Size size,
                      ConfigDataObject configuration) {
        super(TYPE, "metadata2", "default", null, null);
        this.id = id;
        this.viewId = viewId;
        this.size = size;
        this.configuration = configuration;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public String getViewId() {
        return viewId;
    }

    /**
     * Clearing the cached view makes the next getView resolve the new id instead of returning the
     * old view.
     */
    public void setViewId(String viewId) {
        this.viewId = viewId;
        this.view = null;
    }

    @NotNull
    public View getView() throws DefinitionNotFoundException {
        if (this.view == null) {
            this.view = ModuleManager.getResolvedView(viewId);
        }
        return this.view;
    }

    /**
     * Matched exactly and case-sensitively against the literal "nested".
     */
    public boolean isViewNested() {
        return "nested".equals(viewId);
    }

    /**
     * Returns null for a view cached by getView under an ordinary id, so the marshaller writes out
     * only views that were carried inline.
     */
    public View getNestedView() {
        return isViewNested() ? view : null;
    }

    /**
     * A non-null view also switches viewId to "nested", so isViewNested and the marshaller treat
     * it as inline. Passing null clears the view but leaves viewId as it was.
     */
    public void setNestedView(View view) {
        this.view = view;
        if (view != null) {
            this.viewId = "nested";
        }
    }

    @NotNull
    public Size getSize() {
        return size;
    }

    public void setSize(@NotNull Size size) {
        this.size = size;
    }

    public Scrollbars getScrollbars() {
        return scrollbars;
    }

    public void setScrollbars(Scrollbars scrollbars) {
        this.scrollbars = scrollbars;
    }

    @NotNull
    public Map<String,Object> getContext() {
        return this.context;
    }

    /**
     * Copies into the existing map so references obtained from getContext stay current. Passing
     * that same map leaves it as it is.
     */
    public void setContext(@NotNull Map<String,Object> context) {
        // Without this guard, the clear below would empty the source map before it is copied.
        if (context == this.context) {
            return;
        }
        this.context.clear();
        // For a source of {a=1, b=null}, the context ends up holding only a.
        for (Map.Entry<String,Object> entry : context.entrySet()) {
            Object value = entry.getValue();
            // do not allow nulls for context
            if (null != value) {
                this.context.put(entry.getKey(), value);
            }
        }
    }

    public ConfigDataObject getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigDataObject configuration) {
        this.configuration = configuration;
    }

    public ConfigDataObject getConfigOverride() {
        return configOverride;
    }

    public void setConfigOverride(ConfigDataObject configOverride) {
        this.configOverride = configOverride;
    }

    @NotNull
    public String getUniqueId() {
        // For example, id "main" gives "window|main". This is also the value get returns for the
        // uniqueId property.
        return "window|" + id;
    }

    /**
     * Answers only uniqueId, id, context and view, so any other name throws
     * IllegalArgumentException, size and scrollbars included. The context is converted by
     * ModuleUtils.getContextDataObjects rather than returned as the raw map.
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        }
        if ("id".equals(propertyName)) {
            return id;
        }
        if ("context".equals(propertyName)) {
            return ModuleUtils.getContextDataObjects(context);
        }
        if ("view".equals(propertyName)) {
            // A missing view definition is logged and reported as null instead of letting the
            // checked exception propagate.
            try {
                return getView();
            } catch (DefinitionNotFoundException e) {
                LOG.warn("View not found: " + viewId);
                return null;
            }
        }
        throw new IllegalArgumentException("Illegal property requested: " + propertyName);
    }

    // JiBX support below

    public static WindowImpl JiBX_module_newinstance_2_0(WindowImpl dataObject, UnmarshallingContext ctx) throws JiBXException {
        // Reuses an instance the caller supplies, and builds a new one through the package-private
        // constructor only when none is given.
        if (dataObject == null) {
            dataObject = new WindowImpl();
        }
        return dataObject;
    }

    public static WindowImpl JiBX_module_unmarshalAttr_2_0(WindowImpl dataObject, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(dataObject);
        dataObject.id = ctx.attributeText(null, "id");
        dataObject.viewId = ctx.attributeText(null, "view");
        // An absent scrollbars attribute reads as "hidden", so the field is set from that default
        // rather than left null.
        String scrollbars = ctx.attributeText(null, "scrollbars", "hidden");
        dataObject.scrollbars = scrollbars == null ? null : Scrollbars.valueOf(scrollbars);
        ctx.popObject();
        return dataObject;
    }

    /**
     * Child elements are read in a fixed order: size, context, configuration, configOverride, then
     * an optional nested view. JiBX_module_marshal_2_0 must write them in the same order. An
     * absent optional element sets its field to null, except context, which becomes an empty map.
     */
    public static WindowImpl JiBX_module_unmarshal_2_0(WindowImpl dataObject, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(dataObject);
        {
            // Size has no presence check and is always unmarshalled; the current size is passed in
            // for the unmarshaller to use.
            dataObject.size = (Size)ctx.getUnmarshaller("com.raldaro.wcf.core.module.Size").unmarshal(dataObject.size, ctx);
        }
        {
            Map prevValue;
            // An absent context element yields a fresh map instead of keeping the old one, so a
            // reused instance does not carry over earlier entries.
            if (!ctx.getUnmarshaller("java.util.Map-4").isPresent(ctx)) {
                prevValue = new CaseInsensitiveMap(true);
            } else {
                // The existing map is handed to the unmarshaller, and whatever map it returns
                // replaces the field.
                prevValue = dataObject.context;
                prevValue = (Map)ctx.getUnmarshaller("java.util.Map-4").unmarshal(prevValue, ctx);
            }
            dataObject.context = prevValue;
        }
        {
            ConfigDataObject prevValue;
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").isPresent(ctx)) {
                prevValue = null;
            } else {
                prevValue = dataObject.configuration;
                prevValue = (ConfigDataObject)ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").unmarshal(prevValue, ctx);
            }
            dataObject.configuration = prevValue;
        }
        {
            ConfigDataObject prevValue;
            // A separately registered unmarshaller, keyed with a "-0" suffix, reads configOverride
            // so it is told apart from the configuration element.
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject-0").isPresent(ctx)) {
                prevValue = null;
            } else {
                prevValue = dataObject.configOverride;
                prevValue = (ConfigDataObject)ctx.getUnmarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject-0").unmarshal(prevValue, ctx);
            }
            dataObject.configOverride = prevValue;
        }
        // check for nested view
        dataObject.setNestedView(ctx.isEnd() ? null : (View)ctx.unmarshalElement());
        ctx.popObject();
        return dataObject;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.view.impl.WindowImpl";
    }

    /**
     * Delegates to the unmarshaller registered under this class name rather than calling the
     * static methods directly.
     */
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.WindowImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.view.impl.WindowImpl";
    }

    public static void JiBX_module_marshalAttr_2_0(WindowImpl dataObject, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(dataObject);
        // The id and view attributes are written without any null check.
        MarshallingContext attributes = ctx.attribute(0, "id", dataObject.id);
        attributes = attributes.attribute(0, "view", dataObject.viewId);
        if (dataObject.scrollbars != null) {
            String scrollbars = dataObject.scrollbars.toString();
            // Skipping "hidden" mirrors the default used when reading, so hidden scrollbars
            // round-trip without the attribute. A null field is also omitted and therefore reads
            // back as "hidden".
            if (!Utility.isEqual(scrollbars, "hidden")) {
                attributes = attributes.attribute(0, "scrollbars", scrollbars);
            }
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_2_0(WindowImpl dataObject, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(dataObject);
        {
            ctx.getMarshaller("com.raldaro.wcf.core.module.Size").marshal(dataObject.size, ctx);
        }
        // Every unmarshal path and the field initializer assign a map, so this branch is normally
        // taken, even for an empty map.
        if (dataObject.context != null) {
            ctx.getMarshaller("java.util.Map-4").marshal(dataObject.context, ctx);
        }
        if (dataObject.configuration != null) {
            ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject").marshal(dataObject.configuration, ctx);
        }
        if (dataObject.configOverride != null) {
            ctx.getMarshaller("com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject-0").marshal(dataObject.configOverride, ctx);
        }
        // Only an inline view is written; a view resolved by id is represented solely by the view
        // attribute.
        View nestedView = dataObject.getNestedView();
        // The nested view must implement IMarshallable, since it is cast and marshals itself into
        // the same context.
        if (nestedView != null) {
            ((IMarshallable)nestedView).marshal(ctx);
        }
        ctx.popObject();
    }

    /**
     * Mirrors unmarshal by delegating to the marshaller registered under this class name.
     */
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.WindowImpl").marshal(this, ctx);
    }
}
