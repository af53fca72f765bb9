/*
 * Holds a saved bookmark: an id, view id, display name, optional description, expiry value and
 * optional PageState. It also carries the static hooks the JiBX runtime uses to read and write it
 * as XML. The newinstance hook creates or reuses the object. The Attr hooks handle the id,
 * view-id, display-name and expires attributes, and the plain hooks handle the description element
 * and the nested PageState. The instance methods marshal and unmarshal look up the handler
 * registered under this class name and delegate to it.
 */
package com.raldaro.wcf.core.settings;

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

public class Bookmark implements IUnmarshallable, IMarshallable {
    /**
     * Set only by setId or when read from XML; neither constructor assigns it, so it is null for a
     * bookmark built in code.
     */
    private String id;
    private String viewId;
    private String displayName;
    private String description;
    /**
     * Read as 0 when the expires attribute is absent.
     */
    private long expires;
    private PageState state;
    /**
     * Names the JiBX binding factory for this class; the JiBX runtime reads this constant to find
     * the binding.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.settings.JiBX_settingsFactory|";

    public Bookmark() {
    }

    public Bookmark(@NotNull String viewId, @NotNull String displayName, @Nullable String description, long expires,
                    @Nullable PageState state) {
        this.viewId = viewId;
        this.displayName = displayName;
        this.description = description;
        this.expires = expires;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    protected void setId(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getViewId() {
        return viewId;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    @Nullable
    public PageState getState() {
        return state;
    }

    public static Bookmark JiBX_settings_newinstance_1_0(Bookmark bookmark, UnmarshallingContext context)
            throws JiBXException {
        // The runtime may pass an existing object to fill in; only a null one is replaced by a new
        // Bookmark.
        if (bookmark == null) {
            bookmark = new Bookmark();
        }
        return bookmark;
    }

    public static Bookmark JiBX_settings_unmarshalAttr_1_0(Bookmark bookmark, UnmarshallingContext context)
            throws JiBXException {
        // The push must be matched by the popObject below so the context's object stack stays
        // balanced.
        context.pushTrackedObject(bookmark);
        // attributeText without a default throws JiBXException when the attribute is absent, so
        // id, view-id and display-name are required, while expires falls back to 0.
        bookmark.id = context.attributeText(null, "id");
        bookmark.viewId = context.attributeText(null, "view-id");
        bookmark.displayName = context.attributeText(null, "display-name");
        bookmark.expires = context.attributeLong(null, "expires", 0L);
        context.popObject();
        return bookmark;
    }

    public static Bookmark JiBX_settings_unmarshal_1_0(Bookmark bookmark, UnmarshallingContext context)
            throws JiBXException {
        context.pushObject(bookmark);
        // The description element is optional; with a null default, an absent element leaves
        // description null.
        bookmark.description = context.parseElementText(null, "description", null);
        PageState state;
        // PageState is read only if its element is present at this point. Otherwise state is reset
        // to null. The current state is passed in so the unmarshaller can fill it.
        if (!context.getUnmarshaller("com.raldaro.wcf.core.settings.PageState-0").isPresent(context)) {
            state = null;
        } else {
            PageState current = bookmark.state;
            state = (PageState) context.getUnmarshaller("com.raldaro.wcf.core.settings.PageState-0")
                    .unmarshal(current, context);
        }
        bookmark.state = state;
        context.popObject();
        return bookmark;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.settings.Bookmark";
    }

    @Override
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        // Delegates to the unmarshaller registered for this class name in the context.
        context.getUnmarshaller("com.raldaro.wcf.core.settings.Bookmark").unmarshal(this, context);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.settings.Bookmark";
    }

    public static void JiBX_settings_marshalAttr_1_0(Bookmark bookmark, MarshallingContext context)
            throws JiBXException {
        context.pushObject(bookmark);
        // Each attribute call returns the context, so these attributes are written in this fixed
        // order.
        MarshallingContext attributes = context.attribute(0, "id", bookmark.id)
                .attribute(0, "view-id", bookmark.viewId)
                .attribute(0, "display-name", bookmark.displayName);
        long expires = bookmark.expires;
        // a zero expiry is the default and is not written
        if (expires != 0L) {
            attributes.attribute(0, "expires", Utility.serializeLong(expires));
        }
        context.popObject();
    }

    public static void JiBX_settings_marshal_1_0(Bookmark bookmark, MarshallingContext context) throws JiBXException {
        context.pushObject(bookmark);
        // A null description or state is left out, matching the optional reads in
        // JiBX_settings_unmarshal_1_0.
        if (bookmark.description != null) {
            context.element(0, "description", bookmark.description);
        }
        if (bookmark.state != null) {
            PageState state = bookmark.state;
            context.getMarshaller("com.raldaro.wcf.core.settings.PageState-0").marshal(state, context);
        }
        context.popObject();
    }

    @Override
    public void marshal(IMarshallingContext context) throws JiBXException {
        context.getMarshaller("com.raldaro.wcf.core.settings.Bookmark").marshal(this, context);
    }
}
