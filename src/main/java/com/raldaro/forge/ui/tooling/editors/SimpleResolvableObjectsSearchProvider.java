/*
 * Searches a fixed list of resolvable objects for a query, case-insensitively, and reports each
 * match through found with a rank from 0 (best) to 5 based on whether the short name or full path
 * equals, starts with or contains the query.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.datasupport.util.SearchProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SimpleResolvableObjectsSearchProvider extends SearchProvider {
    private final List<Resolvable> selectorObjects;

    public SimpleResolvableObjectsSearchProvider(@NotNull List<Resolvable> selectorObjects) {
        this.selectorObjects = selectorObjects;
    }

    @Override
    public void search(@NotNull String value) {
        // Both the query and each name are upper-cased, so matching ignores case.
        final String v = value.toUpperCase();
        String fullName;
        String shortName;
        for (Resolvable resolvable : selectorObjects) {
            // Checking the interrupt flag lets a search running on a worker thread stop early when
            // cancelled.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            fullName = resolvable.getResolvablePath().toUpperCase();
            shortName = resolvable.getResolvableName().toUpperCase();
            
            // Checks run from strongest to weakest and stop at the first hit, so each object is
            // reported once with its best rank; for query "ab" an object named "Abc" at path
            // "x.Abc" matches only the short-name prefix check and gets rank 2.
            if (shortName.equals(v)) {
                // The query is passed to found as typed, not upper-cased.
                found(value, resolvable, 0);
            } else if (fullName.equals(v)) {
                found(value, resolvable, 1);
            } else if (shortName.startsWith(v)) {
                found(value, resolvable, 2);
            } else if (fullName.startsWith(v)) {
                found(value, resolvable, 3);
            } else if (shortName.contains(v)) {
                found(value, resolvable, 4);
            } else if (fullName.contains(v)) {
                found(value, resolvable, 5);
            }
        }
    }
}
