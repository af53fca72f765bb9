package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The PrepareStringForLikeComparison function prepares a string that is used as a value in
 * a <em>like</em> comparison to ensure correctness, since the characters '_' and '%' have special
 * meanings for the <em>like</em> comparison operator unless they are escaped.
 *
 */
public class PrepareStringForLikeComparison implements PreparedQuery {
    private List<?> parameters;

    /**
     * Prepare the matchText argument to be used within an
     * expression (for use with the 'like' comparison operator).
     * <p/>
     * The following arguments are required.
     * <p/>
     * matchText       the text to be prepared.
     * prefixWildCard  indicates whether search string can match on any text preceding
     * the string provided.
     * appendWildCard  indicates whether search string can match on any text which
     * follows the string provided.
     *
     * @param helper function helper object
     * @return prepared matchText for use in expression comparison operator.
     */
    public static String prepare(final FunctionHelper helper) {
        final Map<String, ?> args = helper.getArguments();

        final Object matchText = args.get("matchText");
        if (matchText == null) {
            throw new IllegalArgumentException("the value of the matchText parameter is null");
        }

        return prepare(matchText,
                Boolean.TRUE.equals(args.get("prefixWildCard")),
                Boolean.TRUE.equals(args.get("appendWildCard")));
    }

    public void setParameters(@NotNull List<?> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings({"EmptyMethod"})
    public void setTimeRange(@NotNull SpecificTimeRange timeRange) {
    }

    public List<?> execute() throws DataSourceException {
        assert (parameters != null && !parameters.isEmpty()) : "The argument list must contain one object";
        String result = prepare(parameters.get(0),
                Boolean.TRUE.equals(parameters.get(1)),
                Boolean.TRUE.equals(parameters.get(2)));
        return Collections.singletonList(result);
    }

    private static String prepare(final Object matchText, final boolean prefixWildCard, final boolean appendWildCard) {
        StringBuilder result = new StringBuilder(64);
        if (matchText != null) {
            result.append(escapeMatchText(matchText.toString()));
        }
        if (prefixWildCard) {
            result.insert(0, "%%");
        }
        if (appendWildCard) {
            result.append("%%");
        }
        return result.toString();
    }

    /**
     * This returns the same string with escaping for matchText.
     *
     * @param inText The original text.
     * @return a new string with escaping characters within the _inText_.
     */
    private static String escapeMatchText(@NotNull final String inText) {
        // Escape the % and _ characters.
        return inText.replaceAll("_", "\\\\_").replaceAll("%", "\\\\%");
    }
}
