package com.raldaro.wcf.core.util;

import com.raldaro.wcf.datasupport.util.Filter;

/**
 * Returns <code>true</code> to all names equal to the {@link #nameToCheck}.
 *
 */
public class NameFilter implements Filter<String> {
    /**
     * The name accepted by this filter.
     */
    private final String nameToCheck;

    public NameFilter(final String nameToCheck) {
        this.nameToCheck = nameToCheck;
    }

    public boolean accept(final String name) {
        // A null name throws NullPointerException; with a null nameToCheck every non-null name is
        // rejected.
        return name.equals(nameToCheck);
    }
}
