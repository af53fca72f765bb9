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

/**
 * Implements the basic comparison tests required for in-memory conditionEvaluation.  This evaluator supports
 * comparison operators in the 'ComparisonOperator' enumeration.
 * @see ConditionEvaluator
 */
public class ComparisonEvaluator extends BaseEvaluator<ConditionComparison>
{
    private static final Log LOG = LogFactory.getLog(ComparisonEvaluator.class);

    protected ComparisonEvaluator(@NotNull EvaluatorHelper helper, @NotNull ConditionComparison condition)
    {
        super(helper, condition);
    }

    public boolean evaluate(@NotNull Object object, @NotNull SpecificTimeRange timeRange) throws DataSourceException
    {
        // Both sides are always evaluated, even for isTrue and isFalse, which only look at the
        // left side.
        Object lhs = helper.evaluate(condition.getLHS(), object, timeRange);
        Object rhs = helper.evaluate(condition.getRHS(), object, timeRange);

        ComparisonOperator operator = condition.getOperator();

        return evaluate(operator, lhs, rhs);
    }

    protected boolean evaluate(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs) throws DataSourceException
    {
        return evaluate(operator, lhs, rhs, condition.isCaseInsensitive());
    }

    /**
     * Performs a comparison using the specified operator, supporting all the comparisons supported by the
     * 'ComparisonOperator' enumeration.  Either side of the comparison may be any single datatype.
     * If the left side is a list and the right side is not, the comparison returns true if ANY value in the
     * list compares to true.
     * Returns false if either side is null.
     * @param operator the operator to be used in the comparison.
     * @param lhs the object value on the left side of the comparison (may be a list)
     * @param rhs the object value on the right side of the comparison
     * @param caseInsensitive set to true to perform case insensitive string comparisons.
     * @return true if the comparison returns true, false if false OR either side of the comparison is null.
     */
    public static boolean evaluate(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) throws DataSourceException
    {
        //Handles left side of the comparison may be a list.  In this scenario,
        //we have to traverse the left side as a list and return true if ANY item in the list compares
        if (lhs instanceof List && !(rhs instanceof List))
        {
            // Only the last failure is kept. A match on any item returns true even if other items
            // threw. An empty list returns false. When both sides are lists, the whole list goes
            // to evaluateInternal instead.
            DataSourceException ex = null;
            for (Object item : ((List<?>)lhs))
            {
                boolean result;
                try
                {
                    result = evaluateInternal(operator, item, rhs, caseInsensitive);
                    //If any item in the lhs list returns a match, return true.
                    if (result) return true;
                }
                catch (DataSourceException e)
                {
                    // catch exception from one item and continue with next. If none match, throw last exception.
                    ex = e;
                }
            }
            //Otherwise return false (unless an exception occured)
            if (ex != null)
            {
                throw ex;
            }
            return false;
        }
        return evaluateInternal(operator, lhs, rhs, caseInsensitive);
    }

