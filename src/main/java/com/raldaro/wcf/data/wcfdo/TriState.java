package com.raldaro.wcf.data.wcfdo;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Tristate represents a three-state logic system, in addition to true and false values, this adds an
 * "indeterminate" state.</p>
 *
 * <p><font color="red"><b>Important:</b> Warning, strange name casing!
 * Values of the enum are not using a capitalized word but instead rather the pure uppercase version of the
 * lowercased word.  This is the case in Base Resources where the method
 * {@link TriState#valueOf(String)} is barely used or in Views where this method is invoked during the
 * digester startup.  Other producers that rely on valueOf() will trigger exception because they are
 * not passing an uppercased value but a Pascal-Case value.
 * Anyhow, Base Resources is safe and won't cause any damage so don't change how this works since it's a
 * design choice.</font></p>
 *
 */
public enum TriState {
    TRUE,
    FALSE,
    INDETERMINATE;

    /**
     * Legacy names map to current values; deserializeTriState consults this map before the enum
     * names.
     */
    private static final Map<String, TriState> mappingFromOld = new HashMap<String, TriState>(3);

    static {
        mappingFromOld.put("list", TRUE);
        mappingFromOld.put("notList", FALSE);
        mappingFromOld.put("either", INDETERMINATE);
    }

    private final String inLowerCase;

    TriState() {
        // Lowercase form used by toString, so valueOf(toString()) throws; deserializeTriState is
        // the inverse of serializeTriState.
        inLowerCase = name().toLowerCase();
    }

    @Override
    public String toString() {
        return inLowerCase;
    }

	public static String serializeTriState(TriState triState) {
        return triState.toString();
    }


    public static TriState deserializeTriState(String name) {
        // Legacy keys match case-sensitively, so "List" is not found here. A null name passes this
        // lookup and then fails on toUpperCase.
        final TriState fromOld = mappingFromOld.get(name);
        if (fromOld == null)
            return TriState.valueOf(name.toUpperCase());
        else
            return fromOld;
    }

    public TriState falseOrIndeterminate(TriState other) {
        // FALSE wins over everything, so FALSE with INDETERMINATE gives FALSE.
        if (this == FALSE || other == FALSE) return FALSE;
        return indeterminate(other);
    }

    public TriState indeterminate(TriState other) {
        // Any INDETERMINATE wins; otherwise TRUE, even when one side is FALSE.
        if (this == INDETERMINATE || other == INDETERMINATE)
           return INDETERMINATE;
        return TRUE;
    }

    public static boolean isAssignable(TriState first, TriState second) {
        // Not symmetric: INDETERMINATE first accepts anything, but TRUE or FALSE first accepts
        // only the same value.
        return first == INDETERMINATE || (first == TRUE && second == TRUE) || (first == FALSE && second == FALSE);
    }

    public static boolean isAssignable(TriState first, boolean second) {
        // INDETERMINATE accepts either boolean; TRUE and FALSE accept only the matching boolean.
        return first == INDETERMINATE || (first == TRUE && second) || (first == FALSE && !second);
    }

    public static boolean isAssignable(boolean first, TriState second) {
        // An INDETERMINATE second argument is never assignable from a boolean.
        if (first) {
            if (second == TRUE) return true;
        } else {
            if (second == FALSE) return true;
        }
        return false;
    }

    public static TriState valueOf(boolean isAsked) {
        if (isAsked) return TRUE;
        return FALSE;
    }

}
