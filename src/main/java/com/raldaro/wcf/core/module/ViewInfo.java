/*
 * Wraps a candidate view with a single integer weight used to rank it. The weight combines the
 * view priority, a type level and a source value. ViewInfoComparator sorts on that weight, and
 * addDefaultViewToInfos forces one chosen view to the front of a list.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.ViewPriority;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A utility class that helps in choosing one of possibly many views using an arbitrary selection scheme.
 *
 */
public class ViewInfo {
    private final View view;
    private final int typeLevel;
    private final int weight;

    public ViewInfo(@NotNull View view, @NotNull ViewPriority priority, int typeLevel, int source) {
        this.view = view;
        this.typeLevel = typeLevel;
        // The three parts stay apart only while source is 0 to 9 and typeLevel*10+source stays
        // below 1000. For example, priority ordinal 1, type level 2 and source 3 give 1023.
        this.weight = priority.ordinal() * 1000 + typeLevel * 10 + source;
    }

    public View getView() {
        return view;
    }

    public int getTypeLevel() {
        return typeLevel;
    }

    public String getViewId() {
        return view.getFullyQualifiedId();
    }

    public String getDisplayName(Locale locale) {
        return view.getDisplayName(locale);
    }

    public int getWeight() {
        return weight;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewInfo viewInfo = (ViewInfo) o;

        // Views are matched by fully qualified id, not by object identity; hashCode uses the same
        // three values to stay consistent.
        return typeLevel == viewInfo.typeLevel &&
               weight == viewInfo.weight &&
               view.getFullyQualifiedId().equals(viewInfo.view.getFullyQualifiedId());

    }

    public int hashCode() {
        int result;
        result = view.getFullyQualifiedId().hashCode();
        result = 31 * result + typeLevel;
        result = 31 * result + weight;
        return result;
    }

    /**
     * If the id is already in the list, that entry is moved to index 0. Otherwise the view is
     * looked up and inserted first with priority p1 and zero level and source. An unknown id
     * leaves the list unchanged.
     */
    public static void addDefaultViewToInfos(List<ViewInfo> infos, String viewId) {
        boolean found = false;
        ViewInfo viewInfo = null;
        for (Iterator<ViewInfo> it = infos.iterator(); it.hasNext(); ) {
            viewInfo =  it.next();
            if (viewId.equals(viewInfo.getViewId())) {
                it.remove();
                found = true;
                break;
            }
        }
        if (found) {
            infos.add(0, viewInfo);
        } else {
            // Not in the list: look up the view and put it first.
            try {
                View view = ModuleManager.getView(viewId);
                infos.add(0, new ViewInfo(view, ViewPriority.p1, 0, 0));
            } catch (DefinitionNotFoundException e) {
                // Ignore.
            }
        }
    }
}
