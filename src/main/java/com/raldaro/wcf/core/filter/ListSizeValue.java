/*
 * A NumberValue variant that tests how many items a List holds rather than a numeric value,
 * reusing the inherited comparator and number fields. matches turns the list size into a double
 * and compares it with the configured number. The summaries use list-length message keys once
 * configured and defer to NumberValue otherwise. The static JiBX_module helpers are what the
 * ListSizeValue access class calls to create instances and to read or write the comparator and
 * number attributes, while the instance marshal and unmarshal look up that registered mapping by
 * class name.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Property;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ListSizeValue extends NumberValue implements IUnmarshallable, IMarshallable {
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    /**
     * Used by JiBX_module_newinstance_3_0 when reading creates a fresh object; the fields stay
     * null until the attributes are read.
     */
    public ListSizeValue() {
    }

    public ListSizeValue(@Nullable final Property property) {
        super(property);
    }

    @Override
    public boolean matches(final Object pathObj) {
        // Any non-List input, null included, never matches.
        if (pathObj == null || !(pathObj instanceof List)) {
            return false;
        }
        // An incomplete filter matches nothing instead of everything.
        if (comparator == null || comparator == NumberValue.Comparator.unset || number == null) {
            return false;
        }

        // Example: a 3-item list with a number of 2 is checked as comparator.compares(3.0, 2.0).
        final double number_val = ((List) pathObj).size();
        return comparator.compares(number_val, this.number.doubleValue());
    }

    @NotNull
    @Override
    public String getShortSummary(@NotNull final Locale locale) {
        if (isConfigured()) {
            return Constants.I18N.getString(locale, "matchListLengthShort",
                                            comparator.getText(),
                                            number.toString());
        } else {
            return super.getShortSummary(locale);
        }
    }

    @NotNull
    @Override
    public String getLongSummary(@NotNull final Locale locale) {
        if (isConfigured()) {
            return Constants.I18N.getString(locale, "matchListLengthLong",
                                            comparator.getText(),
                                            number.toString());
        } else {
            return super.getLongSummary(locale);
        }
    }

    @Nullable
    @Override
    public String convertObjectToString(@Nullable final Object pathObj,
                                        @NotNull final ComponentContext componentContext) {
        // Only Number path objects are formatted, in the user's locale; for example, 1234 becomes
        // "1,234" under an English US locale.
        if (pathObj == null || !(pathObj instanceof Number)) {
            return null;
        } else {
            final Locale userLocale = componentContext.getUserLocale() ;
            return NumberFormat.getInstance(userLocale).format(pathObj);
        }
    }

    @Override
    public void accept(final EditorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public ListSizeValue clone() throws CloneNotSupportedException {
        return (ListSizeValue) super.clone();
    }

    public static ListSizeValue JiBX_module_newinstance_3_0(ListSizeValue instance,
                                                            UnmarshallingContext ctx) throws JiBXException {
        if (instance == null) {
            instance = new ListSizeValue();
        }
        return instance;
    }

    public static ListSizeValue JiBX_module_unmarshalAttr_3_0(ListSizeValue instance,
                                                              UnmarshallingContext ctx) throws JiBXException {
        // The tracked object is pushed for the duration of the attribute reads and popped before
        // returning, which keeps the context's object stack balanced.
        ctx.pushTrackedObject(instance);
        // A missing attribute leaves the field null, which makes matches return false until the
        // field is set.
        String comparatorText = ctx.attributeText(null, "comparator", null);
        instance.comparator = comparatorText == null ? null : NumberValue.deserializeComparator(comparatorText);
        String numberText = ctx.attributeText(null, "number", null);
        instance.number = numberText == null ? null : NumberValue.deserializeNumber(numberText);
        ctx.popObject();
        return instance;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.filter.ListSizeValue";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Passes this instance so the registered mapping fills it in place instead of creating a
        // new one.
        ctx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.filter.ListSizeValue";
    }

    public static void JiBX_module_marshalAttr_3_0(ListSizeValue inst,
                                                   MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(inst);
        MarshallingContext attrCtx = ctx;
        // Null fields are left out of the output, so reading the element back restores them as
        // null.
        if (inst.comparator != null) {
            attrCtx = attrCtx.attribute(0, "comparator", NumberValue.serializeComparator(inst.comparator));
        }
        if (inst.number != null) {
            attrCtx.attribute(0, "number", NumberValue.serializeNumber(inst.number));
        }
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.filter.ListSizeValue").marshal(this, ctx);
    }
}
