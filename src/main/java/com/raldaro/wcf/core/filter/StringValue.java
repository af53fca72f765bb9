/*
 * Holds a text filter condition and tests String values against it, either as a case-insensitive
 * substring or, when regex use is both allowed and chosen, as a compiled expression searched for
 * anywhere in the value. setString and setUseRegex keep the upper-case copy and the compiled
 * pattern in step with the source text, and an expression that fails to compile sets a flag that
 * makes every match fail. Summaries show the raw text once it is non-empty. The JiBX hooks read
 * and write the text and both regex flags as XML attributes, and the pattern is recompiled after
 * reading.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Property;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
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

public class StringValue extends FilterValue implements IUnmarshallable, IMarshallable {

    private final static Log LOG = LogFactory.getLog(StringValue.class);

    /**
     * Raw filter text; ucString and pattern are derived from it.
     */
    private String string;
    /**
     * Upper-case copy for the substring test; may be null after unmarshalling until matches fills
     * it.
     */
    private String ucString;
    private Pattern pattern;
    /**
     * Takes effect only while the superclass allowRegex flag is also on.
     */
    private boolean useRegex;
    /**
     * Set when the text failed to compile; matches then returns false for every input.
     */
    private boolean hasInvalidRegex;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public StringValue() {
    }

    public StringValue(@Nullable Property property) {
        super(property);
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
        // Derived here so matches does not upper-case the filter text on every call.
        ucString = string != null ? string.toUpperCase() : null;
        setPattern(string);
    }

    public boolean useRegex() {
        return useRegex;
    }

    public void setUseRegex(boolean useRegex) {
        this.useRegex = useRegex;
        // Recompiles because the pattern depends on both the text and this flag; turning the flag
        // off sets pattern to null.
        setPattern(string);
    }

    private void setPattern(String source) {
        // Cleared first so that valid text, or turning regex off, lifts an earlier failure. For
        // example, "a(b" with regex on logs a warning, leaves pattern null and sets the flag.
        hasInvalidRegex = false;
        try {
            pattern = (source != null && useRegex) ? Pattern.compile(source) : null;
        } catch (PatternSyntaxException pse) {
            LOG.warn("Invalid regular expression: ", pse);
            pattern = null;
            hasInvalidRegex = true;
        }
    }

    @Override
    public void setAllowRegex(boolean allowRegex) {
        super.setAllowRegex(allowRegex);
        // Disallowing also switches off regex use and drops the pattern, so matches falls back to
        // the substring test; allowing again restores neither.
        if (!allowRegex) {
            useRegex = false;
            pattern = null;
        }
    }

    public boolean hasInvalidRegex() {
        return hasInvalidRegex;
    }

    public boolean isConfigured() {
        return StringUtils.isNotEmpty(string);
    }

    /**
     * Leaves useRegex and allowRegex as they were, so text set later is compiled as a regex again
     * if those flags are still on.
     */
    public void clear() {
        hasInvalidRegex = false;
        string = null;
        ucString = null;
        pattern = null;
    }

    public boolean matches(Object obj) {
        // A cleared or unset filter matches nothing, as the other filter values do.
        if (hasInvalidRegex || string == null || obj == null || !(obj instanceof String))
            return false;

        String string_val = (String)obj;

        // All three must hold; if regex is chosen but not allowed, or there is no pattern, the
        // substring test below runs. find searches anywhere, so pattern "b+" matches "abbc".
        if (allowRegex && useRegex && pattern != null){
            Matcher m = pattern.matcher(string_val);
            return m.find();
        }else {
            // Fills the copy lazily for instances whose fields were set without setString.
            if (ucString == null)
                ucString = string.toUpperCase();
            // Filter text "Foo" becomes "FOO" and matches "seafood", because "SEAFOOD" contains
            // it.
            return string_val.toUpperCase().contains(ucString);
        }
    }

    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        if (isConfigured()) {
            return Constants.I18N.getString(locale, "matchStringShort", string);
        } else {
            return super.getShortSummary(locale);
        }
    }

    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        if (isConfigured()) {
            return Constants.I18N.getString(locale, "matchStringLong", string);
        } else {
            return super.getLongSummary(locale);
        }
    }

    @Nullable
    public String convertObjectToString(@Nullable Object pathObj, @NotNull ComponentContext componentContext) {
        // Strings pass through unchanged, other objects use toString, and null stays null.
        if (pathObj instanceof String)
            return (String)pathObj;
        else if (pathObj != null)
            return pathObj.toString();
        else
            return null;
    }

    public void accept(EditorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public StringValue clone() throws CloneNotSupportedException {
        return (StringValue)super.clone();
    }

    // JiBX binding support

    public static StringValue JiBX_module_newinstance_2_0(StringValue value, UnmarshallingContext context)
            throws JiBXException {
        // Reuses the instance the runtime passes in, creating one only for null.
        if (value == null) {
            value = new StringValue();
        }
        return value;
    }

    public static StringValue JiBX_module_unmarshalAttr_2_0(StringValue value, UnmarshallingContext context)
            throws JiBXException {
        context.pushTrackedObject(value);
        // Fields are set directly, bypassing the setters, so ucString is not derived here; the
        // pattern is compiled once the flags are read.
        value.string = context.attributeText(null, "string", null);
        // Absent flags default to false, in line with the marshaller, which writes them only when
        // true.
        value.useRegex = context.attributeBoolean(null, "is-regex", false);
        value.allowRegex = context.attributeBoolean(null, "allow-regex", false);
        value.setPattern(value.string);
        context.popObject();
        return value;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.filter.StringValue";
    }

    @Override
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        context.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue").unmarshal(this, context);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.filter.StringValue";
    }

    public static void JiBX_module_marshalAttr_2_0(StringValue value, MarshallingContext context) throws JiBXException {
        context.pushObject(value);
        MarshallingContext attributes = context;
        // The text is written only when non-null and each flag only when true, so an absent
        // attribute reads back as null or false.
        if (value.string != null) {
            attributes = attributes.attribute(0, "string", value.string);
        }
        boolean useRegex = value.useRegex;
        if (useRegex) {
            attributes = attributes.attribute(0, "is-regex", Utility.serializeBoolean(useRegex));
        }
        boolean allowRegex = value.allowRegex;
        if (allowRegex) {
            attributes.attribute(0, "allow-regex", Utility.serializeBoolean(allowRegex));
        }
        context.popObject();
    }

    @Override
    public void marshal(IMarshallingContext context) throws JiBXException {
        context.getMarshaller("com.raldaro.wcf.core.filter.StringValue").marshal(this, context);
    }

}