    private static boolean evaluateInternal(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) throws DataSourceException
    {
        // A null on either side yields false for every operator except notEquals, isNot and
        // notContains. Those negate that false result, so they return true for null.
        switch (operator)
        {
        case equals:
        case is:
            return compareEqual(lhs, rhs, caseInsensitive);

        case notEquals:
        case isNot:
            return !compareEqual(lhs, rhs, caseInsensitive);

        case less:
        case lessOrEquals:
        case greater:
        case greaterOrEquals:
            return compare(operator, lhs, rhs, caseInsensitive);

        case like:
            if (lhs == null || rhs == null) return false;

            if (lhs instanceof String && rhs instanceof String)
                return evaluateLike((String)lhs, (String)rhs, caseInsensitive);
            else
                throw new DataSourceException("Values used with 'like' must be Strings.");

        case contains:
            return contains(lhs, rhs, caseInsensitive);

        case notContains:
            return !contains(lhs, rhs, caseInsensitive);

        case startsWith:
            if (lhs == null || rhs == null) return false;

            // The right side is used as a 'like' pattern, so its own % and _ stay wildcards.
            // Example: startsWith "a_" becomes "a_%" and matches "abc".
            if (lhs instanceof String && rhs instanceof String)
                return evaluateLike((String)lhs, rhs + "%", caseInsensitive);
            else
                throw new DataSourceException("Values used with 'startsWith' must be Strings.");

        case endsWith:
            if (lhs == null || rhs == null) return false;

            if (lhs instanceof String && rhs instanceof String)
                return evaluateLike((String)lhs, "%" + rhs, caseInsensitive);
            else
                throw new DataSourceException("Values used with 'endsWith' must be Strings.");

        case regExp:
            if (lhs == null || rhs == null) return false;

            // matches() needs the whole string to match the expression, not just a substring. The
            // case-insensitive flag is not applied here.
            if (lhs instanceof String && rhs instanceof String)
                return evaluateReqExp((String)lhs, (String)rhs);
            else
                throw new DataSourceException("Values used with 'regExp' must be Strings.");

        case in:
            if (lhs == null || rhs == null) return false;

            if (!(rhs instanceof List))
                throw new DataSourceException("Parameter values used with 'in' must evaluate to Lists.");

            List<Object> rhsList = (List<Object>)rhs;
            // Membership uses equals(), so no numeric widening or case folding happens. Integer 1
            // is not found in a list holding Long 1.
            return rhsList.contains(lhs);

        case isTrue:
            if (lhs == null)
                return false;

            if (!(lhs instanceof Boolean))
                throw new DataSourceException("Value used with 'isTrue' must be Boolean.");

            return (Boolean)lhs;

        case isFalse:
            if (lhs == null)
                return false;

            if (!(lhs instanceof Boolean))
                throw new DataSourceException("Value used with 'isFalse' must be Boolean.");

            return !(Boolean)lhs;

        default:
            throw new DataSourceException("ComparisonEvaluator currently only supports =, !=, <, <=, >, >=, like, in, regExp, contains, notContains, is, isNot, isTrue, isFalse, startsWith, endsWith");
        }
    }

    /**
     * The right side is wrapped as %rhs%. Any % or _ inside it still acts as a wildcard.
     */
    private static boolean contains(@Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive) throws DataSourceException
    {
        if (lhs == null || rhs == null) return false;

        if (lhs instanceof String && rhs instanceof String)
            return evaluateLike((String)lhs, "%" + rhs + "%", caseInsensitive);

        throw new DataSourceException("Values used with 'contains' must be Strings.");
    }

    private static boolean compareEqual(@Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive)
    {
        if (lhs == null || rhs == null) return false;

        // Two DataObjects compare by equals() only and never reach compare().
        if (lhs instanceof DataObject && rhs instanceof DataObject)
            return lhs.equals(rhs);

        // An enum-typed DataObject compared with a String is replaced by its enum value, so the
        // string is matched against that value.
        if (lhs instanceof DataObject && TypeSupport.isEnum(((DataObject)lhs).getType())
            && rhs instanceof String)
        {
            lhs = DataSourceTypeUtils.getEnumValue((DataObject)lhs);
        }

        // A failed comparison is logged and counts as "not equal" rather than throwing. The stack
        // trace is logged only when debug logging is on.
        try
        {
            return compare(lhs, rhs, caseInsensitive) == 0;
        }
        catch (DataSourceException e)
        {
            if (LOG.isDebugEnabled())
                LOG.debug(e.getMessage(), e);
            else
                LOG.warn(e.getMessage());

            return false;
        }
    }

    /**
     * Perform a compare against an operator
     * @param operator The operator to compare
     * @param lhs The lhs value
     * @param rhs The rhs value
     * @return TRUE if the compare is true otherwise false
     */
    private static boolean compare(@NotNull ComparisonOperator operator, @Nullable Object lhs, @Nullable Object rhs, boolean caseInsensitive)
    {
        // Null or incomparable values make every ordering operator false, so "a < b" and "a >= b"
        // can both be false.
        if (lhs == null || rhs == null) return false;

        int diff;
        try
        {
            diff = compare(lhs, rhs, caseInsensitive);
        }
        catch (DataSourceException e)
        {
            if (LOG.isDebugEnabled())
                LOG.debug(e.getMessage(), e);
            else
                LOG.warn(e.getMessage());

            return false;
        }

        // Only the sign of diff matters. Example: 3 vs 5 gives diff < 0, so only less and
        // lessOrEquals return true.
        if (diff < 0) return ComparisonOperator.less == operator
            || ComparisonOperator.lessOrEquals == operator;

        if (diff == 0) return ComparisonOperator.lessOrEquals == operator
            || ComparisonOperator.greaterOrEquals == operator;

        return ComparisonOperator.greater == operator
            || ComparisonOperator.greaterOrEquals == operator;
    }

