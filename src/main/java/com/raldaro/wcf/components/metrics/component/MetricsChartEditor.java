/*
 * Renders the chart settings form from the stored config and writes each submitted field back into
 * it. render reads values from the config directly and through ConfiguredMetricProperties, then
 * writes three tables. The first holds line thickness (plot mode only) and the metric value
 * select. The second holds the iterate, layout, threshold, start/end and bounds checkboxes and the
 * selection radios. The third holds the overall and display-style checkboxes and the standard
 * deviation multiplier. processField sends each field name back to one property and then passes
 * every field to the superclass. The enum-list helpers ensure "no" never sits beside a real
 * choice.
 */
package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.components.portal.data.AbstractMetricsPortletEditor;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringOptionsModel;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.editors.util.EditorUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for charts.
 */
public class MetricsChartEditor extends AbstractMetricsPortletEditor {
    /**
     * Choices for the multiplier select; render picks the entry equal to the stored multiplier cut
     * to an int, so a stored 2.0 selects "2".
     */
    private static final StringOptionsModel STD_DEV_MODEL = new StringOptionsModel(null, new String[]{"1", "2", "3"});
    /**
     * Looked up once when the class loads; the enum objects it returns supply both the selected
     * metric value and the set of values left out of the select.
     */
    private static final EnumConfigType METRIC_VALUE_TYPE = (EnumConfigType) ConfigTypeRegistry.getType("common.wcf.chart", "EnumMetricValue");

    /**
     * Constructs an editor for a chart
     * @param config valid metric chart config
     * @param mode metric chart mode
     * @param userModuleName The user module name
     */
    public MetricsChartEditor(@NotNull ConfigDataObject config,
                              @NotNull String mode,
                              @NotNull String userModuleName) {
        super(config, mode, userModuleName);
    }

    /**
     * Renders the editor.
     * @param renderContext The render context
     * @throws IOException If an error occurs writing to output
     */
    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // The superclass writes its output first, so these tables follow it.
        super.render(renderContext);
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // Most labels come from the config type's own namespace, while the line-thickness options
        // use the namespace of that property's value type.
        I18n i18n = ConfigTypeRegistry.getI18N(config.getType().getNamespace());

        out.append("<table class=\"fieldBlock border\">");
        // The thickness row appears only in "plot" mode. processField accepts lineThickness in any
        // mode, and LineThickness.valueOf throws on a null or unknown name.
        if ("plot".equals(mode)) {
            LineThickness lineThickness = (LineThickness) config.get("lineThickness");
            I18n lineThicknessI18n = ConfigTypeRegistry.getI18N(config.getType().getProperty("lineThickness").getValueType().getNamespace());
            out.append("<tr><td>");
            RenderUtils.renderLabel(out, i18n, locale, "lineThickness", "lineThickness");
            out.append("</td><td>");
            RenderUtils.renderSelect(out, lineThicknessI18n, locale, "lineThickness", "", lineThickness, LineThickness.values(), false, (String[][]) null);
            out.append("</td></tr>");
        }

        ConfiguredMetricProperties mp = new ConfiguredMetricProperties(config);

        // Turns several stored flags into one select value, testing in the order average, min,
        // max, min-max; the first match wins. For example, showAvg and showMin both holding
        // "per-interval" display "average". updateMetricValue does the reverse mapping.
        ConfigDataObject metricValue;
        if (mp.showAvg.contains("per-interval")) {
            metricValue = METRIC_VALUE_TYPE.getEnumDataObject("average");
        } else if (mp.showMin.contains("per-interval")) {
            metricValue = METRIC_VALUE_TYPE.getEnumDataObject("min");
        } else if (mp.showMax.contains("per-interval")) {
            metricValue = METRIC_VALUE_TYPE.getEnumDataObject("max");
        } else if (mp.showMinMaxPerInterval) {
            metricValue = METRIC_VALUE_TYPE.getEnumDataObject("min-max");
        } else {
            metricValue = METRIC_VALUE_TYPE.getEnumDataObject("none");
        }

        out.append("<tr><td width=\"180px\">");
        RenderUtils.renderLabel(out, i18n, locale, "metricValue", "metricValue");
        out.append("</td><td>");

        // "sum" and "count" are values of the same enum type, but this select never offers them.
        Set<ConfigDataObject> disallowedMetricValueEnums = new HashSet<ConfigDataObject>();
        disallowedMetricValueEnums.add(METRIC_VALUE_TYPE.getEnumDataObject("sum"));
        disallowedMetricValueEnums.add(METRIC_VALUE_TYPE.getEnumDataObject("count"));

