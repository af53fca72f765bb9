package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.util.I18n;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The configuration checks shared by the row table and the tree table: column and group ids,
 * the ids their sort and order settings name, selection and drop-down mode. Messages are
 * localized and added to the caller's list.
 */
public abstract class AbstractTableCustomLogic extends AbstractComponentCustomLogic {
    protected static final I18n TABLE_I18N = TableViewComponentUtils.I18N;

    /** Whether the view selects one row at a time. */
    protected abstract boolean isSingleSelection(@NotNull View view, @NotNull ConfigDataObject root);

    protected static boolean isActionDefined(@NotNull Flow flow, @NotNull String actionName) {
        return flow.getAction(actionName) != null;
    }

    /** Single selection and multiple selection cannot both be configured. */
    protected void validateSingleSelectionProperty(ConfigDataObject root, @NotNull List<String> errors,
                                                   @NotNull ComponentContext componentContext) {
        if (root.isSet("selectionConfiguration") && root.isSet("multipleSelection")) {
            errors.add(TABLE_I18N.getString(componentContext.getLocale(), "onlySingleOrMultiSelectionDefined"));
        }
    }

    /** Every column and group needs an id, and no two share one. */
    protected static void validateGroupAndColumnIds(ConfigDataObject root, List<String> errors, Locale locale) {
        Set<String> ids = new HashSet<String>();
        for (String list : new String[] {"columns", "groups"}) {
            for (ConfigDataObject item : root.<ConfigDataObject>getList(list)) {
                String id = item.getString("id");
                if (id == null || id.trim().length() == 0) {
                    errors.add(TABLE_I18N.getString(locale, "missingColumnId"));
                } else if (!ids.add(id.trim())) {
                    errors.add(TABLE_I18N.getString(locale, "duplicateColumnId", new Object[] {id}));
                }
            }
        }
    }

    /** The ids of the configured columns. */
    @NotNull
    protected static Set<String> getColumnIds(ConfigDataObject root) {
        Set<String> ids = new LinkedHashSet<String>();
        for (ConfigDataObject column : root.<ConfigDataObject>getList("columns")) {
            String id = column.getString("id");
            if (id != null) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** The columns a column sorts by ("sortColumnIds") must exist. */
    protected static void validateSortColumnIds(ConfigDataObject root, List<String> errors,
                                                @NotNull ComponentContext componentContext, Set<String> columnIds) {
        for (ConfigDataObject column : root.<ConfigDataObject>getList("columns")) {
            if (!column.getType().hasProperty("sortColumnIds")) {
                continue;
            }
            for (String sortId : column.<String>getList("sortColumnIds")) {
                if (!columnIds.contains(sortId)) {
                    errors.add(TABLE_I18N.getString(componentContext.getLocale(), "invalidSortColumnId",
                                                    new Object[] {sortId, column.getString("id")}));
                }
            }
        }
    }

    /** The ids a column order names (of the table and of each group) must be columns or groups. */
    protected static void validateColumnOrders(ConfigDataObject root, List<String> errors,
                                               @NotNull ComponentContext componentContext) {
        Set<String> ids = getColumnIds(root);
        for (ConfigDataObject group : root.<ConfigDataObject>getList("groups")) {
            String id = group.getString("id");
            if (id != null) {
                ids.add(id.trim());
            }
        }
        validateColumnOrder(root, ids, errors, componentContext);
        for (ConfigDataObject group : root.<ConfigDataObject>getList("groups")) {
            validateColumnOrder(group, ids, errors, componentContext);
        }
    }

    private static void validateColumnOrder(ConfigDataObject config, Set<String> ids, List<String> errors,
                                            ComponentContext componentContext) {
        for (String id : config.<String>getList("columnOrder")) {
            if (!ids.contains(id.trim())) {
                errors.add(TABLE_I18N.getString(componentContext.getLocale(), "invalidColumnOrderId", new Object[] {id}));
            }
        }
    }

    /** Drop-down mode shows one chosen row, so it needs single selection. */
    protected void validateDropDownModeConfiguration(View view, ConfigDataObject root,
                                                     @NotNull ComponentContext componentContext, List<String> errors) {
        ConfigDataObject ddmConfig = root.getDataObject("dropDownModeConfiguration");
        if (ddmConfig != null && !"off".equals(ddmConfig.getEnumValue("dropDownModeEnabled"))
                && !isSingleSelection(view, root)) {
            errors.add(TABLE_I18N.getString(componentContext.getLocale(), "dropDownModeNeedsSingleSelection"));
        }
    }
}