    /**
     * Compare two objects returning an int indicative of their comparison.
     * @param lhs The lhs value
     * @param rhs The rhs value
     * @return value less than 0 if lhs is less than rhs, value of 0 if lhs is equals to rhs, value
     * greater than 0 inf lhs is greater than rhs
     * @throws DataSourceException Thrown if compare a data type which is not compareable
     */
    private static int compare(@NotNull Object lhs, @NotNull Object rhs, boolean caseInsensitive) throws DataSourceException
    {
        int compareValue = 0;

        // The equals() check runs first, so an equal pair returns 0 even when its type has no
        // ordering branch below.
        if (lhs.equals(rhs))
        {
            //values are equal
            return compareValue;
        }
        else if (lhs instanceof String && rhs instanceof String)
        {
            if (caseInsensitive)
                compareValue = ((String)lhs).compareToIgnoreCase((String)rhs);
            else
                compareValue = ((String)lhs).compareTo((String)rhs);
        }
        else if (lhs instanceof Boolean && (rhs instanceof Boolean || rhs instanceof String))
        {
            // Boolean.compareTo orders false before true. A String side must convert via
            // getBoolean or the comparison throws.
            Boolean v1 = (Boolean)lhs;
            Boolean v2;
            if (rhs instanceof String)
                v2 = getBoolean((String)rhs);
            else
                v2 = (Boolean)rhs;

            compareValue = v1.compareTo(v2);
        }
        else if (((lhs instanceof Boolean || lhs instanceof String) && rhs instanceof Boolean))
        {
            Boolean v1;
            if (lhs instanceof String)
                v1 = getBoolean((String)lhs);
            else
                v1 = (Boolean)lhs;

            Boolean v2 = (Boolean)rhs;

            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof Date && rhs instanceof Date)
        {
            Long v1 = ((Date)lhs).getTime();
            Long v2 = ((Date)rhs).getTime();

            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof Calendar && rhs instanceof Calendar)
        {
            Long v1 = ((Calendar)lhs).getTimeInMillis();
            Long v2 = ((Calendar)rhs).getTimeInMillis();

            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof BigInteger && rhs instanceof BigInteger)
        {
            compareValue = ((BigInteger)lhs).compareTo((BigInteger)rhs);
        }
        else if (lhs instanceof BigDecimal && rhs instanceof BigDecimal)
        {
            // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal here even though
            // equals() said otherwise.
            compareValue = ((BigDecimal)lhs).compareTo((BigDecimal)rhs);
        }
        else if (lhs instanceof Number && (rhs instanceof Number || rhs instanceof String))
        {
            // Example: Integer 5 and the String "5.0" both become 5.0 and compare equal.
            // Double.compareTo puts NaN above every other value and -0.0 below 0.0.
            Double v1 = ((Number)lhs).doubleValue();

            Double v2;
            if (rhs instanceof String)
                v2 = getNumber((String)rhs);
            else
                v2 = ((Number)rhs).doubleValue();

            compareValue = v1.compareTo(v2);
        }
        else if (((lhs instanceof Number || lhs instanceof String) && rhs instanceof Number))
        {
            Double v1;
            if (lhs instanceof String)
                v1 = getNumber((String)lhs);
            else
                v1 = ((Number)lhs).doubleValue();

            Double v2 = ((Number)rhs).doubleValue();

            compareValue = v1.compareTo(v2);
        }
        else if (lhs instanceof Comparable && rhs instanceof Comparable)
        {
            try
            {
                // This is an unchecked cast. A compareTo that rejects the other type throws
                // ClassCastException, which is rewrapped.
                Comparable<Object> comparable = (Comparable<Object>)lhs;
                compareValue = comparable.compareTo(rhs);
            }
            catch (ClassCastException e)
            {
                throw new DataSourceException("failed to compare objects: '" + lhs.getClass().getName() + "' and '" + rhs.getClass().getName(), e);
            }
        }
        else
        {
            String msg = "Cannot do Comparison of the following objects: '" + lhs.getClass().getName() + "' and '" + rhs.getClass().getName() + "' as  they are not Comparable";

            throw new DataSourceException(msg);
        }
        return compareValue;
    }

