package com.raldaro.wcf.portal.components.table;

/**
 * Match ranking; drop-down matches are ordered by the declaration order (ordinal) of these items.
 */
public enum MatchingResult {
    one,
    two,
    three,
    four,
    five,
    six,
    /**
     * Marks a rejected row; such rows never enter the drop-down match set.
     */
    nomatch,
}
