package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers the portal's wizards and portlet editors share: the views offered for a type, the ids
 * and new entries of table and key-value configurations, renderers, and metric labels.
 */
public final class PortletUtils {
    /** The row table, the component a table portlet is built of. */
    public static final ComponentInfo ROW_TABLE_COMPONENT_INFO = ComponentManager.getViewComponentInfo("wcf.table.row-table");

    private PortletUtils() {
    }

    /** The views of the type that the user may see and the filter accepts; of its listness too when asked. */
    @NotNull
    public static Collection<ViewInfo> getTypeViewInfos(@NotNull TypeInfo info, @NotNull Filter<View> filter, boolean checkListness,
                                                        @NotNull String user, @NotNull String userModuleName, @NotNull Locale locale) {
        if (checkListness) {
            return ModuleUtils.getViewsForTypeAndList(info.getType(), info.isList(), user, userModuleName, locale, filter);
        }
        return ModuleUtils.getViewsForType(info.getType(), user, userModuleName, locale, filter);
    }

    /** A view may be offered when the user may see it and the filter accepts it. */
    public static boolean isValidView(@NotNull ComponentContext componentContext, @NotNull View view, @Nullable Filter<View> filter) {
        return view.isAllowed(componentContext.getUser(), componentContext.getUserModuleName())
            && (filter == null || filter.accept(view));
    }

    /** Gives each column and group of a table configuration that has no id one that no other uses. */
    public static void assignMissingIds(@NotNull ConfigDataObject root) {
        Set<String> ids = new HashSet<String>();
        List<ConfigDataObject> missing = new ArrayList<ConfigDataObject>();
        for (String list : new String[]{"columns", "groups"}) {
            if (!root.getType().hasProperty(list)) {
                continue;
            }
            for (ConfigDataObject item : root.<ConfigDataObject>getList(list)) {
                String id = item.getString("id");
                if (id == null || id.trim().length() == 0) {
                    missing.add(item);
                } else {
                    ids.add(id.trim());
                }
            }
        }
        int next = 1;
        for (ConfigDataObject item : missing) {
            while (ids.contains("c" + next)) {
                next++;
            }
            String id = "c" + next;
            ids.add(id);
            item.set("id", id);
        }
    }

    /** A new row table column that shows the property at the path of each row. */
    @NotNull
    public static ConfigDataObject createNewColumn(@NotNull ComponentContext componentContext, @NotNull String path,
                                                   @NotNull ContextKeyMetaDataProvider provider) {
        ConfigDataObject column = newListItem(ConfigDataUtils.getComponentRootType("wcf.table.row-table"), "columns");
        column.set("value", newValue(componentContext, "currentRow", path, provider));
        // The columns editor shows each column's alignment, which is unset at first.
        column.getOrCreate("cellAlignment");
        return column;
    }

    /** A new key-value item that shows the property at the path of the input object. */
    @NotNull
    public static ConfigDataObject createNewItem(@NotNull ComponentContext componentContext, @NotNull String path,
                                                 @NotNull ContextKeyMetaDataProvider provider) {
        ConfigProperty groups = ConfigDataUtils.getComponentRootType("wcf.key-value").getProperty("groups");
        ConfigDataObject item = newListItem(groups.getValueType(), "items");
        item.set("value", newValue(componentContext, "inputObject", path, provider));
        return item;
    }

    /** The renderers of all modules that render strings. */
    @NotNull
    public static List<RendererEntity> getMatchingRenderersForString() {
        List<RendererEntity> renderers = new ArrayList<RendererEntity>();
        for (Module module : ModuleManager.getModules()) {
            for (RendererEntity renderer : module.getRenderers()) {
                Type valueType = renderer.getValueType();
                if (valueType != null && !renderer.isValueList() && String.class.equals(valueType.getInstanceClass())) {
                    renderers.add(renderer);
                }
            }
        }
        return renderers;
    }

    /**
     * The id of the renderer that values of the metadata get when none is set: none, as RendererManager then picks theirs
     * by their property and type (the factory's default renderers are registered under no id).
     */
    @Nullable
    public static String getDefaultRendererIdForRV(@NotNull ValueMetaData metaData, @NotNull Locale locale) {
        return null;
    }

    /** The options of a newly selected metric of a metrics wrapper: shown, with the default label levels. */
    @NotNull
    public static ConfigDataObject getDefaultMetricOption(@NotNull ConfigDataObject config, @NotNull ContextRuntimeValue rv) {
        ConfigDataObject option = newListItem(config.getType(), "metricOptions");
        option.set("visible", Boolean.TRUE);
        return option;
    }

    /**
     * Fills the label choices of a metric: the metric's own label and those of the objects that
     * contain it (level 0 is the metric, 1 its container, and so on), and the same levels, from 1,
     * for its parent label. Each choice is {level, label}.
     *
     * @return false when the metric's object is not known, so no levels can be offered.
     */
    public static boolean fillLabelOptions(@NotNull RenderContext renderContext, @NotNull DataPoint metricDP,
                                           @NotNull List<String[]> metricLabels, @NotNull List<String[]> parentLabels,
                                           @Nullable RuntimeValue inputRv, @Nullable ValueMetaData metaData) {
        Locale locale = renderContext.getLocale();
        DataObject metric = metricDP.getResultsMetricObject(0);
        if (metric == null) {
            metricLabels.add(new String[]{"0", metricDP.getResultsLabel(renderContext)});
            return false;
        }
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(renderContext);
        int level = 0;
        for (DataObject dobj = metric; dobj != null; dobj = dobj.getContainer()) {
            String[] option = {String.valueOf(level), dobj.getLabel(locale, timeRange)};
            metricLabels.add(option);
            if (level > 0) {
                parentLabels.add(option);
            }
            level++;
        }
        return true;
    }

    @NotNull
    private static ConfigDataObject newListItem(@NotNull ConfigType containerType, @NotNull String listProperty) {
        return new ConfigDataObjectImpl(containerType.getProperty(listProperty).getValueType());
    }

    @NotNull
    private static ContextRuntimeValue newValue(@NotNull ComponentContext componentContext, @NotNull String inputKey,
                                                @NotNull String path, @NotNull ContextKeyMetaDataProvider provider) {
        ContextRuntimeValue rv = new ContextRuntimeValueImpl(inputKey, path);
        rv.setRendererId(getDefaultRendererIdForRV(rv.getMetaData(componentContext, provider, false), componentContext.getLocale()));
        return rv;
    }
}
