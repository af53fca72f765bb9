/*
 * Offers the view purposes as a multi-select list and keeps the current selection in an enum set.
 * The widget reads the fixed candidate list from getAllItems and the live selection from
 * getSelectedItems. It writes the selection back either as enum names through setSelectedItems or
 * as enum constants through setSelectedPurposes. Labels and descriptions come from each purpose,
 * and the empty-selection text comes from the portal message bundle.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.View.Purpose;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.multiselect.MultiSelectModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PurposeMultiSelectModel implements MultiSelectModel<View.Purpose> {

    /**
     * Fixed-size list shared by every instance and handed out as is by getAllItems, in the order
     * written here.
     */
    private final static Collection<View.Purpose> ALL_PURPOSES = Arrays.asList(new Purpose[] {
            Purpose.dashboard,
            Purpose.page,
            Purpose.summary,
            Purpose.portal,
            Purpose.report,
            Purpose.homepage,
            Purpose.pagelet,
            Purpose.menu,
            Purpose.portlet,
            Purpose.reportlet,
            Purpose.monitor,
            Purpose.diagnostic,
            Purpose.dialog,
            Purpose.feed,
            Purpose.globalAction,
            null,
            null,
            null,
            null,
            Purpose.dataView
    });

    /**
     * An EnumSet iterates in enum declaration order, not in the order items were added, and
     * silently merges duplicates.
     */
    private final Set<View.Purpose> selected = EnumSet.noneOf(Purpose.class);


    @Override
    @NotNull
    public Collection<View.Purpose> getAllItems(@NotNull Locale locale) {
        return ALL_PURPOSES;
    }

    @Override
    @NotNull
    public Collection<Purpose> getSelectedItems() {
        return this.selected;
    }

    /**
     * The old selection is cleared first. A name that is not an enum constant makes valueOf throw
     * IllegalArgumentException, which leaves only the names before it selected.
     */
    @Override
    public void setSelectedItems(@Nullable Collection<String> names) {
        this.selected.clear();
        if (names != null) {
            for (String name : names) {
                this.selected.add(Purpose.valueOf(name));
            }
        }
    }

    public void setSelectedPurposes(@Nullable Collection<Purpose> purposes) {
        this.selected.clear();
        if (purposes != null) {
            for (Purpose purpose : purposes) {
                this.selected.add(purpose);
            }
        }
    }

    

    @Override
    @NotNull
    public String getName(@NotNull Purpose item) {
        return item.name();
    }

    @Override
    @NotNull
    public String getLocalizedName(@NotNull Purpose item, @NotNull Locale locale) {
        return item.getDisplayName(locale);
    }

    @Override
    public String getDescription(@NotNull Purpose item, @NotNull Locale locale) {
        return item.getDescription(locale);
    }

    @Override
    @NotNull
    public String getEmptyMessage(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "(none)");
    }


}
