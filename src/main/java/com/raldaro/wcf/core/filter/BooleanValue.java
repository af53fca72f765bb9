/*
 * Holds a boolean filter built from two independent flags: it tests candidate values, builds
 * localized summaries and display text, and reads and writes itself as XML attributes through
 * JiBX. Flags are set through the setters or by unmarshalling, and isConfigured decides whether
 * the summaries come from this class or the superclass. For reading, JiBX_module_newinstance_2_0
 * supplies the instance and JiBX_module_unmarshalAttr_2_0 fills it. JiBX_module_marshalAttr_2_0
 * writes only the flags that are set, and marshal and unmarshal find their handlers by the same
 * class-name string that JiBX_className returns.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Property;

import java.util.Locale;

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
 * Boolean filter with two independent flags. Setting both matches either value; setting neither
 * leaves it unconfigured.
 */
public class BooleanValue extends FilterValue implements IUnmarshallable, IMarshallable {
    /**
     * Both flags start false, so a new instance is unconfigured and matches nothing.
     */
    private boolean matchFalse;
    private boolean matchTrue;
    /**
     * Pipe-delimited list of JiBX binding factory class names tied to this class.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public BooleanValue() {
    }

    /**
     * The property may be null and is passed to the superclass unchanged.
     */
    public BooleanValue(@Nullable Property property) {
        super(property);
    }

    public boolean isMatchFalse() {
        return matchFalse;
    }

    public void setMatchFalse(boolean matchFalse) {
        this.matchFalse = matchFalse;
    }

    public boolean isMatchTrue() {
        return matchTrue;
    }

    public void setMatchTrue(boolean matchTrue) {
        this.matchTrue = matchTrue;
    }

    /**
     * Configured only when at least one flag is set.
     */
    public boolean isConfigured() {
        return matchTrue || matchFalse;
    }

    public void clear() {
        // After this, isConfigured is false and matches rejects every value.
        matchTrue = matchFalse = false;
    }

    /**
     * Null and non-Boolean values never match. true matches only with matchTrue, and false only
     * with matchFalse.
     */
    public boolean matches(Object obj) {
        // With only matchTrue set, Boolean.TRUE matches, Boolean.FALSE does not, and the string
        // "true" does not because it is not a Boolean.
        return obj != null && obj instanceof Boolean && (((Boolean) obj).booleanValue() ? matchTrue : matchFalse);
    }

    /**
     * Both flags give the "both" text, one flag names that value, and neither defers to the
     * superclass.
     */
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        if (isConfigured()) {
            if (matchTrue && matchFalse) {
                return Constants.I18N.getString(locale, "matchBooleanBothShort");
            } else {
                // Exactly one flag is set here, so matchTrue alone picks the value name; with only
                // matchFalse set, the literal "false" is passed unlocalized into the message.
                return Constants.I18N.getString(locale, "matchBooleanSingleShort", matchTrue ? "true" : "false");
            }
        } else {
            return super.getShortSummary(locale);
        }
    }

    /**
     * Same three-way choice as the short summary, but with the long message keys.
     */
    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        if (isConfigured()) {
            if (matchTrue && matchFalse) {
                return Constants.I18N.getString(locale, "matchBooleanBothLong");
            } else {
                return Constants.I18N.getString(locale, "matchBooleanSingleLong", matchTrue ? "true" : "false");
            }
        } else {
            return super.getLongSummary(locale);
        }
    }

    /**
     * Anything other than a Boolean, including null, is shown as "unset".
     */
    @Nullable
    public String convertObjectToString(@Nullable Object pathObj, @NotNull ComponentContext componentContext) {
        final Locale locale = componentContext.getLocale();
        // Calling equals on the Boolean constants handles a null pathObj without a null check.
        if (Boolean.TRUE.equals(pathObj)) {
        	return Constants.I18N.getString(locale, "true");
        } else if (Boolean.FALSE.equals(pathObj)) {
        	return Constants.I18N.getString(locale, "false");
        } else {
            return Constants.I18N.getString(locale, "unset");
        }
    }

    /**
     * Double dispatch: the visitor's overload for BooleanValue is selected at compile time.
     */
    public void accept(EditorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BooleanValue clone() throws CloneNotSupportedException {
        // Narrows the return type so callers get a BooleanValue without casting.
        return (BooleanValue) super.clone();
    }

    /**
     * Reuses the given instance and creates one only when it is null.
     */
    public static BooleanValue JiBX_module_newinstance_2_0(BooleanValue value, UnmarshallingContext context)
            throws JiBXException {
        if (value == null) {
            value = new BooleanValue();
        }
        return value;
    }

    /**
     * Missing attributes read as false.
     */
    public static BooleanValue JiBX_module_unmarshalAttr_2_0(BooleanValue value, UnmarshallingContext context)
            throws JiBXException {
        // Makes value the current object while its attributes are read; it must be paired with the
        // popObject below.
        context.pushTrackedObject(value);
        // For example, an element with match-true="true" and no match-false yields matchTrue true
        // and matchFalse false.
        value.matchTrue = context.attributeBoolean(null, "match-true", false);
        value.matchFalse = context.attributeBoolean(null, "match-false", false);
        context.popObject();
        return value;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.filter.BooleanValue";
    }

    @Override
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        // Delegates to the unmarshaller registered under this class name, the same string that
        // JiBX_className returns.
        context.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue").unmarshal(this, context);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.filter.BooleanValue";
    }

    /**
     * Omitting false flags round-trips, because unmarshalling defaults them to false.
     */
    public static void JiBX_module_marshalAttr_2_0(BooleanValue value, MarshallingContext context) throws JiBXException {
        // Pushes value as the current object; it is popped after both attributes are written.
        context.pushObject(value);
        MarshallingContext current = context;
        // only attributes that are set are written
        boolean matchTrue = value.matchTrue;
        if (matchTrue) {
            // attribute returns the context, so the second write continues on the same marshalling
            // context.
            current = current.attribute(0, "match-true", Utility.serializeBoolean(matchTrue));
        }
        boolean matchFalse = value.matchFalse;
        if (matchFalse) {
            current.attribute(0, "match-false", Utility.serializeBoolean(matchFalse));
        }
        context.popObject();
    }

    @Override
    public void marshal(IMarshallingContext context) throws JiBXException {
        // Delegates to the marshaller registered under this class name, so the attribute rules
        // above apply.
        context.getMarshaller("com.raldaro.wcf.core.filter.BooleanValue").marshal(this, context);
    }
}
