/*
 * Pairs a data object type with its tree configuration object and turns configuration entries into
 * what tree nodes ask for: explicit children, node style, the no-children placeholder value, a
 * children progress tracker, a size limit and label-only settings. Each getter reads the
 * configuration at call time and caches nothing.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataType {

    private static final Log LOG = LogFactory.getLog(DataType.class);
    /**
     * Component info of the tree-table view, used for localized fallback texts such as noChildren
     * and errorChildren.
     */
    public static final ComponentInfo TREE_TABLE_INFO = ComponentManager.getViewComponentInfo("wcf.table.tree-table");

    private ConfigDataObject configuration;
    private Type type;


    public DataType(@NotNull final Type type, @NotNull ConfigDataObject configuration) {
        this.type = type;
        this.configuration = configuration;
    }


    @Nullable
    public RuntimeValue getExpliciteChildren() {
        return (RuntimeValue) configuration.get("explicitChildren");
    }


    /**
     * A configured childrenAvailabilityTracker overrides nodeStyle and forces alwaysParent, so a
     * node with a tracker always shows an expander and gets a placeholder if loading yields no
     * children.
     */
    @NotNull
    public ParentNodeStyle getNodeStyle() {
        if (configuration.isSet("childrenAvailabilityTracker")) {
            //if the progress tracker is set, then the node is a parent node by default
            return ParentNodeStyle.alwaysParent;
        }
        return (ParentNodeStyle) configuration.getEnum("nodeStyle");
    }

    /**
     * Uses the configured noChildrenValue runtime value when present, otherwise the tree-table
     * component's localized noChildren text.
     */
    @NotNull
    public DataPoint getNodeChildrenValue(@NotNull ComponentContext componentContext) {
        final RuntimeValue rtValue = (RuntimeValue) configuration.get("noChildrenValue");
        if (rtValue != null) {
            return rtValue.getDataPoint(componentContext);
        } else {
            String text = TREE_TABLE_INFO.getI18n().getString(componentContext.getLocale(), "noChildren");
            return new SimpleDataPoint(text);
        }
    }

    /**
     * Evaluates the childrenAvailabilityTracker runtime value. It returns null when that value is
     * not configured, evaluates to null, evaluates to something that is not a ProgressTracker
     * (logged) or fails to evaluate (logged).
     */
    @Nullable
    public ProgressTracker getProgressTracker(@NotNull ComponentContext componentContext) {
        RuntimeValue rv = (RuntimeValue) configuration.get("childrenAvailabilityTracker");
        if (rv != null) {
            try {
                final Object value = rv.getValue(componentContext);
                if (!(value instanceof ProgressTracker)) {
                    if (value != null) {
                        LOG.warn("The progress tracker doesn't implement any of the expected interfaces, the class is: " + value.getClass().getName());
                    }
                    return null;
                }
                return (ProgressTracker) value;
            } catch (RuntimeValueException e) {
                LOG.warn("failed to evaluate rv,", e);
                return null;
            }
        }
        return null;
    }

    /**
     * True only for a positive nodeSizeLimit, e.g. 0 gives false and 50 gives true.
     */
    public boolean isEnabledNodeSearching() {
        int pdSetSize = configuration.getInt("nodeSizeLimit");
        return pdSetSize > 0;
    }

    @Nullable
    public Integer getProgressiveDisclosureSetSize() {
        return (Integer) configuration.get("nodeSizeLimit");
    }

    /**
     * Uses the label of labelOnlyConfiguration when one is configured, otherwise the type's
     * display name in the given locale, wrapped as a string runtime value.
     */
    @NotNull
    public RuntimeValue getLabelOnly(@NotNull Locale locale) {
        ConfigDataObject cdo = configuration.getDataObject("labelOnlyConfiguration");
        if (cdo != null) {
            RuntimeValue label = (RuntimeValue)cdo.get("label");
            if (label != null) {
                return label;
            }
        }
        String value = TypeUtils.getTypeDisplayName(type, locale);
        return new StringRuntimeValueImpl(value);
    }

    /**
     * Returns the configured isSelectable value unchanged, or Boolean false when
     * labelOnlyConfiguration or that value is missing.
     */
    @NotNull
    public Object getLabelOnlySelectable() {
        ConfigDataObject cdo = configuration.getDataObject("labelOnlyConfiguration");
        if (cdo != null) {
            Object o =cdo.get("isSelectable");
            if (o != null) {
                return o;
            }
        }
        return false;
    }
}
