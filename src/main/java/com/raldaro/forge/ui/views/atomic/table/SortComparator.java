/*
 * Compares two row objects by a list of sort keys that subclasses supply per object. Each key
 * holds a "valueClosure" that extracts a value and a "sortOrder", and keys are tried in turn until
 * one gives a non-zero result. Strings use a cached, locale-specific collator, numbers compare as
 * doubles, and other values go through Comparable. Problems are logged once per comparator instead
 * of failing the sort.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Writable;
import com.raldaro.wcf.data.RequestCancelled;
import com.raldaro.forge.ui.core.data.KeyedObject;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SortComparator {

    /** Logger. */
    private static final Log LOG = LogFactory.getLog(TableSortComparator.class);

    /**
     * One collator per locale is shared by all comparators and guarded by synchronizing on the
     * map.
     */
    private static final Map<Locale, Collator> COLLATORS = new HashMap<Locale, Collator>();

    private final KeyedObject sortOrder;
    private final Locale locale;

    private boolean keysWarningLogged = false;
    private boolean objectWarningLogged = false;

    protected SortComparator(@NotNull final KeyedObject sortOrder, @Nullable final Locale locale) {
        this.sortOrder = sortOrder;
        this.locale = locale;
    }

    @NotNull
    private static Collator getCollator(@NotNull final Locale locale) {
        synchronized (COLLATORS) {
            Collator collator = COLLATORS.get(locale);
            if (collator == null) {
                collator = Collator.getInstance(locale);
                // PRIMARY strength makes base letters decide, so case and accent differences
                // compare equal.
                collator.setStrength(Collator.PRIMARY);
                COLLATORS.put(locale, collator);
            }
            // A clone is returned so callers never use the cached instance outside the lock.
            return (Collator) collator.clone();
        }
    }

    @Nullable
    private static Object getValue(@NotNull final Function closure, @Nullable final Object object) {
        // A failing closure is logged and yields null, which then sorts before any non-null value
        // for that key.
        try {
            return closure.invoke(object);
        } catch (final InvocationException e) {
            LOG.warn("Failed to evaluate sortKey", e);
        }
        return null;
    }

    @Nullable
    protected abstract List<Writable> getKeys(@Nullable Object object);

    @SuppressWarnings({"unchecked", "AccessingNonPublicFieldOfAnotherObject"})
    public int compare(@Nullable final Object object1, @Nullable final Object object2) {
        // Checking for interruption on each comparison lets a long sort be cancelled by throwing
        // RequestCancelled out of the sort.
        if (Thread.currentThread().isInterrupted()) {
            throw new RequestCancelled();
        }
        final List<Writable> keys1 = getKeys(object1);
        final List<Writable> keys2 = getKeys(object2);
        // When both objects yield key lists, they must be the same instance. Otherwise they compare
        // equal, and the warning is logged once per comparator.
        if (keys1 != null && keys2 != null && keys1 != keys2) {
            if (!keysWarningLogged) {
                final String message = "There are objects in the column that cannot be sorted because they have different sortKeys";
                LOG.warn(message);
                keysWarningLogged = true;
            }
            return 0;
        }
        // An object without keys sorts before one with keys; two objects without keys are equal.
        if (keys1 == null && keys2 == null) {
            return 0;
        } else if (keys1 == null) {
            return -1;
        } else if (keys2 == null) {
            return 1;
        }

        int compareValue = 0;
        for (int i = 0; i < keys1.size() && compareValue == 0; i++) {
            final Writable key = keys1.get(i);
            final Function closure = (Function) key.get("valueClosure");
            // Keys without a valueClosure are skipped and leave the result unchanged.
            if (closure != null) {
                final Object value1 = getValue(closure, object1);
                final Object value2 = getValue(closure, object2);
                if (value1 != value2) {
                    if (value1 == null) {
                        compareValue = -1;
                    } else if (value2 == null) {
                        compareValue = 1;
                    } else if (locale != null && (value1 instanceof String) && (value2 instanceof String)) {
                        // Compare textual.
                        final Collator collator = getCollator(locale);
                        compareValue = collator.compare((String) value1, (String) value2);
                    } else if (value1 instanceof Number && value2 instanceof Number) {
                        // Compare numerically as doubles.
                        final Double v1 = ((Number) value1).doubleValue();
                        final Double v2 = ((Number) value2).doubleValue();
                        // Comparing as doubles lets an Integer 2 and a Long 2 compare equal.
                        compareValue = v1.compareTo(v2);
                    } else {
                        try {
                            compareValue = ((Comparable) value1).compareTo(value2);
                        } catch (final ClassCastException e) {
                            if (!objectWarningLogged) {
                                final String message = "There are objects in the column that cannot be sorted (" +
                                    value1.getClass().getName() + ":" + value2.getClass().getName() + ")";
                                LOG.warn(message);
                                objectWarningLogged = true;
                            }
                        }
                    }
                }
                // Invert the result when the key's order differs from the requested order.
                if (key.get("sortOrder") != sortOrder) {
                    compareValue = -compareValue;
                }
            }
        }
        return compareValue;
    }
}
