/*
 * Supplies one shared filter that accepts every value. all() casts it to any element type, which
 * works because accept never looks at its argument.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.datasupport.util.Filter;

/**
 * Just singleton filters to use with {@link Filter}.
 *
 */
public class Filters {
    private static final AllFilter<?> ALL = new AllFilter<Object>();

    private Filters() {
    }

    @SuppressWarnings({"unchecked"})
    public static <T> Filter<T> all() {
        return (Filter<T>) ALL;
    }

    private static class AllFilter<T> implements Filter<T> {
        @Override
        public boolean accept(T o) {
            return true;
        }
    }
}
