/*
 * Static helpers that fill a MetricPlus from a metric data object or a data point, deriving its
 * parent and labels by climbing the containment hierarchy. buildDObjsFromLevels resolves level
 * strings such as "1" or "2,0" into containers or Integer placeholders. buildLabelFromLevels turns
 * those into label strings, replacing placeholders with the property name, and joins two of them
 * through the "metricLabel" message. The remaining methods read units and hole-inference settings
 * for a metric's containment property, where annotations override the defaults declared here.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * MetricUtils contains static utility functions for chart-like resources
 * involving data objects of type @metric.
 */
public class MetricUtils {
    /**
     * Defaults apply when the containment property carries no annotation. The two time values are
     * in milliseconds.
     */
    public static final boolean INFER_HOLES_DEFAULT = true;
    public static final long INFER_HOLES_GAP_DEFAULT = 60000; // one minute
    public static final long OVERLAP_TOLERANCE_DEFAULT = 60000; // one minute

    private MetricUtils() {
    }

    public static void populateMetricPlusForMetric(ComponentContext componentContext,
                                                   MetricPlus mp,
                                                   DataObject metricDataObject, DataRenderer metricNumberRenderer,
                                                   DataPoint metricDataPoint,
                                                   DataObject parent,
                                                   DataPoint metricParentDataPoint,
                                                   String metricLabel,
                                                   String parentLabel,
                                                   String metricLevels,
                                                   String parentLevels,
                                                   SpecificTimeRange timeRange) {
        // With neither a data object nor a data point there is nothing to describe. Containment
        // property and unit are cleared, while labels, parent and renderer keep their earlier
        // values.
        if ((metricDataObject == null) && (metricDataPoint == null)) {
            mp.setContainmentProperty(null);
            mp.setUnit(null);
        } else {
            // The private overload takes the data point before the renderer, which lets both
            // signatures coexist, so the arguments are passed in that order.
            populateMetricPlusForMetric(componentContext,
                    mp, metricDataObject,
                    metricDataPoint, metricNumberRenderer,
                    parent, metricParentDataPoint,
                    metricLabel, parentLabel,
                    metricLevels, parentLevels,
                    timeRange);
        }
    }

    private static void populateMetricPlusForMetric(ComponentContext componentContext,
                                                    MetricPlus mp,
                                                    DataObject metricDataObject,
                                                    DataPoint metricDataPoint,
                                                    DataRenderer metricNumberRenderer,
                                                    DataObject parent,
                                                    DataPoint metricParentDataPoint,
                                                    String metricLabel,
                                                    String parentLabel,
                                                    String metricLevels,
                                                    String parentLevels,
                                                    SpecificTimeRange timeRange) {
        Property prop = null;
        DataObject unit = null;
        DataObject tmpParent = null;

        // The data object wins over the data point as the source of containment property and unit.
        // The data point is queried with index -1.
        if (metricDataObject != null) {
            prop = metricDataObject.getContainmentProperty();
            unit = DataObjectUtils.getUnit(metricDataObject);
        } else if (metricDataPoint != null) {
            prop = metricDataPoint.getResultsProperty(-1);
            unit = metricDataPoint.getResultsUnit(componentContext);
        }

        // A data point's own results parent is used only when no separate parent data point is
        // given.
        if (metricDataObject != null)
            tmpParent = metricDataObject.getContainer();
        else if ((metricParentDataPoint == null) && (metricDataPoint != null))
            tmpParent = metricDataPoint.getResultsParent(-1);

        mp.setContainmentProperty(prop);
        mp.setUnit(unit);
        mp.setNumberRenderer(metricNumberRenderer);

        // With no parent from any source, the series is labelled by the property name alone unless
        // the caller supplied a label, and no parent label is set.
        if ((tmpParent == null) && (parent == null) &&
                (metricParentDataPoint == null)) {
            if ((metricLabel == null) && (prop != null))
                metricLabel = prop.getName(componentContext.getLocale());
            mp.setLabel(metricLabel);
            mp.setMetricLabel(metricLabel);
        } else {
            // A missing parentLevels means the immediate container.
            if (parentLevels == null)
                parentLevels = "1";

            // Only the first level entry picks the parent. The two calls agree for the default
            // "1": the data object sits at level 0, so one step up is its container, while
            // tmpParent is declared at level 1, so zero steps keep tmpParent itself.
            if (parent == null) {
                Object[] levelDObjs = null;
                if (metricDataObject != null)
                    levelDObjs = buildDObjsFromLevels(metricDataObject, parentLevels, 0);
                else if (tmpParent != null)
                    levelDObjs = buildDObjsFromLevels(tmpParent, parentLevels, 1);
                // If the first entry lies below the starting level it comes back as an Integer, or
                // as null if the hierarchy ends first; in both cases parent stays null.
                if ((levelDObjs != null) && (levelDObjs.length > 0) &&
                        (levelDObjs[0] instanceof DataObject))
                    parent = (DataObject) levelDObjs[0];
            }
            mp.setParent(parent);

            // Labels are derived only when a containment property is known; otherwise the caller's
            // labels, possibly null, are stored as given.
            if (prop != null) {
                String[] bottomLabels = new String[1];
                bottomLabels[0] = prop.getName(componentContext.getLocale());
                if (metricLabel == null) {
                    // metricLevels defaults to "0", which is below tmpParent's level 1, so it
                    // resolves to placeholder 0, which is bottomLabels[0], the property name. With
                    // "1,0" the result joins tmpParent's label and the property name.
                    metricLabel = buildLabelFromLevels(componentContext, tmpParent,
                            (metricLevels == null ? "0" : metricLevels), 1,
                            bottomLabels, timeRange);
                    // buildLabelFromLevels returns null only when tmpParent is null.
                    if (metricLabel == null)
                        metricLabel = bottomLabels[0];
                }
                if (parentLabel == null) {
                    // The parent label comes from these sources in order: the parent object's own
                    // label, then the parent data point's property name, then tmpParent's levels.
                    if (parent != null) {
                        parentLabel = parent.getLabel(componentContext.getLocale(), timeRange);
                    } else if (metricParentDataPoint != null) {
                        Property parentProp =
                                metricParentDataPoint.getResultsProperty(-1);
                        if (parentProp != null)
                            parentLabel = parentProp.getName(componentContext.getLocale());
                    } else {
                        parentLabel = buildLabelFromLevels(componentContext, tmpParent,
                                parentLevels, 1,
                                bottomLabels, timeRange);
                    }
                }
            }
            mp.setLabel(metricLabel);
            mp.setMetricLabel(metricLabel);
            mp.setParentLabel(parentLabel);
        }
    }

