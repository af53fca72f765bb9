package com.raldaro.wcf.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pre-defined Tags that can be applied to any Definition for easier searching.
 *
 */
public enum PredefinedTag {
    drilldown, summary, menu, dialog, edit;

    private static final List<String> TAG_LIST;
    static {
        PredefinedTag[] values = PredefinedTag.values();
        List<String> names = new ArrayList<String>(values.length);
        for (PredefinedTag value : values) {
            names.add(value.name());
        }
        // Built once in declaration order, so a new constant joins the list automatically. Callers
        // cannot modify it.
        TAG_LIST = Collections.unmodifiableList(names);
    }

    /**
     * A list of valid tag enum names
     *
     * @return a list of tag names
     */
    public static List<String> asList() {
        return TAG_LIST;
    }
}
