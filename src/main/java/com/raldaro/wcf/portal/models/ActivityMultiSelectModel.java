/*
 * Keeps a set of chosen activities and offers every constant of Activity as a choice. It
 * identifies each activity by its constant name and shows the activity's localized name and
 * description.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.multiselect.MultiSelectModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The activities a view relates to, for choosing them in the view's properties.
 */
public class ActivityMultiSelectModel implements MultiSelectModel<Activity> {

    /**
     * An EnumSet holds each activity at most once and iterates in the order the activities are
     * declared, whatever order they were added in.
     */
    private final Set<Activity> selected = EnumSet.noneOf(Activity.class);

    /**
     * @param activities The activities selected at first, or <code>null</code> for none.
     */
    public ActivityMultiSelectModel(@Nullable List<Activity> activities) {
        if (activities != null) {
            selected.addAll(activities);
        }
    }

    @NotNull
    public Collection<Activity> getAllItems(@NotNull Locale locale) {
        // Every constant is offered, whatever the locale.
        return Arrays.asList(Activity.values());
    }

    @NotNull
    public Collection<Activity> getSelectedItems() {
        // Returns the live set, so changes made through it change the selection.
        return selected;
    }

    public void setSelectedItems(@Nullable Collection<String> names) {
        // Replaces the whole selection rather than adding to it, and null leaves it empty.
        selected.clear();
        if (names != null) {
            for (String name : names) {
                // Each name must match a constant exactly. Otherwise valueOf throws
                // IllegalArgumentException, and the set is left holding only the names added
                // before the bad one.
                selected.add(Activity.valueOf(name));
            }
        }
    }

    @NotNull
    public String getName(@NotNull Activity item) {
        return item.name();
    }

    @NotNull
    public String getLocalizedName(@NotNull Activity item, @NotNull Locale locale) {
        return item.getDisplayName(locale);
    }

    public String getDescription(@NotNull Activity item, @NotNull Locale locale) {
        return item.getDescription(locale);
    }

    @NotNull
    public String getEmptyMessage(@NotNull Locale locale) {
        // Reads the text under the key "(none)" in the portal's messages.
        return Constants.I18N.getString(locale, "(none)");
    }
}
