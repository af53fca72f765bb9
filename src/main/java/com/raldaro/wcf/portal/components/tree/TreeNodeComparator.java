/*
 * Orders tree nodes by their text, using the Collator rules of one locale. getInstance caches one
 * comparator per locale in a concurrent map, so equal locales share an instance.
 */
package com.raldaro.wcf.portal.components.tree;

import java.text.Collator;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TreeNodeComparator implements Comparator<TreeNode> {
    private static final Map<Locale, TreeNodeComparator> instances = new ConcurrentHashMap<>();
    private final Collator collator;
    private final Locale locale;

    @NotNull
    public static TreeNodeComparator getInstance(@NotNull Locale locale) {
        return instances.computeIfAbsent(locale, TreeNodeComparator::new);
    }

    private TreeNodeComparator(@NotNull Locale locale) {
        this.locale = locale;
        collator = Collator.getInstance(locale);
    }

    @Override
    public int compare(TreeNode v1, TreeNode v2) {
        // Both texts come from the locale fixed at construction, so nodes sort by that locale's
        // collation and not by raw character codes.
        return collator.compare(v1.getText(locale), v2.getText(locale));
    }
}
