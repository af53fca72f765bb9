/*
 * Exposes a configured table's custom actions to the toolbar renderer, addressing each action by
 * one flat index that counts across all groups in order. The groups are read from the table's
 * configuration on every call, so nothing is cached and refresh has no work to do. Labels, icons
 * and disabled flags go through getDataPoint, which evaluates run-time expressions in the caller's
 * context. The click and dwell scripts send that flat index to the path given by setPath, and
 * getReaction and getDwellReaction turn the same index back into the configured reaction.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.toolbar.ToolbarModel;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The toolbar of a configured table: the custom actions the view configures ("toolbarGroups",
 * each a list of "actions" with a label, an icon, a reaction and a dwell reaction), and the
 * table's search form. An action runs through the table's ajax delegate as a custom action
 * (BaseRowTable.handleAction), by its index over all groups.
 */
public class TableToolbarModel implements ToolbarModel {
    /**
     * Supplies the configuration, the selection state and the search position.
     */
    private final BaseRowTable viewComponent;
    /**
     * Component path that the fired action scripts address; it is written JavaScript-escaped.
     */
    private String path;
    /**
     * Returned as the search sub-component; it may stay null.
     */
    private FilterForm filterForm;

    public TableToolbarModel(@NotNull BaseRowTable viewComponent) {
        this.viewComponent = viewComponent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilterForm(@Nullable FilterForm filterForm) {
        this.filterForm = filterForm;
    }

    @NotNull
    private List<List<ConfigDataObject>> getGroups() {
        // Without a configuration or a "toolbarGroups" property this stays empty, so every count
        // is zero and every index lookup yields null.
        List<List<ConfigDataObject>> groups = new ArrayList<List<ConfigDataObject>>();
        ConfigDataObject config = viewComponent.getConfiguration();
        if (config != null && config.getType().hasProperty("toolbarGroups")) {
            for (ConfigDataObject group : config.<ConfigDataObject>getList("toolbarGroups")) {
                groups.add(group.<ConfigDataObject>getList("actions"));
            }
        }
        return groups;
    }

    @Nullable
    private ConfigDataObject getAction(int actionIndex) {
        // Walks the groups, subtracting each group's size until the index falls inside one. With
        // groups of sizes 2 and 3, index 3 passes the first group (3 >= 2, leaving 1) and returns
        // the second group's element 1. An index of 5 or more returns null.
        int index = actionIndex;
        for (List<ConfigDataObject> group : getGroups()) {
            if (index < group.size()) {
                return group.get(index);
            }
            index -= group.size();
        }
        return null;
    }

    @NotNull
    private static DataPoint getDataPoint(@Nullable ConfigDataObject action, String property, ComponentContext componentContext) {
        // A missing action or an unset property gives NULL_VALUE rather than null, so callers can
        // test isNull directly.
        Object value = action == null ? null : action.get(property);
        if (value instanceof RuntimeValue) {
            return ((RuntimeValue) value).getDataPoint(componentContext);
        }
        return value == null ? SimpleDataPoint.NULL_VALUE : new SimpleDataPoint(value);
    }

    @Override
    public int getGroupCount() {
        return getGroups().size();
    }

    @Override
    public int getActionCount(int groupIndex) {
        List<List<ConfigDataObject>> groups = getGroups();
        // A group index past the end reports 0 actions instead of failing.
        return groupIndex < groups.size() ? groups.get(groupIndex).size() : 0;
    }

    @Override
    public boolean isShowText(int actionIndex, @NotNull ComponentContext componentContext) {
        ConfigDataObject action = getAction(actionIndex);
        // Text is shown by default; only an explicit "showText" of false hides it, and an unknown
        // index also shows it.
        return action == null || !action.isSet("showText") || action.getBoolean("showText");
    }

    @Override
    @NotNull
    public DataPoint getIcon(int actionIndex, @NotNull ComponentContext componentContext) {
        return getDataPoint(getAction(actionIndex), "icon", componentContext);
    }

    @Override
    @NotNull
    public DataPoint getLabel(int actionIndex, @NotNull ComponentContext componentContext) {
        return getDataPoint(getAction(actionIndex), "label", componentContext);
    }

    /** An action is disabled by its "disabled" expression, and a submitting one while no row is selected. */
    @Override
    public boolean isDisabled(int actionIndex, @NotNull ComponentContext componentContext) {
        ConfigDataObject action = getAction(actionIndex);
        // An index with no action counts as disabled.
        if (action == null) {
            return true;
        }
        DataPoint disabled = getDataPoint(action, "disabled", componentContext);
        // A null "disabled" value leaves the action enabled; any other value is converted to a
        // boolean.
        if (!disabled.isNull() && ConversionUtils.convertToBoolean(disabled.getValue(componentContext))) {
            return true;
        }
        // This is the same selection rule as shouldDisableSubmitButtons, applied only to actions
        // flagged "submitAction".
        return isSubmitAction(action) && !viewComponent.isAllowEmptySelectionAction()
               && !viewComponent.isSelectionExist(componentContext);
    }

    private static boolean isSubmitAction(@NotNull ConfigDataObject action) {
        return action.isSet("submitAction") && action.getBoolean("submitAction");
    }

    @Override
    @NotNull
    public Set<String> getStyles(int actionIndex, @NotNull ComponentContext componentContext) {
        // Actions carry no extra styles.
        return Collections.emptySet();
    }

    @Override
    public void renderOnClickActionScript(@NotNull Appendable out, int actionIndex, @NotNull ComponentContext componentContext)
            throws IOException {
        renderActionScript(out, actionIndex, "click");
    }

    @Override
    public void renderOnMouseOverActionScript(@NotNull Appendable out, int actionIndex, @NotNull RenderContext renderContext)
            throws IOException {
        // Without a configured dwell reaction nothing is written, so hovering fires no request.
        if (hasDwellAction(actionIndex, renderContext)) {
            renderActionScript(out, actionIndex, "dwell");
        }
    }

    private void renderActionScript(@NotNull Appendable out, int actionIndex, String type) throws IOException {
        ConfigDataObject action = getAction(actionIndex);
        boolean submit = action != null && isSubmitAction(action);
        // For path "t1" and a non-submitting click on action 3, this writes:
        // Portal.fireAction('t1',
        // 'customAction=true&amp;_action=3&amp;_type=click&amp;submitAction=false', event);
        out.append("Portal.fireAction('").append(StringEscapeUtils.escapeJavaScript(path))
           .append("', 'customAction=true&amp;_action=").append(String.valueOf(actionIndex))
           .append("&amp;_type=").append(type).append("&amp;submitAction=").append(String.valueOf(submit))
           .append("', event);");
    }

    @Override
    public boolean hasDwellAction(int actionIndex, @NotNull ComponentContext componentContext) {
        ConfigDataObject action = getAction(actionIndex);
        // A "dwellReaction" property that is present but null counts as no dwell action.
        return action != null && action.get("dwellReaction") != null;
    }

    @Nullable
    public Reaction getReaction(Integer actionIndex) {
        ConfigDataObject action = getAction(actionIndex);
        // The index here is the flat index that the script sent as _action.
        return action == null ? null : (Reaction) action.get("reaction");
    }

    @Nullable
    public Reaction getDwellReaction(Integer actionIndex) {
        ConfigDataObject action = getAction(actionIndex);
        return action == null ? null : (Reaction) action.get("dwellReaction");
    }

    /** The submit buttons are disabled while nothing is selected, unless an empty selection may be submitted. */
    public boolean shouldDisableSubmitButtons(@NotNull RenderContext renderContext) {
        return !viewComponent.isAllowEmptySelectionAction() && !viewComponent.isSelectionExist(renderContext);
    }

    @Override
    @Nullable
    public Component getSearchSubComponent() {
        return filterForm;
    }

    @Override
    public boolean isSubComponentAlwaysInRight() {
        // The search field goes right only for SimpleSearchPosition.right; any other value, null
        // included, does not force it there.
        return viewComponent.getSimpleSearchPosition() == SimpleSearchPosition.right;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        // the actions are read from the configuration on each call
    }

    @Override
    @Nullable
    public Component getCustomizerComponent() {
        // This toolbar offers no customizer.
        return null;
    }
}
