/*
 * Orders table rows by a list of key columns, comparing each key's cell values with a
 * type-specific rule until one key differs. init supplies the key columns and their sort orders
 * and must run before compare. Cell values are unwrapped from DataPoint and from one-element lists
 * first. Strings are compared with a locale collator taken from a static cache shared by all
 * instances. Each key's sort direction is applied relative to the first key's direction.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.Collator;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class SortComparator implements RowComparator
{
    private static final Log LOG = LogFactory.getLog(SortComparator.class);

    /**
     * Guarded by synchronizing on the map itself; holds one PRIMARY-strength template per locale.
     */
    private static final Map<Locale, Collator> COLLATORS = new HashMap<Locale, Collator>();
    private int[] keyColumns;
    private SortOrder[] sortOrder;

    /**
     * The two arrays are parallel: sortOrder[i] belongs to keyColumns[i], and sortOrder must hold
     * at least as many entries as keyColumns and at least one.
     */
    public void init(@NotNull final int[] aKeyColumns,
                     @NotNull final SortOrder[] aSortOrder)
    {
        keyColumns = aKeyColumns;
        sortOrder = aSortOrder;
    }

    /**
     * PRIMARY strength ignores case and accent differences, so "a" and "A" compare equal. Callers
     * get a clone, so the cached template itself is never used outside the lock.
     */
    @NotNull
    private static Collator getCollator(@NotNull final Locale locale)
    {
        synchronized (COLLATORS)
        {
            Collator collator = COLLATORS.get(locale);
            if (collator == null)
            {
                collator = Collator.getInstance(locale);
                collator.setStrength(Collator.PRIMARY);
                COLLATORS.put(locale, collator);
            }
            return (Collator) collator.clone();
        }
    }

    public int compare(@NotNull final ComponentContext componentContext,
                       @NotNull final ComparableItem row1,
                       @NotNull final ComparableItem row2)
    {
        componentContext.checkIfCancelled();

        // Limits the debug message to one per compare call, not one per sort.
        boolean debugIsPrinted = false;

        int compareValue = 0;
        // Directions are relative to this one: a key with the same order is used as-is, and a key
        // with the other order is negated.
        SortOrder firstKeySortOrder = sortOrder[0];
        // Stops at the first key that gives a non-zero result, so later keys only break ties.
        for (int i = 0; i < keyColumns.length && compareValue == 0; i++)
        {
            Object value1 = row1.getValueAt(componentContext, keyColumns[i]);
            if (value1 instanceof DataPoint)
            {
                value1 = ((DataPoint) value1).getValue(componentContext);
            }
            if (value1 instanceof List && ((List)value1).size() == 1)
            {
                // Sometimes, we end up with a single sized list here instead of the actual value. If this happens,
                // we unpack here.
                value1 = ((List)value1).get(0);
            }
            Object value2 = row2.getValueAt(componentContext, keyColumns[i]);

            if (value2 instanceof DataPoint)
            {
                value2 = ((DataPoint) value2).getValue(componentContext);
            }

            if (value2 instanceof List && ((List)value2).size() == 1)
            {
               // Sometimes, we end up with a single sized list here instead of the actual value. If this happens,
               // we unpack here.
               value2 = ((List)value2).get(0);
            }

            // Reference check: the same instance or two nulls count as equal. Equal but distinct
            // objects still go through the type checks below.
            if (value1 != value2)
            {
                // Null sorts before any non-null value.
                if (value1 == null)
                {
                    compareValue = -1;
                }
                else if (value2 == null)
                {
                    compareValue = 1;
                }
                else if (value1 instanceof String &&
                         value2 instanceof String)
                {
                    final Locale locale = componentContext.getLocale();
                    final Collator collator = getCollator(locale);
                    compareValue = collator.compare((String) value1, (String) value2);
                }
                else if (value1 instanceof Boolean &&
                         value2 instanceof Boolean)
                {
                    Boolean v1 = (Boolean) value1;
                    Boolean v2 = (Boolean) value2;
                    compareValue = v1.compareTo(v2);
                }
                else if (value1 instanceof Date &&
                         value2 instanceof Date)
                {
                        Long v1 = ((Date)value1).getTime();
                        Long v2 = ((Date)value2).getTime();
                        compareValue = v1.compareTo(v2);
                }
                else if (value1 instanceof Calendar &&
                         value2 instanceof Calendar)
                {
                        Long v1 = ((Calendar)value1).getTimeInMillis();
                        Long v2 = ((Calendar)value2).getTimeInMillis();
                        compareValue = v1.compareTo(v2);
                }
                else if (value1 instanceof BigInteger &&
                         value2 instanceof BigInteger)
                {
                        compareValue = ((BigInteger) value1).compareTo((BigInteger) value2);
                }
                else if (value1 instanceof BigDecimal &&
                         value2 instanceof BigDecimal)
                {
                        compareValue = ((BigDecimal)value1).compareTo((BigDecimal)value2);
                }
                else if (value1 instanceof Number &&
                         value2 instanceof Number)
                {
                        Double v1 = ((Number)value1).doubleValue();
                        Double v2 = ((Number)value2).doubleValue();
                        compareValue = v1.compareTo(v2);
                }
                else if (value1 instanceof Comparable &&
                         value2 instanceof Comparable)
                {
                    try
                    {
                        int cmp = ((Comparable)value1).compareTo(value2);
                        compareValue = cmp;
                    }
                    catch (ClassCastException e)
                    {
                        if (debugIsPrinted == false && LOG.isDebugEnabled()) {
                            LOG.debug("There are objects in the column that cannot be sorted", e);
                            debugIsPrinted = true;
                        }
                    }
                }
                else if (debugIsPrinted == false && LOG.isDebugEnabled())
                {
                    final String message = "There are objects in the column that cannot be sorted (" +
                                           value1.getClass().getName() + ":" + value2.getClass().getName() + ")";
                    LOG.debug(message);
                    debugIsPrinted = true;
                }
            }

            // Example: orders {DESCENDING, ASCENDING} negate only the second key's result.
            if (sortOrder[i] != firstKeySortOrder)
            {
                compareValue = -compareValue;
            }
        }

        return compareValue;
    }
}
