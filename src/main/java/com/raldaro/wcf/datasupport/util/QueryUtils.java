/*
 * Helpers for query parameters: parseParameterReference splits a reference such as {name}/a/b into
 * the name and the path after it. flattenList copies nested collections into one flat list.
 */
package com.raldaro.wcf.datasupport.util;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryUtils {
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("^\\{([^}]+)\\}/?(.*)$");


    private QueryUtils() {
    }

    @Nullable
    public static NameAndPath parseParameterReference(@Nullable String reference) {
        if (reference == null) {
            return null;
        }

        final Matcher matcher = PARAMETER_PATTERN.matcher(reference);
        // {p}/a/b gives name p and path a/b, and {p} gives path ""; input that does not start with
        // a brace gives null.
        if (matcher.find()) {
            return new NameAndPath(matcher.group(1), matcher.group(2));
        } else {
            return null;
        }
    }


    public static void flattenList(@NotNull List<Object> target, @NotNull Collection<?> source) {
        // Nested collections are added depth-first in source order, and null elements are added as
        // they are.
        for (Object o : source) {
            if (o instanceof Collection) {
                flattenList(target, (Collection<?>) o);
            } else {
                target.add(o);
            }
        }
    }

}