        EditorUtils.renderPartialEnumSelect(out, locale, "metricValue", METRIC_VALUE_TYPE, disallowedMetricValueEnums, metricValue, false, (String[][]) null);
        out.append("</td></tr></table>");

        ConfigDataObject layoutMode = config.getDataObject("layout");
        assert layoutMode != null : "Invalid asumption that layoutMode is not null";
        String layoutModeValue = layoutMode.getString("value");
        // An unset layout value counts as cooperative, so the checkbox starts checked;
        // "independent" leaves it unchecked. processField writes back "cooperative" or
        // "independent".
        boolean layoutModeCooperative = layoutModeValue == null || "cooperative".equals(layoutModeValue);

        out.append("<table class=\"fieldBlock border\"><tr><td>");
        // Each checkbox submits "true" when checked; processField treats any non-null value as
        // checked and null as unchecked.
        RenderUtils.renderCheckboxField(out, i18n, locale, "iterate", "iterate", "true", null, config.getBoolean("iterate"), false, (String[][]) null);
        out.append("</td></tr><tr><td>");
        RenderUtils.renderCheckbox(out, "layoutMode", "true", layoutModeCooperative, false, (String[][]) null);
        out.append("<label for=\"input_layoutMode\">");
        out.append(i18n.getString(locale, "layoutModeExplanation"));
        out.append("</label></td></tr><tr><td>");

        RenderUtils.renderCheckboxField(out, i18n, locale, "showThresholds", "showThresholds", "true", null, mp.showThresholds, false, (String[][]) null);
        out.append("</td></tr>");
        // The start/end-times option appears only in the plot, area and stacking-area modes.
        if ("plot".equals(mode) || "area".equals(mode) || "stacking-area".equals(mode)) {
            out.append("<tr><td>");
            RenderUtils.renderCheckboxField(out, i18n, locale, "showDataAtStartEndTimes", "showDataAtStartEndTimes", "true", null, mp.showDataAtStartEndTimes, false, (String[][]) null);
            out.append("</td></tr>");
        }

        // Read through ConversionUtils here; processField stores it back as a Boolean.
        boolean honorBounds = ConversionUtils.convertToBoolean(config.get("honorBounds"));
        out.append("<tr><td>");
        RenderUtils.renderCheckboxField(out, i18n, locale, "honorBounds", "honorBounds", "true", null, honorBounds, false, (String[][]) null);
        out.append("</td></tr>");

        // Both radios share the name selectPolicy, and exactly one starts checked. processField
        // sets automaticDrilldown to true only when the submitted value is "drilldown".
        boolean autoDrilldown = ConversionUtils.convertToBoolean(config.get("automaticDrilldown"));

        out.append("<tr><td>");
        RenderUtils.renderLabel(out, i18n, locale, "selectLabel");
        RenderUtils.renderRadio(out, "selectPolicy", "drilldown", autoDrilldown, false, (String[][]) null);
        RenderUtils.renderLabel(out, i18n, locale, "selectDrilldown");
        RenderUtils.renderRadio(out, "selectPolicy", "highlight", !autoDrilldown, false, (String[][]) null);
        RenderUtils.renderLabel(out, i18n, locale, "selectHighlight");
        out.append("</td></tr>");

        out.append("</table>");

        out.append("<table class=\"fieldBlock border\"><tr><td width=\"180px\">");
        RenderUtils.renderLabel(out, i18n, locale, "showOverall");

        out.append("</td><td>");
        // Field names such as showAverageOverall differ from the label keys; processField routes
        // them to updateEnumList with the enum value "overall".
        RenderUtils.renderCheckboxField(out, i18n, locale, "showAverage", "showAverageOverall", "true", null, mp.showAvg.contains("overall"), false, (String[][]) null);
        out.append("</td><td>");
        RenderUtils.renderCheckboxField(out, i18n, locale, "showMin", "showMinOverall", "true", null, mp.showMin.contains("overall"), false, (String[][]) null);
        out.append("</td><td>");
        RenderUtils.renderCheckboxField(out, i18n, locale, "showMax", "showMaxOverall", "true", null, mp.showMax.contains("overall"), false, (String[][]) null);
        out.append("</td></tr>");

