/*
 * Evaluates a binary comparison condition: both operands are resolved through the helper for the
 * current object and time range, and then the operator decides how they are compared. Equality and
 * ordering share one three-way compare routine that coerces between strings, booleans, numbers,
 * dates and calendars. like, startsWith, endsWith and contains are turned into anchored regular
 * expressions, while regExp, in, isTrue and isFalse have their own checks. Type mismatches raise
 * DataSourceException for the pattern, in and boolean operators, while equality and ordering log
 * the mismatch and yield false.
 */
package com.raldaro.wcf.datasupport.query;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceTypeUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComparisonEvaluator extends BaseEvaluator<ConditionComparison> {
    /**
     * Records comparison failures that equality and ordering turn into a false result instead of
     * throwing.
     */
    private static final Log LOG = LogFactory.getLog(ComparisonEvaluator.class);

    protected ComparisonEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionComparison condition) {
        super(helper, condition);
    }

    /**
     * Both operands are resolved before the operator is looked at, so an error in resolving the
     * right side surfaces even for operators that ignore it, such as isTrue.
     */
    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException {
        Object lhs = helper.evaluate(condition.getLHS(), object, timeRange);
        Object rhs = helper.evaluate(condition.getRHS(), object, timeRange);
        ComparisonOperator operator = condition.getOperator();

        return evaluate(operator, lhs, rhs);
    }

    /**
     * Takes case sensitivity from the condition; subclasses can override this to change how the
     * resolved operands are compared.
     */
    protected boolean evaluate(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs) throws DataSourceException {
        return evaluate(operator, lhs, rhs, condition.isCaseInsensitive());
    }

    /**
     * A list on the left with a non-list on the right has any-match semantics: lhs [1, 5],
     * greater, rhs 3 gives true because 5 > 3. A list on both sides falls through to a direct
     * comparison of the two lists.
     */
    public static boolean evaluate(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) throws DataSourceException {
        if (lhs instanceof List && !(rhs instanceof List)) {
            // Only the last item's exception is kept. A later matching item still returns true,
            // and the error is rethrown only when no item matched.
            DataSourceException ex = null;
            for (Object item : ((List)lhs)) {
                try {
                    if (evaluateInternal(operator, item, rhs, caseInsensitive)) {
                        return true;
                    }
                }
                catch (DataSourceException e) {
                    ex = e;
                }
            }
            if (ex != null) throw ex;
            // An empty left-hand list matches nothing and gives false.
            return false;
        }

        return evaluateInternal(operator, lhs, rhs, caseInsensitive);
    }

    private static boolean evaluateInternal(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) throws DataSourceException {
        switch (operator) {
            // equals and is have the same meaning here, as do notEquals and isNot.
            case equals:
            case is:
                return compareEqual(lhs, rhs, caseInsensitive);

            case notEquals:
            case isNot:
                // compareEqual gives false when either side is null, so notEquals is true whenever
                // either side is null, including when both are null.
                return !(compareEqual(lhs, rhs, caseInsensitive));

            case less:
            case lessOrEquals:
            case greater:
            case greaterOrEquals:
                // Null on either side gives false for all four ordering operators; see compare
                // below.
                return compare(operator, lhs, rhs, caseInsensitive);

            case like:
                // Null on either side is a non-match rather than an error, but two non-null values
                // that are not both Strings are an error.
                if (lhs != null && rhs != null) {
                    if (lhs instanceof String && rhs instanceof String) {
                        return evaluateLike((String) lhs, (String) rhs, caseInsensitive);
                    } else {
                        throw new DataSourceException("Values used with 'like' must be Strings.");
                    }
                }
                return false;

            case contains:
                return contains(lhs, rhs, caseInsensitive);

            case notContains:
                return !contains(lhs, rhs, caseInsensitive);

            case startsWith:
                if (lhs != null && rhs != null) {
                    if (lhs instanceof String && rhs instanceof String) {
                        // startsWith is a like pattern with a trailing %, so % and _ inside rhs
                        // still act as wildcards: rhs "a_c" matches "abcd".
                        return evaluateLike((String) lhs, rhs + "%", caseInsensitive);
                    } else {
                        throw new DataSourceException("Values used with 'startsWith' must be Strings.");
                    }
                }
                return false;

            case endsWith:
                if (lhs != null && rhs != null) {
                    if (lhs instanceof String && rhs instanceof String) {
                        // endsWith is a like pattern with a leading %, with the same wildcard
                        // handling as startsWith.
                        return evaluateLike((String) lhs, "%" + rhs, caseInsensitive);
                    } else {
                        throw new DataSourceException("Values used with 'endsWith' must be Strings.");
                    }
                }
                return false;

            case regExp:
                if (lhs != null && rhs != null) {
                    if (lhs instanceof String && rhs instanceof String) {
                        // Unlike like, the caseInsensitive flag is not applied here, so only flags
                        // written inside the pattern affect case.
                        return evaluateReqExp((String) lhs, (String) rhs);
                    }
                    else {
                        throw new DataSourceException("Values used with 'regExp' must be Strings.");
                    }
                }
                return false;

            case in:
                // A null value or a null list is a non-match, not an error.
                if (lhs == null || rhs == null) {
                    return false;
                }
                else if (!(rhs instanceof List)) {
                    throw new DataSourceException("Parameter values used with 'in' must evaluate to Lists.");
                }
                else {
                    List<Object> rhsList = (List<Object>) rhs;
                    // List.contains uses equals with no coercion, so Integer 1 is not found in a
                    // list holding Long 1 or the string "1", and caseInsensitive has no effect.
                    return (rhsList.contains(lhs));
                }

            case isTrue:
                // isTrue and isFalse look only at lhs; a null lhs gives false for both, so a null
                // is neither true nor false.
                if (lhs == null) {
                    return false;
                }
                else if (!(lhs instanceof Boolean)) {
                    throw new DataSourceException("Value used with 'isTrue' must be Boolean.");
                }
                else {
                    return (Boolean) lhs;
                }

            case isFalse:
                if (lhs == null) {
                    return false;
                }
                else if (!(lhs instanceof Boolean)) {
                    throw new DataSourceException("Value used with 'isFalse' must be Boolean.");
                }
                else {
                    return (!(Boolean) lhs);
                }

            default:
                // Reached only for operator constants that have no case above.
                throw new DataSourceException("ComparisonEvaluator currently only supports =, !=, <, <=, >, >=, like, in, regExp, contains, notContains, is, isNot, isTrue, isFalse, startsWith, endsWith");
        }
    }

    /**
     * Wraps rhs in % on both sides so it matches anywhere in lhs. notContains negates this, so
     * when either side is null contains is false and notContains is true.
     */
    private static boolean contains(@Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) throws DataSourceException {
        if (lhs != null && rhs != null) {
            if (lhs instanceof String && rhs instanceof String) {
                return evaluateLike((String) lhs, "%" + rhs + "%", caseInsensitive);
            } else {
                throw new DataSourceException("Values used with 'contains' must be Strings.");
            }
        }
        return false;
    }

    /**
     * Two DataObjects are equal only through equals. Any other pair goes through the three-way
     * compare, and pairs that cannot be compared are logged and count as unequal instead of
     * raising.
     */
    private static boolean compareEqual(@Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) {
        if (lhs == null || rhs == null) {
            return false;
        }
        else if (lhs instanceof DataObject && rhs instanceof DataObject) {
            return lhs.equals(rhs);
        }
        else {
            // An enum-typed DataObject tested against a String is first replaced by the value
            // DataSourceTypeUtils.getEnumValue returns, so that the comparison can work on that
            // value.
            if (lhs instanceof DataObject && TypeSupport.isEnum(((DataObject)lhs).getType()) && rhs instanceof String) {
                lhs = DataSourceTypeUtils.getEnumValue((DataObject)lhs);
            }

            try {
                return compare(lhs, rhs, caseInsensitive) == 0;
            }
            catch (DataSourceException e) {
                // The full stack trace is logged only at debug level; otherwise only the message
                // is logged, at warn level.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(e.getMessage(), e);
                }
                else {
                    LOG.warn(e.getMessage());
                }
                return false;
            }
        }
    }

    /**
     * Maps the sign of the three-way result onto the ordering operator: diff -1 with lessOrEquals
     * gives true, and diff 0 with less gives false.
     */
    private static boolean compare(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) {
        if (lhs == null || rhs == null) {
            return false;
        }

        int diff;
        try {
            diff = compare(lhs, rhs, caseInsensitive);
        }
        catch (DataSourceException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            else {
                LOG.warn(e.getMessage());
            }
            // A pair that cannot be compared fails every ordering operator, so both a < b and a >=
            // b are false.
            return false;
        }
        if (diff < 0) {
            return (ComparisonOperator.less == operator || ComparisonOperator.lessOrEquals == operator);
        }

        if (diff == 0) {
            return (ComparisonOperator.lessOrEquals == operator || ComparisonOperator.greaterOrEquals == operator);
        }

        // A positive diff satisfies only greater and greaterOrEquals.
        return (ComparisonOperator.greater == operator || ComparisonOperator.greaterOrEquals == operator);
    }

    /**
     * Tries the type cases in order, and the first pair of types that fits decides how the values
     * are compared.
     */
    private static int compare(@NotNull Object lhs, @NotNull Object rhs, boolean caseInsensitive)
            throws DataSourceException {
        // Zero means equal; otherwise the sign follows compareTo on the representation the chosen
        // case uses.
        int compareValue = 0;

        // check trivial
        if (lhs.equals(rhs)) {
            // Equal objects give 0 even when they are not Comparable, so equality never reaches
            // the error at the end.
            return compareValue;
        }
        else if (lhs instanceof String && rhs instanceof String) {
            // compareToIgnoreCase folds case one character at a time, so "abc" and "ABC" give 0.
            if (caseInsensitive) {
                compareValue = ((String) lhs).compareToIgnoreCase((String) rhs);
            }
            else {
                compareValue = ((String) lhs).compareTo((String) rhs);
            }
        }
        else if (lhs instanceof Boolean && (rhs instanceof Boolean || rhs instanceof String)) {
            Boolean v1 = (Boolean) lhs;
            Boolean v2 = (rhs instanceof String)? getBoolean((String) rhs) : (Boolean) rhs;
            compareValue = v1.compareTo(v2);
        }
        else if ((lhs instanceof Boolean || lhs instanceof String) && rhs instanceof Boolean) {
            Boolean v1 = (lhs instanceof String)? getBoolean((String) lhs) : (Boolean) lhs;
            Boolean v2 = (Boolean) rhs;
            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof Date && rhs instanceof Date) {
            Long v1 = ((Date) lhs).getTime();
            Long v2 = ((Date) rhs).getTime();
            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof Calendar && rhs instanceof Calendar) {
            Long v1 = ((Calendar) lhs).getTimeInMillis();
            Long v2 = ((Calendar) rhs).getTimeInMillis();
            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof BigInteger && rhs instanceof BigInteger) {
            compareValue = ((BigInteger) lhs).compareTo((BigInteger) rhs);
        }
        else if (lhs instanceof BigDecimal && rhs instanceof BigDecimal) {
            compareValue = ((BigDecimal) lhs).compareTo((BigDecimal) rhs);
        }
        else if (lhs instanceof Number && (rhs instanceof Number || rhs instanceof String)) {
            Double v1 = ((Number) lhs).doubleValue();
            Double v2 = (rhs instanceof String)? getNumber((String) rhs) : ((Number) rhs).doubleValue();
            compareValue = v1.compareTo(v2);
        }
        else if ((lhs instanceof Number || lhs instanceof String) && rhs instanceof Number) {
            Double v1 = (lhs instanceof String)? getNumber((String) lhs) : ((Number) lhs).doubleValue();
            Double v2 = ((Number) rhs).doubleValue();
            compareValue = v1.compareTo(v2);
        }
        else if(lhs instanceof Comparable && rhs instanceof Comparable) {
            try {
                Comparable<Object> comparable = (Comparable<Object>) lhs;
                compareValue = comparable.compareTo(rhs);
            }
            catch (ClassCastException e) {
                throw new DataSourceException("failed to compare objects: '" +
                        lhs.getClass().getName() + "' and '" + rhs.getClass().getName(), e );
            }
        }
        else  {
            throw new DataSourceException("Cannot do Comparison of the following objects: '" +
                    lhs.getClass().getName() + "' and '" + rhs.getClass().getName() +"' as "+
                    " they are not Comparable");
        }

        return compareValue;
    }

    /**
     * Double.parseDouble accepts surrounding whitespace and exponent forms such as "1e3"; any
     * NumberFormatException becomes a DataSourceException.
     */
    private static double getNumber(String string) throws DataSourceException {
        try {
            double value = Double.parseDouble(string);
            return value;
        }
        catch (NumberFormatException e) {
            throw new DataSourceException("Comparison is a string that can't be converted to a number: " + string);
        }
    }

    /**
     * Which strings count as true or false is decided by ConversionUtils; only its
     * IllegalArgumentException is translated into a DataSourceException.
     */
    @NotNull private static Boolean getBoolean(String string) throws DataSourceException {
        try {
            return ConversionUtils.convertToBoolean(string);
        }
        catch (IllegalArgumentException e) {
            throw new DataSourceException("Comparison is a string that can't be converted to a boolean: " + string);
        }
    }

    /**
     * Checks if the value matches a regular expression
     *
     * @param compareValue value to be compared
     * @param regExp       regular expression
     * @return true if the regular expression matches the value being compared
     */
    private static boolean evaluateReqExp(@NotNull String compareValue, @NotNull String regExp)
            throws DataSourceException {
        try {
            // The pattern is compiled again on each call, and matches() requires the whole value
            // to match, not just a substring.
            Pattern pattern = Pattern.compile(regExp);
            return (pattern.matcher(compareValue).matches());
        }
        catch (PatternSyntaxException e) {
            throw new DataSourceException(e);
        }
    }

    /**
     * Checks if the comparison based on like.  An SQL like has wildcard specifiers % and _.
     *
     * @param s1 source String
     * @param s2 regular like expression
     * @return true if s2 matches s1
     */
    static boolean evaluateLike(@NotNull String s1, @NotNull String s2, boolean caseInsensitive)
            throws DataSourceException {

        // Nulls give false rather than an exception.
        if (s1 == null || s2 == null) {
            return false;
        }

        StringBuilder sb = new StringBuilder(s2);

        // Easiest way to handle % and _ is by converting them to regular expressions.
        // A % matches 0 or more characters, and that's equivalent to a regex
        // expression of ".*"  and a _ maps to a regex expression of "."
        // need to watch out for \%, \_ etc. as these should be converted to just
        // % and _ wc.
        char prev = ' ';
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (prev != '\\') {
                if (c == '%') {
                    sb.replace(i, i + 1, ".*");
                    // Skips the '*' just added so that the loop continues with the next character
                    // of the original text.
                    i++;
                }
                else if (c == '_') {
                    // Same length as the replaced character, so the index needs no adjustment.
                    sb.replace(i, i + 1, ".");
                }
                else if (".+()[]{}$^*?|".indexOf(c) >= 0) {
                    // Other regex characters are matched literally.
                    sb.insert(i, '\\');
                    // Moves past the inserted backslash so that the loop's own increment lands
                    // after the escaped character; for example "a.b%" becomes "a\.b.*".
                    i++;
                }
            }
            prev = c;
        }

        // With these anchors and matches(), the whole of s1 must fit, so a like pattern without
        // wildcards is an exact match.
        sb.insert(0, '^');
        sb.append('$');

        try {
            Pattern pattern;
            if (caseInsensitive) {
                // Without UNICODE_CASE, Pattern.CASE_INSENSITIVE folds only US-ASCII letters,
                // unlike the compareToIgnoreCase used for equality and ordering.
                pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
            }
            else {
                pattern = Pattern.compile(sb.toString());
            }
            return pattern.matcher(s1).matches();
        }
        catch (PatternSyntaxException e) {
            // Reached when the converted pattern is not a valid regular expression.
            throw new DataSourceException(e);

        }
    }
}
