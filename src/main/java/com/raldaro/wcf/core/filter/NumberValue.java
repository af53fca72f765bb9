/*
 * Holds a numeric filter condition, a comparator plus a base number, and tests candidate objects
 * by turning both sides into doubles and passing them to the comparator's strategy. Each
 * Comparator constant pairs an HTML symbol and plain text with a private NumericFilter; unset is
 * the default and has no strategy. The summaries use the expression only once isConfigured sees a
 * real comparator and a number, and clear returns to that unset state. The JiBX hooks write and
 * read both parts as XML attributes through the static serialize and deserialize helpers.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Property;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class NumberValue extends FilterValue implements IUnmarshallable, IMarshallable {

    /**
     * Each constant carries an HTML entity symbol, the plain-text form used in summaries, and the
     * strategy that does the test; serializeComparator writes the constant name.
     */
    public enum Comparator {
        /**
         * Placeholder with no strategy, so matches rejects it before compares is reached.
         */
        unset(" ", " ", null), // fake
        lt("&lt;", "<", new NumericLessThanFilter()),
        le("&le;", "<=", new NumericLessThanOrEqualFilter()),
        eq("=", "=", new NumericEqualToFilter()),
        ne("&ne;", "!=", new NumericNotEqualToFilter()),
        ge("&ge;", ">=", new NumericGreaterThanOrEqualFilter()),
        gt("&gt;", ">", new NumericGreaterThanFilter());

        private final String symbol;
        private final String text;
        private final NumericFilter operator;

        Comparator(String symbol, String text, NumericFilter operator) {
            this.symbol = symbol;
            this.text = text;
            this.operator = operator;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getText() {
            return text;
        }

        /**
         * Argument order matters: value is the candidate and baseValue the configured number, so
         * lt.compares(3, 5) is true and means 3 < 5.
         */
        public boolean compares(double value, double baseValue) {
            return operator.compare(value, baseValue);
        }
    }

    /**
     * Starts as unset, but unmarshalling leaves it null when the comparator attribute is absent,
     * which is why the checks below test for both.
     */
    protected Comparator comparator = Comparator.unset;

    protected Number number;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

    public NumberValue() {
    }

    public NumberValue(@Nullable Property property) {
        super(property);
    }

    public Comparator getComparator() {
        return comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    public Number getNumber() {
        return number;
    }

    public void setNumber(Number num) {
        number = num;
    }

    /**
     * Writes the constant name, such as "ge", which deserializeComparator reads back through
     * valueOf.
     */
    public static String serializeComparator(Comparator comparator) {
        return comparator.toString();
    }

    /**
     * Null or empty input gives null; a name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static Comparator deserializeComparator(String name) {
        if (StringUtils.isEmpty(name))
            return null;
        else
            return Comparator.valueOf(name);
    }

    /**
     * Uses the Number's own toString, so a Long 42 gives "42" and a Double 2.5 gives "2.5", both
     * readable by deserializeNumber.
     */
    public static String serializeNumber(Number num) {
        return num.toString();
    }

    /**
     * Parses with the root-locale NumberFormat, which returns a Long when it can, so "42" gives
     * 42L and "2.5" gives 2.5d. Parsing stops at the first character it cannot use, so "12abc"
     * gives 12. A string with no leading number gives null.
     */
    public static Number deserializeNumber(String numberString) {
        if (StringUtils.isEmpty(numberString))
            return null;

        try {
            return NumberFormat.getInstance(Locale.ROOT).parse(numberString);
        } catch (ParseException pe) {
            return null;
        }
    }

    public boolean isConfigured() {
        return comparator != null && comparator != Comparator.unset && number != null;
    }

    public void clear() {
        number = null;
        comparator = Comparator.unset;
    }

    /**
     * Non-Number input and an unconfigured filter both give false. Both sides become doubles, so a
     * Long 7 against a base of 7.0 with eq matches.
     */
    public boolean matches(Object obj) {
        if (obj == null || !(obj instanceof Number))
            return false;

        if (comparator == null || comparator == Comparator.unset || number == null)
            return false;

        double number_val = ((Number)obj).doubleValue();

        return comparator.compares(number_val, number.doubleValue());
    }

    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        if (isConfigured()) {
            // The plain text ("<=", not "&le;") goes into the message with the number's toString,
            // so le with a base of 2.5 supplies "<=" and "2.5".
            return Constants.I18N.getString(locale, "matchNumericExpressionShort", comparator.getText(), number.toString());
        } else {
            return super.getShortSummary(locale);
        }
    }

    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        if (isConfigured()) {
            return Constants.I18N.getString(locale, "matchNumericExpressionLong", comparator.getText(), number.toString());
        } else {
            return super.getLongSummary(locale);
        }
    }

    @Nullable
    public String convertObjectToString(@Nullable Object pathObj, @NotNull ComponentContext componentContext) {
        if (pathObj != null && pathObj instanceof Number) {
            Locale userLocale = componentContext.getUserLocale();
            // Uses the user's locale, unlike the root-locale serialization; with default
            // NumberFormat settings 1234.5678 shows as "1,234.568" for Locale.US.
            return NumberFormat.getInstance(userLocale).format(pathObj);
        }
        return null;
    }

    public void accept(EditorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public NumberValue clone() throws CloneNotSupportedException {
        return (NumberValue)super.clone();
    }

    // JiBX binding support

    public static NumberValue JiBX_module_newinstance_2_0(NumberValue value, UnmarshallingContext context)
            throws JiBXException {
        // Reuses an instance the runtime already holds and creates one only when given null.
        if (value == null) {
            value = new NumberValue();
        }
        return value;
    }

    public static NumberValue JiBX_module_unmarshalAttr_2_0(NumberValue value, UnmarshallingContext context)
            throws JiBXException {
        // The value stays pushed as the tracked object while its attributes are read and is popped
        // afterwards.
        context.pushTrackedObject(value);
        String comparatorText = context.attributeText(null, "comparator", null);
        // A missing attribute leaves comparator null rather than unset.
        value.comparator = comparatorText == null ? null : deserializeComparator(comparatorText);
        String numberText = context.attributeText(null, "number", null);
        // A number that cannot be parsed gives null, so the filter reads back as unconfigured
        // instead of failing.
        value.number = numberText == null ? null : deserializeNumber(numberText);
        context.popObject();
        return value;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.filter.NumberValue";
    }

    @Override
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        context.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue").unmarshal(this, context);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.filter.NumberValue";
    }

    public static void JiBX_module_marshalAttr_2_0(NumberValue value, MarshallingContext context) throws JiBXException {
        context.pushObject(value);
        MarshallingContext attributes = context;
        // Each attribute is written only when its field is non-null, and attribute returns the
        // context so the calls chain; an unset comparator is still written, as "unset".
        if (value.comparator != null) {
            attributes = attributes.attribute(0, "comparator", serializeComparator(value.comparator));
        }
        if (value.number != null) {
            attributes.attribute(0, "number", serializeNumber(value.number));
        }
        context.popObject();
    }

    @Override
    public void marshal(IMarshallingContext context) throws JiBXException {
        context.getMarshaller("com.raldaro.wcf.core.filter.NumberValue").marshal(this, context);
    }

    private static abstract class NumericFilter {
        protected abstract boolean compare(double value, double baseValue);
    }

    private static class NumericLessThanFilter extends NumericFilter {
        @Override
        protected boolean compare(double value, double baseValue) {
            return value < baseValue;
        }
    }

    private static class NumericLessThanOrEqualFilter extends NumericFilter {
        @Override
        protected boolean compare(double value, double baseValue) {
            // Written as a negation, so if either side is NaN both < and > are false and this
            // returns true; eq and ge behave the same way, while lt, gt and ne return false.
            return !(value > baseValue);
        }
    }

    private static class NumericEqualToFilter extends NumericFilter {
        @Override
        protected boolean compare(double value, double baseValue) {
            // Neither less nor greater counts as equal, so 0.0 and -0.0 are equal.
            return !(value < baseValue) && !(value > baseValue);
        }
    }

    private static class NumericNotEqualToFilter extends NumericFilter {
        @Override
        protected boolean compare(double value, double baseValue) {
            return (value < baseValue) || (value > baseValue);
        }
    }

    private static class NumericGreaterThanOrEqualFilter extends NumericFilter {
        @Override
        protected boolean compare(double value, double baseValue) {
            return !(value < baseValue);
        }
    }

    private static class NumericGreaterThanFilter extends NumericFilter {
        @Override
        protected boolean compare(double value, double baseValue) {
            return value > baseValue;
        }
    }

}
