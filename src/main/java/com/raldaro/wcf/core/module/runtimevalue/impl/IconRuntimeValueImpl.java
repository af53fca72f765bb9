/*
 * Models a runtime value that points at an icon by its id. Evaluating it yields an
 * IconReferenceImpl wrapping the id, and its metadata always reports the icon reference type.
 * Display helpers look the icon up through ModuleManager and fall back to localized "not found" or
 * "is null" text instead of throwing. The static JiBX hooks read and write the id as an "id"
 * attribute and hand shared attributes to BaseRuntimeValue. They also handle an optional "on-null"
 * child element that holds another runtime value. marshal and unmarshal route through whatever
 * marshaller or unmarshaller the context has registered under this class's name.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.impl.IconReferenceImpl;
import com.raldaro.wcf.core.module.runtimevalue.IconRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.summary.InspectUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class IconRuntimeValueImpl extends SimpleRuntimeValue implements IconRuntimeValue, IUnmarshallable, IMarshallable
{
    /**
     * Named after the IconRuntimeValue interface rather than this class; it is used only for the
     * missing-definition warning in getDisplayName.
     */
    private static final Log LOG = LogFactory.getLog(IconRuntimeValue.class);

    /**
     * Pipe-delimited list of binding factory class names, with a pipe at each end; JiBX reads this
     * static field by its name.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public String getIconId()
    {
        return iconId;
    }

    public void setIconId(String iconId)
    {
        this.iconId = iconId;
    }

    public void accept(RuntimeValueVisitor visitor)
    {
        visitor.visit(this);
    }

    public boolean allowsParameters()
    {
        return false;
    }

    public boolean allowsOnNull()
    {
        return false;
    }

    /**
     * Writes the escaped id in the form icon(id). For example, the id a&b gives icon(a&amp;b).
     */
    public void renderXmlId(@NotNull Writer out) throws IOException
    {
        out.append("icon(");
        StringEscapeUtils.escapeXml(out, iconId);
        out.append(')');
    }

    @Nullable
    protected Object getRawValue(@NotNull ComponentContext componentContext, @Nullable TimeRange timeRange) throws RuntimeValueException
    {
        // No lookup happens here, so an id that names no icon still yields a reference; only a
        // null id gives a null raw value.
        return iconId == null ? null : new IconReferenceImpl(iconId);
    }

    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider contextKeyMetaDataProvider, boolean ignoreRenderer)
    {
        // Fixed result that ignores the context, the flag and the id, so it is the same even when
        // iconId is null.
        return new ValueMetaDataImpl(TypeRegistry.WCF_ICON_REFERENCE);
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder(256);
        s.append("IconRuntimeValue: iconId=").append(iconId);
        // The renderer part is added only for a non-empty id: iconId=home with rendererId "" gives
        // "IconRuntimeValue: iconId=home" followed by any parameters.
        if (rendererId != null && rendererId.length() > 0)
            s.append(", rendererId=").append(rendererId);
        renderParametersAsText(s);
        return s.toString();
    }

    public void renderLongHtmlSummary(
            @NotNull Appendable out,
            @NotNull Module currentModule,
            @NotNull String rootPath,
            @NotNull ComponentContext componentContext) throws IOException
    {
        final Locale locale = componentContext.getLocale();

        // Output shape: localized label, " (", then an inspect link or an escaped not-found
        // message, then renderer HTML, then ")".
        out.append(Constants.I18N.getHtmlString(locale, "iconRV")).append(" (");
        try
        {
            Icon icon = ModuleManager.getIcon(iconId);
            InspectUtils.renderInspectLink(icon, out, currentModule, rootPath, componentContext);
        }
        catch (DefinitionNotFoundException e)
        {
            // The message embeds the raw id, so it is HTML-escaped before being appended.
            out.append(StringEscapeUtils.escapeHtml(Constants.I18N.getString(locale, "iconNotFound", iconId)));
        }
        // The renderer is rendered whether or not the icon lookup succeeded.
        renderRendererAsHTML(true, out, currentModule, rootPath, componentContext);
        out.append(')');
    }

    @NotNull
    public String getShortSummary(@NotNull Locale locale)
    {
        StringBuilder sb = new StringBuilder(64);
        // The display name is wrapped in double quotes but not escaped; a display name of Home
        // gives "Home" with the quotes.
        sb.append('"').append(getDisplayName(locale)).append('"');
        return sb.toString();
    }

    private String getDisplayName(Locale locale)
    {
        // Order of resolution: a null id gives the "iconIsNull" message; otherwise the icon's own
        // localized name is used, or the "iconNotFound" message if lookup fails.
        if (iconId != null)
        {
            try
            {
                Icon icon = ModuleManager.getIcon(iconId);
                return icon.getDisplayName(locale);
            }
            catch (DefinitionNotFoundException e)
            {
                // Logs at warn level with the stack trace on every call that misses, since nothing
                // is cached.
                LOG.warn("Definition Not Found for icon " + iconId, e);
                return Constants.I18N.getString(locale, "iconNotFound", iconId);
            }
        }
        else
        {
            return Constants.I18N.getString(locale, "iconIsNull");
        }

    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The base class compares its own state; both checks must pass for equality.
        if (!super.equals(o)) return false;

        IconRuntimeValueImpl rv = (IconRuntimeValueImpl) o;

        // Null-safe comparison, so two values that both have a null id are equal when their base
        // state matches.
        return (iconId != null ? iconId.equals(rv.iconId) : rv.iconId == null);

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Combines with the base hash using the usual 31 multiplier; a null id contributes 0,
        // which keeps hashing consistent with equals.
        result = 31 * result + (iconId != null ? iconId.hashCode() : 0);
        return result;
    }

    // JiBX binding hooks, looked up by name from the generated binding factories

    public static IconRuntimeValueImpl JiBX_configTypes_newinstance_3_0(IconRuntimeValueImpl rv, UnmarshallingContext ctx) throws JiBXException
    {
        // A passed-in instance is reused, so unmarshalling can fill an existing object instead of
        // creating one.
        if (rv == null)
        {
            rv = new IconRuntimeValueImpl();
        }
        return rv;
    }

    public static IconRuntimeValueImpl JiBX_configTypes_unmarshalAttr_3_0(IconRuntimeValueImpl rv, UnmarshallingContext ctx) throws JiBXException
    {
        // Makes rv the current tracked object while attributes are read; the two-argument
        // attributeText requires the "id" attribute to be present.
        ctx.pushTrackedObject(rv);
        rv.iconId = ctx.attributeText(null, "id");
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(rv, ctx);
        ctx.popObject();
        return rv;
    }

    public static IconRuntimeValueImpl JiBX_configTypes_unmarshal_3_0(IconRuntimeValueImpl rv, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(rv);
        // The on-null element is optional; when it is absent, rv.onNull is left as it was.
        if (ctx.isAt(null, "on-null"))
        {
            ctx.parsePastStartTag(null, "on-null");
            RuntimeValue value;
            // An on-null element that holds no recognizable runtime value sets onNull to null and
            // overwrites any earlier value.
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(ctx))
            {
                value = null;
            }
            else
            {
                // The existing onNull is passed in; the abstract unmarshaller then reads only base
                // attributes into it instead of choosing a concrete type.
                BaseRuntimeValue onNull = (BaseRuntimeValue) rv.onNull;
                value = (RuntimeValue) ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")
                        .unmarshal(onNull, ctx);
            }
            rv.onNull = value;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        // Balances the pushObject above; every exit path of the hook must keep this pairing.
        ctx.popObject();
        return rv;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // Delegates to the unmarshaller that the context has registered under this class's name.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl";
    }

    public static void JiBX_module_marshalAttr_3_0(IconRuntimeValueImpl rv, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(rv);
        ctx.attribute(0, "id", rv.iconId);
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(rv, ctx);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(IconRuntimeValueImpl rv, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(rv);
        // When testOnNull is true but onNull is null, an empty on-null element is written; reading
        // it back takes the not-present branch and restores onNull as null.
        if (rv.testOnNull())
        {
            MarshallingContext context = ctx.startTag(0, "on-null");
            if (rv.onNull != null)
            {
                // The cast requires the on-null value to be a BaseRuntimeValue; any other
                // RuntimeValue fails with a ClassCastException.
                BaseRuntimeValue onNull = (BaseRuntimeValue) rv.onNull;
                ((IAbstractMarshaller) ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"))
                        .baseMarshal(onNull, ctx);
            }
            // The tag is closed on the context that startTag returned.
            context.endTag(0, "on-null");
        }
        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException
    {
        // Delegates to the marshaller that the context has registered under this class's name.
        ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.IconRuntimeValueImpl").marshal(this, ctx);
    }

    /**
     * May be null, meaning no icon is set; equality and hashing depend on it.
     */
    private String iconId;
}