    /**
     * Attempt to convert a string value to a double value (better safe than sorry)
     * @param string The string to convert to a number
     * @return The equivelent of the string
     * @throws DataSourceException Thrown if the string cannot be turned into a double
     */
    private static double getNumber(String string) throws DataSourceException
    {
        try
        {
            // parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity".
            return Double.parseDouble(string);
        }
        catch (NumberFormatException e)
        {
            throw new DataSourceException("Comparison is a string that can't be converted to a number: " + string);
        }
    }

    /**
     * Attempt to convert a string value to a boolean value (better safe than sorry)
     * @param string The string to convert to a boolean
     * @return The equivelent boolean
     * @throws DataSourceException Thrown if the string cannot be turned into a boolean
     */
    @NotNull
    private static Boolean getBoolean(String string) throws DataSourceException
    {
        try
        {
            return ConversionUtils.convertToBoolean(string);
        }
        catch (IllegalArgumentException e)
        {
            throw new DataSourceException("Comparison is a string that can't be converted to a boolean: " + string);
        }
    }

    /**
     * Uses java reg expresion
     */
    private static boolean evaluateReqExp(@NotNull String lhs, @NotNull String rhs) throws DataSourceException
    {
        try
        {
            // The pattern is compiled again on every call.
            Pattern pattern = Pattern.compile(rhs);

            return pattern.matcher(lhs).matches();
        }
        catch (PatternSyntaxException e)
        {
            throw new DataSourceException(e);
        }
    }

    /**
     * Duplicate the function of the SQL 'like' operator. We convert the 'like' expression into a regular expression,
     * i.e. 'q%st' --> 'q.*st' ; 'q_st' --> 'q.st'.
     *
     * Unlike in SQL, case sensitivity is passed in as a parameter.
     *
     * @param lhs The string to be tested.
     * @param rhs The 'like' testing condition.
     * @param caseInsensitive If true, perform a case-insensitive comparison.
     * @throws DataSourceException if the 'like' condition is not valid (unescaped single backslash at the end).
     * @return true if the test matches.
     */
    static boolean evaluateLike(@NotNull String lhs, @NotNull String rhs, boolean caseInsensitive) throws DataSourceException
    {
        // The null guard stays although the parameters are annotated non-null.
        if (lhs == null || rhs == null) return false;
        StringBuilder sb = new StringBuilder(rhs);
        // Starting with a space means the first character is never treated as escaped.
        char prev = ' ';
        for (int i = 0; i < sb.length(); i++)
        {
            char c = sb.charAt(i);
            // A preceding backslash keeps % or _ literal. The backslash stays, so \% reaches the
            // regex as an escaped percent. Other regex metacharacters in the pattern, such as '.',
            // are escaped and so matched literally.
            if (prev != '\\') // Check if previous is not an escaped character.
            {
                // A replacement or an escape lengthens the builder, and i steps over the inserted
                // characters. Example: 'q%s.t' becomes 'q.*s\.t'.
                if (c == '%')
                {
                    sb.replace(i, i + 1, ".*");
                    i++;
                }
                else if (c == '_') sb.replace(i, i + 1, ".");
                else if (".+()[]{}$^*?|".indexOf(c) >= 0)
                {
                    sb.insert(i, '\\');
                    i++;
                }
            }
            prev = c;
        }

        // The anchors require the whole string to match, the same as SQL 'like'.
        sb.insert(0, '^');
        sb.append('$');
        try
        {
            Pattern pattern;
            // Without UNICODE_CASE, CASE_INSENSITIVE folds only US-ASCII letters.
            if (caseInsensitive)
                pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
            else
                pattern = Pattern.compile(sb.toString());

            return pattern.matcher(lhs).matches();

        }
        catch (PatternSyntaxException e)
        {
            // If a single backslash occurs at the end of the expression, a PatternSyntaxException is thrown.
            throw new DataSourceException(e);
        }

    }
}
