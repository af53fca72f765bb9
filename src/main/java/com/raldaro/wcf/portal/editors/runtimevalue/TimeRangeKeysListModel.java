/*
 * Supplies a list view with the time range keys from a ContextKeyProvider. Keys starting with "__"
 * come first, with "__default" at the top, and all other keys follow in locale order. Each node is
 * its key string itself, so node, node id and unique id are identical, and predefined keys are
 * styled bold.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.impl.BaseDataSelectionRuntimeValue;
import com.raldaro.wcf.core.util.StringComparator;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.listview.ListModel;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.DefaultKeyProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * ListModel with time range keys
 */
public class TimeRangeKeysListModel implements ListModel<String> {
    private static final String[] STYLES_ARRAY = {"bold"};
    /**
     * One comparator is shared by all instances, and its locale is mutable state; getNodes
     * therefore locks it while sorting.
     */
    private static final TRKeyComparator comparator = new TRKeyComparator();

    private ContextKeyProvider keyProvider;

    public TimeRangeKeysListModel(ContextKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    @Override
    public String getNode(@NotNull String nodeId) {
        return nodeId;
    }

    @Override
    @NotNull
    public Collection<String> getNodes(@NotNull ComponentContext componentContext) {
        List<String> list = new ArrayList<String>();
        // The keys are copied into a fresh list so the sort never touches the provider's
        // collection.
        list.addAll(keyProvider.getTimeRangeKeys(componentContext));

        // The lock spans both setLocale and the sort, so another thread cannot switch the locale
        // mid-sort.
        synchronized (comparator) {
            comparator.setLocale(componentContext.getLocale());
            Collections.sort(list, comparator);
        }

        return list;
    }

    @Override
    @NotNull
    public String getUniqueId(@NotNull String node) {
        return node;
    }

    @Override
    @NotNull
    public String getText(@NotNull String node, ComponentContext componentContext) {
        return BaseDataSelectionRuntimeValue.getTimeRangeName(node, componentContext.getLocale());
    }

    @Override
    public String getTooltip(@NotNull String node, @NotNull ComponentContext componentContext) {
        return null;
    }

    @Override
    @NotNull
    public String getEmptyMessage(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "noTimeRangeKeys");
    }

    @Override
    @NotNull
    public String[] getStyles(@NotNull String node) {
        // Predefined keys get the bold style; all other keys get none.
        if (DefaultKeyProvider.getPredefinedTimeRangeKeys().contains(node)) {
            return STYLES_ARRAY;
        }
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    private static class TRKeyComparator implements Comparator<String> {
        private StringComparator stringComparator;

        public void setLocale(Locale locale) {
            stringComparator = StringComparator.getInstance(locale);
        }

        /**
         * Examples: "__default" sorts before "__week", and "__week" before "month". Two
         * non-default "__" keys compare equal, and Collections.sort is stable, so they keep the
         * provider's order. Keys without the prefix are compared with the locale's string
         * comparator.
         */
        @Override
        public int compare(String o1, String o2) {
            if (o1.startsWith("__")) {
                if (o2.startsWith("__")) {
                    if ("__default".equals(o1)) {
                        return "__default".equals(o2) ? 0 : -1;
                    } else {
                        return "__default".equals(o2) ? 1 : 0;
                    }
                } else {
                    return -1;
                }
            } else if (o2.startsWith("__")) {
                return 1;
            }

            return stringComparator.compare(o1, o2);
        }
    }
}