    @Nullable
    public static DataObject getParentFromMetricWithOption(@NotNull DataObject metric,
                                                           @Nullable ConfigDataObject option) {
        String parentLevels = null;
        // The option's parentLabelLevels setting chooses which ancestor counts as the parent; with
        // no option or no setting, it falls back to "1", the direct container.
        if (option != null)
            parentLevels = ConversionUtils.convertToString(option.get("parentLabelLevels"));

        if (parentLevels == null)
            parentLevels = "1";

        Object[] levelDObjs = buildDObjsFromLevels(metric, parentLevels, 0);
        DataObject parent = null;
        // metric is non-null, so the array exists. An Integer first entry, meaning a level below
        // 0, or a hierarchy that ends early yields null.
        if ((levelDObjs.length > 0) && (levelDObjs[0] instanceof DataObject))
            parent = (DataObject) levelDObjs[0];

        return parent;
    }

    private static String buildLabelFromLevels(ComponentContext componentContext,
                                               DataObject dobj, String levels,
                                               int dobjLevel,
                                               String[] nonDObjLabels,
                                               SpecificTimeRange timeRange) {
        if (dobj == null)
            return null;

        Locale locale = componentContext.getLocale();
        Object[] levelObjs = buildDObjsFromLevels(dobj, levels, dobjLevel);

        if (levelObjs != null) {
            String[] levelStrings = new String[levelObjs.length];
            int levelIndex = 0;
            for (Object levelObj : levelObjs) {
                // Each level becomes a string: a data object's label for the locale and time
                // range, a placeholder index into nonDObjLabels, or the empty string for a null
                // container or an index past the array.
                if (levelObj instanceof DataObject) {
                    levelStrings[levelIndex] = ((DataObject) levelObj).getLabel(locale, timeRange);
                } else if ((levelObj instanceof Integer) && (nonDObjLabels != null) &&
                        ((Integer) levelObj < nonDObjLabels.length)) {
                    levelStrings[levelIndex] = nonDObjLabels[(Integer) levelObj];
                } else
                    levelStrings[levelIndex] = "";
                levelIndex++;
            }

            // One level returns its string directly. Two or more are combined by the "metricLabel"
            // message of the chart bundle, using only the first two. A levels string with no
            // entries, such as ",", splits to an empty array and yields the empty string.
            if (levelStrings.length == 1)
                return levelStrings[0];
            else if (levelStrings.length >= 2) {
                I18n i18n = ConfigTypeRegistry.getI18N("component.wcf.metrics.chart");
                return i18n.getHtmlString(locale, "metricLabel",
                        new Object[] { levelStrings[0], levelStrings[1] });
            }
        }

        return "";
    }

