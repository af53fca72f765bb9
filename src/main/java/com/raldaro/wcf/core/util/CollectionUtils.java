package com.raldaro.wcf.core.util;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Collects various convenience methods for manipulating collections
 *
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Traverses through the given List recursively and attempts to return the first
     * non-null object in the first non-empty List.  For example, will traverse all the following
     * entries until it hits "Beta":
     * <pre>{
     *  [[[Beta]]]</pre>
     *
     * @param listToExtractFrom Must be a list of objects or lists or both.
     * @return the first non-null object found, or null if there is none.
     */
    @Nullable
    public static Object getFirstObjectRecursive(@Nullable List<?> listToExtractFrom) {
        // A null list gives null rather than an exception, which also ends a branch when a nested
        // element is null.
        if (listToExtractFrom == null) {
            return null;
        }

        for (Object test : listToExtractFrom) {
            if (test instanceof List) {
                // A nested list is replaced by the first non-null object found inside it. An empty
                // or all-null inner list yields null, so the loop moves on: [[], [null, "x"]]
                // returns "x".
                test = getFirstObjectRecursive((List) test);
            }

            if (test != null) {
                return test;
            }
        }

        return null;
    }
}
