/*
 * Set of context keys that ignores letter case and iterates in insertion order. It wraps a
 * case-insensitive set in an order-keeping decorator and forwards every set call to it. The short
 * and long summaries both build on toString.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.util.ForwardingSet;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveSet;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.collections.set.ListOrderedSet;
import org.jetbrains.annotations.NotNull;

/**
 * A case-insensitive set of context keys that keeps the order in which the keys were added.
 */
public class ContextSet extends ForwardingSet<String> implements HasLocalizedSummary {
    public ContextSet() {
        super(ListOrderedSet.decorate(new CaseInsensitiveSet()));
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        return this.toString();
    }

    @Override
    @NotNull
    public String getLongSummary(@NotNull Locale locale) {
        StringBuilder builder = new StringBuilder(64);
        builder.append(Constants.I18N.getString(locale, "contextSet")).append(" (").append(this.toString()).append(')');
        return builder.toString();
    }

    @Override
    public String toString() {
        Iterator<String> iter = iterator();
        if (!iter.hasNext()) {
            return "empty";
        }
        StringBuilder builder = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            builder.append(", ").append(iter.next());
        }

        return builder.toString();
    }
}