    /**
     * Build the DataObjects at the specified levels above a DataObject, where dobjLevel
     * is the level of dobj in the containment hierarchy.
     *
     * @param dobj      - data object from which containment should be traversed.
     * @param levels    - comma separated list of levels. A level of dobjLevel is dobj itself,
     *                  each level above that is one more containing DataObject above dobj.
     *                  A level below dobjLevel is returned as its Integer value.
     *                  If null, only dobj is returned.
     * @param dobjLevel - level (in containment hierarchy) of dobj.
     * @return one object per entry in 'levels': the containing DataObject (or null if the
     *         containment ends before that level), or the level as an Integer.
     */
    private static Object[] buildDObjsFromLevels(DataObject dobj,
                                                 String levels,
                                                 int dobjLevel) {
        if (dobj == null)
            return null;

        if (levels == null)
            return new DataObject[] { dobj };

        // Entries must be plain integers: Integer.valueOf throws NumberFormatException on text or
        // on surrounding spaces such as " 2".
        String[] splitLevels = levels.split(",");
        Object[] levelObjs = new Object[splitLevels.length];
        int levelIndex = 0;

        for (String level : splitLevels) {
            // Example with dobjLevel 0 and levels "2,0": "2" climbs two containers and "0" gives
            // dobj itself. With dobjLevel 1, "0" gives -1 and becomes Integer 0.
            int intLevel = Integer.valueOf(level) - dobjLevel;
            if (intLevel >= 0) {
                DataObject tmpDobj = dobj;
                for (int i = 0; i < intLevel; i++) {
                    tmpDobj = tmpDobj.getContainer();
                    // Stops climbing at the top of the hierarchy and records null for this level.
                    if (tmpDobj == null)
                        break;
                }
                levelObjs[levelIndex] = tmpDobj;
            } else
                levelObjs[levelIndex] = new Integer(level);
            levelIndex++;
        }

        return levelObjs;
    }

    @Nullable
    public static DataObject getMetricValueUnit(@Nullable Property containment,
                                                @NotNull String metricValueProperty) {
        DataObject propertyUnit = null;

        // Expects the containment's value type to declare a "history" property whose value type
        // lists the metric-value properties. The named property's unit is used first, and the
        // containment property's own unit is the fallback.
        if (containment != null) {
            Type mvType = (containment.getValueType().
                    getProperty("history")).getValueType();
            Property mvProp = mvType.findProperty(metricValueProperty);
            if (mvProp != null)
                propertyUnit = mvProp.getUnit();

            if (propertyUnit == null)
                propertyUnit = containment.getUnit();
        }

        // handle cases where we know count is appropriate
        if ((propertyUnit == null) && ("count".equals(metricValueProperty))) {
            // Only "count" gets a further fallback: the "count" instance of the registered Count
            // unit type. The assert runs only when assertions are enabled.
            Type countType = TypeRegistry.UNITS.getType("Count");
            assert (countType != null) : "Count type not found";
            propertyUnit = countType.getInstance("count");
        }

        return propertyUnit;
    }

    public static boolean isInferHole(@NotNull DataObject metricObject) {
        // An "inferHoles" annotation on the containment property, converted to boolean, overrides
        // the default of true. Without a containment property the default applies.
        Property containment = metricObject.getContainmentProperty();
        boolean inferHoles = INFER_HOLES_DEFAULT;

        if (containment != null) {
            Object inferHoleAnnoValue =
                    containment.getAnnotation("inferHoles");
            if (inferHoleAnnoValue != null)
                inferHoles = ConversionUtils.convertToBoolean(inferHoleAnnoValue);
        }

        return inferHoles;
    }

    public static long getInferHoleGap(@NotNull DataObject metricObject) {
        // Same pattern as isInferHole, using the "inferHoleIfGapGreaterThan" annotation converted
        // to long, with a default of 60000.
        Property containment = metricObject.getContainmentProperty();
        long inferHolesGap = INFER_HOLES_GAP_DEFAULT;

        if (containment != null) {
            Object inferHoleGapAnnoValue = containment
                    .getAnnotation("inferHoleIfGapGreaterThan");
            if (inferHoleGapAnnoValue != null)
                inferHolesGap = ConversionUtils.convertToLong(inferHoleGapAnnoValue);
        }

        return inferHolesGap;
    }

    public static long getOverlapTolerance() {
        // Returns the fixed default; no annotation is consulted.
        return OVERLAP_TOLERANCE_DEFAULT;
    }
}