        // The field names passed here must match the cases in processField. For example,
        // showMinMaxEnvelope toggles "as-envelope" in showMinMax, and the showStdDev fields write
        // to showStandardDeviation.
        renderDisplayOptions(out, locale, i18n, "showMinMax", "showMinMaxEnvelope", "showMinMaxMarks", "showMinMaxLines", mp.showMinMax);
        renderDisplayOptions(out, locale, i18n, "showBaselineMinMax", "showBaselineMinMaxEnvelope", "showBaselineMinMaxMarks", "showBaselineMinMaxLines", mp.showBaselineMinMax);
        renderDisplayOptions(out, locale, i18n, "showStdDev", "showStdDevEnvelope", "showStdDevMarks", "showStdDevLines", mp.showStdDev);

        out.append("<tr><td>");
        RenderUtils.renderLabel(out, i18n, locale, "stdDevMultiplier");
        out.append("</td><td colspan=\"3\">");
        // The int cast truncates, so 2.5 shows "2". processField reads the field back with
        // Integer.parseInt, which throws on null or non-numeric text, and stores the result as
        // standardDeviationMultiplier.
        RenderUtils.renderSelect(out, locale, "stdDevTimes", String.valueOf((int) mp.stdDevMultiplier), STD_DEV_MODEL, false, (String[][]) null);
        out.append("</td></tr></table>");
    }

    /**
     * Accept a submitted field.
     * @param componentContext component context
     * @param name field name
     * @param value field value
     */
    @Override
    public void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value) {
        // Each recognised name updates one property, and unrecognised names fall through
        // untouched. For checkbox fields a null value means unchecked.
        if ("iterate".equals(name)) {
            config.set("iterate", value != null);
        } else if ("layoutMode".equals(name)) {
            // A checked box stores the "cooperative" enum object and an unchecked one stores
            // "independent"; render reads this back through the "value" string.
            updateEnumProperty("layout", value != null ? "cooperative" : "independent");
        } else if ("lineThickness".equals(name)) {
            config.set("lineThickness", LineThickness.valueOf(value));
        } else if ("showThresholds".equals(name)) {
            config.set("showThresholds", value != null);
        } else if ("showDataAtStartEndTimes".equals(name)) {
            config.set("showDataAtStartEndTimes", value != null);
        } else if ("honorBounds".equals(name)) {
            config.set("honorBounds", value != null);
        } else if ("selectPolicy".equals(name)) {
            config.set("automaticDrilldown", "drilldown".equals(value));
        } else if ("stdDevTimes".equals(name)) {
            config.set("standardDeviationMultiplier", Integer.parseInt(value));
        } else if ("showAverageOverall".equals(name)) {
            // Unchecked removes "overall" from showAverage; checked adds it through updateList,
            // which also drops a "no" entry.
            updateEnumList("showAverage", "overall", value == null);
        } else if ("showMinOverall".equals(name)) {
            updateEnumList("showMin", "overall", value == null);
        } else if ("showMaxOverall".equals(name)) {
            updateEnumList("showMax", "overall", value == null);
        } else if ("showMinMaxEnvelope".equals(name)) {
            updateEnumList("showMinMax", "as-envelope", value == null);
        } else if ("showMinMaxMarks".equals(name)) {
            updateEnumList("showMinMax", "as-symbols", value == null);
        } else if ("showMinMaxLines".equals(name)) {
            updateEnumList("showMinMax", "as-lines", value == null);
        } else if ("showBaselineMinMaxEnvelope".equals(name)) {
            updateEnumList("showBaselineMinMax", "as-envelope", value == null);
        } else if ("showBaselineMinMaxMarks".equals(name)) {
            updateEnumList("showBaselineMinMax", "as-symbols", value == null);
        } else if ("showBaselineMinMaxLines".equals(name)) {
            updateEnumList("showBaselineMinMax", "as-lines", value == null);
        } else if ("showStdDevEnvelope".equals(name)) {
            updateEnumList("showStandardDeviation", "as-envelope", value == null);
        } else if ("showStdDevMarks".equals(name)) {
            updateEnumList("showStandardDeviation", "as-symbols", value == null);
        } else if ("showStdDevLines".equals(name)) {
            updateEnumList("showStandardDeviation", "as-lines", value == null);
        } else if ("metricValue".equals(name)) {
            updateMetricValue(value);
        }
        // Runs for every field, including the ones already handled above.
        super.processField(componentContext, name, value);
    }

    /**
     * Writes one row of three checkboxes. Each box is checked when values holds "as-envelope",
     * "as-symbols" or "as-lines" respectively.
     */
    private static void renderDisplayOptions(Writer out,
                                             Locale locale, I18n i18n,
                                             String rowLabel,
                                             String envelopeName, String marksName, String linesName,
                                             Set<String> values) throws IOException {
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, i18n, locale, rowLabel);
        out.append("</td><td>");
        RenderUtils.renderCheckboxField(out, i18n, locale, "envelope", envelopeName, "true", null, values.contains("as-envelope"), false, (String[][]) null);
        out.append("</td><td>");
        RenderUtils.renderCheckboxField(out, i18n, locale, "marks", marksName, "true", null, values.contains("as-symbols"), false, (String[][]) null);
        out.append("</td><td>");
        RenderUtils.renderCheckboxField(out, i18n, locale, "lines", linesName, "true", null, values.contains("as-lines"), false, (String[][]) null);
        out.append("</td></tr>");
    }

    /**
     * Clears showMinMaxPerInterval and the "per-interval" entry of the average, min and max lists,
     * then sets only the chosen one. For example, "min" turns showAverage [per-interval, overall]
     * into [overall] and adds per-interval to showMin. "none", or any unmatched value, leaves all
     * of them cleared.
     */
    private void updateMetricValue(String value) {
        config.set("showMinMaxPerInterval", Boolean.FALSE);

        EnumConfigType avgType = getPropertyType("showAverage");
        ConfigDataObject avg = avgType.getEnumDataObject("per-interval");
        ConfigDataObject avgNo = avgType.getEnumDataObject("no");

        List<ConfigDataObject> avgList = config.getList("showAverage");
        // When the list holds "no", it is left unchanged here.
        if (!avgList.contains(avgNo)) {
            avgList.remove(avg);
        }

        EnumConfigType minType = getPropertyType("showMin");
        ConfigDataObject min = minType.getEnumDataObject("per-interval");
        ConfigDataObject minNo = minType.getEnumDataObject("no");

        List<ConfigDataObject> minList = config.getList("showMin");
        if (!minList.contains(minNo)) {
            minList.remove(min);
        }

        EnumConfigType maxType = getPropertyType("showMax");
        ConfigDataObject max = maxType.getEnumDataObject("per-interval");
        ConfigDataObject maxNo = maxType.getEnumDataObject("no");

        List<ConfigDataObject> maxList = config.getList("showMax");
        if (!maxList.contains(maxNo)) {
            maxList.remove(max);
        }



        if ("min-max".equals(value)) {
            config.set("showMinMaxPerInterval", Boolean.TRUE);
        } else if ("average".equals(value)) {
            // Uses the list after removal. If the list is now empty or holds "no", updateList
            // replaces it: [per-interval] becomes [] and is then set back to [per-interval].
            updateList("showAverage", avgList, avg, avgNo);
        } else if ("min".equals(value)) {
            updateList("showMin", minList, min, minNo);
        } else if ("max".equals(value)) {
            updateList("showMax", maxList, max, maxNo);
        }
    }

    /**
     * Finds the named enum object in the property's own value type and stores it as the property's
     * single value.
     */
    private void updateEnumProperty(String property, String value) {
        EnumConfigType type = getPropertyType(property);
        config.set(property, type.getEnumDataObject(value));
    }

    /**
     * remove true drops the value if present; otherwise the value is added through updateList,
     * with the type's "no" object as the value to displace.
     */
    private void updateEnumList(String property, String value, boolean remove) {
        EnumConfigType type = getPropertyType(property);
        ConfigDataObject edo = type.getEnumDataObject(value);
        List<ConfigDataObject> list = config.getList(property);
        if (remove) {
            list.remove(edo);
        } else {
            updateList(property, list, edo, type.getEnumDataObject("no"));
        }
    }

    /**
     * The cast requires the property to be enum-valued; any other value type throws
     * ClassCastException.
     */
    private EnumConfigType getPropertyType(String property) {
        return (EnumConfigType) config.getType().getProperty(property).getValueType();
    }

    /**
     * "no" never sits beside a real choice. An empty list, or one holding "no", is replaced by a
     * one-element list of edo, e.g. [no] becomes [overall]. Otherwise edo is appended if absent.
     */
    private void updateList(String property, List<ConfigDataObject> list, ConfigDataObject edo, ConfigDataObject no) {
        // The replacement branch stores a new list through config.set, while the append branch
        // changes the list taken from config in place.
        if (list.isEmpty() || list.contains(no)) {
            config.set(property, Collections.singletonList(edo));
        } else if (!list.contains(edo)) {
            list.add(edo);
        }
    }
}
