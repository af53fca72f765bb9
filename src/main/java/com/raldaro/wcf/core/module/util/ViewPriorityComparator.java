package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.ViewPriority;

import java.util.Comparator;

/**
 * Compares two <code>View</code>s by their <code>priority</code>s.  Views without
 * a priority are not compared and result in an assertion being thrown.
 *
 * <b>Note</b>: the natural ordering inherent to this class may be inconsistent with equals.
 */
public class ViewPriorityComparator implements Comparator<View> {
    /**
     * The singular instance of this class.
     */
    public static final ViewPriorityComparator INSTANCE = new ViewPriorityComparator();

    /**
     * Constructs a new ViewPriorityComparator instance.  See <code>INSTANCE</code>.
     */

    private ViewPriorityComparator() {
        // no-op
    }

    /*
     * (non-Javadoc)
     * @see Comparator#compare(Object, Object)
     */
    @Override
    public int compare(View v1, View v2) {
        // Ordering follows ViewPriority's own compareTo. Different views with equal priorities
        // compare as 0, hence the inconsistency with equals. The assertion checks only the first
        // view and runs only with assertions enabled.
        ViewPriority priority1 = v1.getPriority();
        ViewPriority priority2 = v2.getPriority();
        assert priority1 != null : "invalid assumption that only comparing views with a priority";

        //noinspection ConstantConditions
        return priority1.compareTo(priority2);
    }
}
