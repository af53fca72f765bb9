/*
 * Represents a runtime value whose base text is a localized string, looked up by key through
 * ModuleManager for a locale. The parameters, on-null and renderer fields are inherited from
 * BaseTemplateRuntimeValue. The key is set through setKey, which clears the stored maximum
 * parameter reference. The text is resolved for the component context's locale whenever the base
 * value, the parameter reference count or a summary is needed. The static JiBX methods read and
 * write the key attribute, the parameter list and an optional on-null element, and hand inherited
 * attributes to BaseRuntimeValue.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

@SuppressWarnings({"UnusedDeclaration"})
public class I18nRuntimeValueImpl extends BaseTemplateRuntimeValue implements I18nRuntimeValue, IUnmarshallable,
        IMarshallable {
    // Lookup key for the localized text; while it is null, getValue yields the empty string.
    private String key;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public void accept(@NotNull final RuntimeValueVisitor visitor)
    {
        visitor.visit(this);
    }

    @NotNull
    public String getKey() {
        return key;
    }

    public void setKey(@NotNull final String key) {
        this.key = key;
        // -2: maximum parameter reference not yet computed for the new key
        maxParameterRef = MAX_REF_UNSET;
    }

    @NotNull
    protected String getBaseValueWorker(@NotNull final ComponentContext componentContext) {
        // Resolved per call for the context's locale, so one instance can give different text to
        // requests with different locales.
        return getValue(componentContext.getLocale());
    }

    @NotNull
    public String getValue(final Locale locale) {
        // A null key yields "" without any lookup.
        return key == null ? "" : ModuleManager.getString(key, locale);
    }

    public int getMaxParameterReference(@NotNull final ComponentContext componentContext) {
        // Any value other than MAX_REF_UNSET is returned as stored; otherwise the count is taken
        // from the text localized for the context's locale.
        if (maxParameterRef != MAX_REF_UNSET) {
            return maxParameterRef;
        }
        return getMaxParameterRef(getValue(componentContext.getLocale()));
    }

    public String toString() {
        final StringBuilder s = new StringBuilder(256);
        s.append("I18nRuntimeValue: key=").append(key);
        // rendererId is listed only when non-empty. Example: key "greeting" with rendererId "r1"
        // gives "I18nRuntimeValue: key=greeting, rendererId=r1", followed by the parameters.
        if (rendererId != null && rendererId.length() > 0) {
            s.append(", rendererId=").append(rendererId);
        }
        renderParametersAsText(s);
        return s.toString();
    }

    @Override
    public void renderLongHtmlSummary(@NotNull final Appendable out, @NotNull final Module currentModule,
                                      @NotNull final String actionPath,
                                      @NotNull final ComponentContext componentContext)
            throws IOException {
        final Locale locale = componentContext.getLocale();
        out.append(Constants.I18N.getHtmlString(locale, "i18nRV"));
        // The localized text is HTML-escaped here, while the label from getHtmlString is appended
        // as it is.
        out.append(" (").append(StringEscapeUtils.escapeHtml(getValue(locale)));
        renderRendererAsHTML(true, out, currentModule, actionPath, componentContext);
        out.append(')');
        // A plain string has no function inputs, so null is passed where the function variant
        // passes the definition's inputs.
        renderParametersAsHTML(null, out, currentModule, actionPath, componentContext);
    }

    @NotNull
    public String getShortSummary(@NotNull final Locale locale) {
        final StringBuilder sb = new StringBuilder(64);
        // Example: text Hello for locale en_US gives "Hello", then the localized forLocale word,
        // then "en_US" in quotes.
        sb.append('"').append(getValue(locale)).append("\" ")
          .append(Constants.I18N.getString(locale, "forLocale")).append(" \"").append(locale.toString()).append('"');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        final I18nRuntimeValueImpl rv = (I18nRuntimeValueImpl)o;
        // Null-safe key comparison after the superclass check; two values with null keys are equal
        // if everything else matches.
        return key != null ? key.equals(rv.key) : rv.key == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Same 31-multiplier scheme over the superclass hash, with 0 for a null key, which keeps
        // hashCode consistent with equals.
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    // JiBX binding hooks, looked up by name by the generated binding factories.

    public static I18nRuntimeValueImpl JiBX_configTypes_newinstance_3_0(I18nRuntimeValueImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        // Reuses an instance the binding supplies and creates one only when none is given.
        if (target == null) {
            target = new I18nRuntimeValueImpl();
        }
        return target;
    }

    public static I18nRuntimeValueImpl JiBX_configTypes_unmarshalAttr_3_0(I18nRuntimeValueImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        // Keeps the target pushed while the key and the inherited BaseRuntimeValue attributes are
        // read.
        ctx.pushTrackedObject(target);
        // key is read with no default, so the attribute must be present.
        target.key = ctx.attributeText(null, "key");
        BaseRuntimeValue.JiBX_configTypes_unmarshalAttr_1_0(target, ctx);
        ctx.popObject();
        return target;
    }

    public static I18nRuntimeValueImpl JiBX_configTypes_unmarshal_3_0(I18nRuntimeValueImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        List list;
        // An absent parameter list sets parameters to null, dropping any list the target held
        // before.
        if (!ctx.getUnmarshaller("java.util.List-0").isPresent(ctx)) {
            list = null;
        } else {
            list = (List) ctx.getUnmarshaller("java.util.List-0").unmarshal(target.parameters, ctx);
        }
        target.parameters = list;
        // Optional element; if it is present but empty, onNull is cleared, otherwise any existing
        // onNull object is passed in to be filled.
        if (ctx.isAt(null, "on-null")) {
            ctx.parsePastStartTag(null, "on-null");
            RuntimeValue value;
            if (!ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue").isPresent(ctx)) {
                value = null;
            } else {
                BaseRuntimeValue onNull = (BaseRuntimeValue) target.onNull;
                value = (RuntimeValue) ctx
                        .getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")
                        .unmarshal(onNull, ctx);
            }
            target.onNull = value;
            ctx.parsePastCurrentEndTag(null, "on-null");
        }
        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl";
    }

    public static void JiBX_module_marshalAttr_3_0(I18nRuntimeValueImpl source, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(source);
        // key is written on every marshal, unlike the optional path attribute of the function
        // variant.
        ctx.attribute(0, "key", source.key);
        BaseRuntimeValue.JiBX_module_marshalAttr_1_0(source, ctx);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_3_0(I18nRuntimeValueImpl source, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(source);
        // A null list writes nothing, and the unmarshal side reads its absence back as null.
        if (source.parameters != null) {
            ctx.getMarshaller("java.util.List-0").marshal(source.parameters, ctx);
        }
        // testOnNull alone decides whether the element appears; a null onNull gives an empty
        // element, which reads back as null.
        if (source.testOnNull()) {
            MarshallingContext context = ctx.startTag(0, "on-null");
            if (source.onNull != null) {
                BaseRuntimeValue onNull = (BaseRuntimeValue) source.onNull;
                ((IAbstractMarshaller) ctx
                        .getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue"))
                        .baseMarshal(onNull, ctx);
            }
            context.endTag(0, "on-null");
        }
        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl").marshal(this, ctx);
    }
}
