/*
 * Builds a list of metric rows from the component configuration and answers clicks and hovers on
 * those rows. refreshConfig reads the user settings and the component config. It resolves each
 * configured item into a MetricItem holding its metric, parent, formatted value, optional label
 * and severity. It then picks a grouping and a title from how many distinct metric and parent
 * names it saw. handleAction looks up a row by index in the list that refreshConfig last built, so
 * refreshConfig must run first; getTitleText runs it each time it is called. MetricItem derives a
 * row's label from the grouping when no explicit label is set.
 */
package com.raldaro.wcf.components.severity.metriclist;

import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.components.severity.AbstractSeverityComponent;
import com.raldaro.wcf.components.util.MetricPlus;
import com.raldaro.wcf.components.util.MetricUtils;
import com.raldaro.wcf.components.util.ReactionUtils;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetricsListComponent extends AtomicViewComponent {

  private static final Log LOG = LogFactory.getLog(MetricsListComponent.class);

  public static final String ID = "wcf.severity.metric-list";
  public static final String AUTO_DRILLDOWN_PROPERTY_NAME = "automaticDrilldown";
  public static final String METRICS_ITEMS_PROPERTY_NAME = "metricItems";
  public static final String SHOW_HISTORY_PROPERTY_NAME = "showHistory";
  public static final String SIG_DIGITS_PROPERTY_NAME = "significantDigits";
  public static final String USE_PRECISION_PROPERTY_NAME = "usePrecision";
  public static final String DISABLE_PULSE_ON_FATAL = "disablePulseOnFatal";
  protected static final I18n SEV_I18N = ConfigTypeRegistry.getI18N("component.wcf.severity");

  /**
   * Rebuilt in place by each refreshConfig call; handleAction and the PDF delegate index into it
   * by row position.
   */
  private List<MetricItem> metricItems;

  /**
   * True unless the user's disablePulseOnFatal option is set; doPulse combines it with the row
   * severity.
   */
  private boolean doPulseOnFatal;
  private boolean autoDrilldown;

  private static final String ROW_INDEX = "rowIndex";
  /**
   * Chosen at the end of refreshConfig; constructLabel uses it to decide what each row's label
   * shows.
   */
  protected enum MetricGrouping {
    groupByParent,
    groupByMetric,
    flat
  }

  protected MetricGrouping grouping;
  private String title;
  private boolean showHistory;


  public MetricsListComponent(BaseViewComponent.Builder builder) {
    super(builder);
  }

  public void refreshConfig(ComponentContext componentContext) throws RuntimeValueException {

   CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
    doPulseOnFatal = !(Boolean)settings.getOptions().get("disablePulseOnFatal");

    final ConfigDataObject config = getConfiguration();
    showHistory = config.getBoolean("showHistory");
    autoDrilldown = config.getBoolean("automaticDrilldown");
    boolean usePrecision = config.getBoolean(USE_PRECISION_PROPERTY_NAME);
    int sigDigits = config.getInt(SIG_DIGITS_PROPERTY_NAME);

    List<ConfigDataObject> metricsList = config.getList("metricItems");

    // The same list object is cleared and refilled rather than replaced, so a reference already
    // obtained through getMetricItems sees the new rows.
    if (metricItems != null) {
      metricItems.clear();
    }
    else {
      metricItems = new ArrayList<MetricItem>();
    }

    // Null names are never added, so these sets hold only the distinct non-null names; their sizes
    // pick the grouping after the loop.
    Set<String> uniqueMetricNames = new HashSet<String>();
    Set<String> uniqueParentNames = new HashSet<String>();

    // One time range serves every item, so each metric's current value and average come from the
    // same window.
    final SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(componentContext);
    for (ConfigDataObject cdo : metricsList) {
      boolean showUnit = cdo.getBoolean("showUnit");

      DataPoint valueDP = null;
      Number currentValue = null;
      Severity severity = null;
      RuntimeValue mrv = (RuntimeValue)cdo.get("metric");
      // The metric data point may resolve to no object; then severity, current value and parent
      // all stay null for this row.
      DataPoint mdp = PropertyAccessor.getDataPoint(componentContext,cdo,"metric");
      DataObject metric = (DataObject)mdp.getRealValue(componentContext);
      DataObject unit = mdp.getResultsUnit(componentContext);
      DataObject parent = null;


      // Severity and the default displayed number come from the metric's current observation, read
      // as its average over the time range.
      if(metric != null){
        DataObject current = (DataObject)metric.get("current", str);
        if (current != null) {
          severity = Severity.getSeverity(current,componentContext);
          currentValue = (Number)current.get("average",str);
        }
        ConfigDataObject optionsConfig = (ConfigDataObject)cdo.get("metricOptions");
        parent = MetricUtils.getParentFromMetricWithOption(metric, optionsConfig);
      }

      DataRenderer renderer = null;
      // Without a unit no renderer is built, and the value is later formatted with a null
      // renderer.
      if (unit != null) {
        renderer = RendererUtils.ensureNumberUnitRenderer(mdp.getRenderer(componentContext), mdp.getResultsProperty(-1),unit,usePrecision,sigDigits);
      }

      MetricPlus mp = AbstractSeverityComponent.getMetricPlus(componentContext,metric,mdp,cdo);
      String name = mp.getMetricLabel();
      String parentName = mp.getParentLabel();
      String propertyName = null;
      Property containment = mp.getContainmentProperty();
      if (containment != null) {
        propertyName = containment.getName();
      }

      // A usable explicit label replaces the metric label as the row name. An erroring or null
      // label is dropped so that getLabel falls back to constructLabel.
      DataPoint labelDP = PropertyAccessor.getDataPoint(componentContext,cdo,"label");
      if (labelDP.getException() != null || labelDP.isNull()) {
        labelDP = null;
      }
      else {
        name = labelDP.getRenderedText(componentContext);
      }

      // A configured value that resolves to a Number overrides the metric's average, and the
      // value's unit is used when it has one. For example, an average of 12.5 with a value of 30
      // shows 30, using the metric's unit if the value has none. A non-number value keeps its data
      // point and is rendered as is.
      if (cdo.isSet("value")) {
        valueDP = PropertyAccessor.getDataPoint(componentContext,cdo,"value");

        Object obj = valueDP.getValue(componentContext);
        if (obj instanceof Number) {
          currentValue = (Number)obj;

          DataObject tmp_unit = valueDP.getResultsUnit(componentContext);
          if(tmp_unit != null) {
            unit = tmp_unit;
          }

          if (unit != null) {
            renderer =  RendererUtils.ensureNumberUnitRenderer(null, valueDP.getResultsProperty(-1),unit,usePrecision,sigDigits);
          }

          // Clearing the data point here sends the numeric override through the formatting step
          // below.
          valueDP = null;
        }
      }
      // Formats the current number as text; with no number the row gets a data point wrapping
      // null.
      if (valueDP == null) {
        String val = null;
        if (currentValue != null) {
          val = RendererUtils.getRenderedValueLabel(componentContext, currentValue.doubleValue(),renderer,true,unit, showUnit,true,null,false);
        }
        valueDP = new SimpleDataPoint(val);
      }

      // An explicit severity setting overrides the one derived from the metric; a setting that is
      // present but null forces Severity.none.
      if (cdo.isSet("severity")) {
        Object severityState = cdo.get("severity");
        if (severityState != null) {
          severity = Severity.computeSeverity(severityState,componentContext);
        } else {
          severity = Severity.none;
        }
      }

      metricItems.add(new MetricItem(name,parentName,metric,parent,mrv,valueDP,labelDP,severity,propertyName));

      if (name != null) {
        uniqueMetricNames.add(name);
      }
      if (parentName != null) {
          uniqueParentNames.add(parentName);
      }

    }

    //only 1 parent there depict parents only
    if (uniqueParentNames.size() == 1) {
      grouping = MetricGrouping.groupByParent;
      Object[] names = uniqueParentNames.toArray();
      title = (String)names[0];
    }
    //if 1 metric depict metrics by parent names
    else if (uniqueMetricNames.size() == 1) {
      grouping = MetricGrouping.groupByMetric;
        //only 1 metric there depict metric name as title otherwise show default <selected metrics> title
      Object[] names = uniqueMetricNames.toArray();
      title = (String)names[0];
    } else {
      // A null title makes getTitleText fall back to the inherited title.
      grouping = MetricGrouping.flat;
      title = null;
    }

  }

  @Override
  @Nullable
  public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
    assert action != null : "_action parameter should not be null";
    if (action.equals("selection") || action.equals("dwell")) {
      // The rowIndex parameter is the row's position in metricItems. A non-numeric value makes
      // parseInt throw NumberFormatException, and an index outside the list makes get throw.
      String rowStr = actionContext.getParameter(ROW_INDEX);
      if (rowStr == null) {
        MetricsListComponent.LOG.error("Error handling action: row index was not provided.");
        return BREAK_FLOW;
      }
      final int rowNum = Integer.parseInt(rowStr);
      assert rowNum <= metricItems.size() : " invalid row number";
      MetricItem mi = metricItems.get(rowNum);

      if(mi != null) {
        Reaction metricsReaction = null;
        String metricsActionName = null;

        // A view reaction named metricSelection or metricDwell takes priority over the reaction
        // named by the raw action.
        if (action.equals("selection")) {
          metricsActionName = "metricSelection";
        }
        else if (action.equals("dwell")) {
          metricsActionName = "metricDwell";
        }

        if (metricsActionName != null) {
          metricsReaction = getReaction(metricsActionName);
        }
        if (metricsReaction != null) {
          // Every row's metric and parent are passed in row order alongside the chosen row's pair;
          // rows without a metric contribute nulls.
          List<DataObject> outMetrics = new ArrayList<DataObject>();
          List<DataObject> outParents = new ArrayList<DataObject>();

          for (MetricItem ami : metricItems) {
            outMetrics.add(ami.getMetric());
            outParents.add(ami.getParent());
          }
          MetricsWrapper.putMetricActionDataInContext(actionContext,metricsActionName,getView(),mi.getMetric(),mi.getParent(),outMetrics,outParents);
          return metricsReaction;
        }

        // With no reaction for the raw action and automatic drilldown on, a popup is built for the
        // metric analysis view. Selection opens it as temporary and dwell opens it as a dwell
        // popup. The row's metric and parent are placed in the context, and the reaction is then
        // checked against that context.
        Reaction reaction = getReaction(action);
        if (reaction == null && isUsingAutoDrilldown()) {
          PopupReaction ppr = new PopupReactionImpl();
          if (action.equals("selection")) {
            ppr.setViewId("system:wcf_foglight_metrics20analysis.23");
            ppr.setPopupType(PopupType.temporary);
          }
          else {
            ppr.setViewId("system:wcf_foglight_metrics20analysis.23");
            ppr.setPopupType(PopupType.dwell);
          }

          Context thisContext = actionContext.getContext();
          thisContext.put("metric", mi.getMetric());
          thisContext.put("parent", mi.getParent());

          reaction = ReactionUtils.validateContextForReaction(ppr, thisContext, "system:wcf_common.26");
        }
        // Copies the chosen row's metric, value and containment property name into whatever
        // context keys the view maps for this action. The value is copied even when the metric is
        // null, but the metric and its name are not.
        if (reaction != null) {
          Context context = actionContext.getContext();
          View view = getView();
          String key = view.getGeneratedContextMapping("selectedMetric",action);
          DataObject obj = mi.getMetric();
          if (key != null && obj != null) {
            context.put(key, obj);
          }

          key = view.getGeneratedContextMapping("selectedValue",action);
          if (key != null) {
            context.put(key, mi.getValue().getValue(actionContext));
          }

          key =  view.getGeneratedContextMapping("selectedMetricName",action);
          if (key != null && obj != null) {
            context.put(key, mi.getPropertyName());
          }
        }
        else {
          reaction = BREAK_FLOW;
        }
        return reaction;
      }
    }

    // Other actions, and rows whose item is null, are left to the inherited handling.
    return super.handleAction(actionContext,action);
  }

  /**
   * Pulsing happens only for fatal rows and only while the user has not disabled it.
   */
  protected boolean doPulse(Severity severity) {
    return doPulseOnFatal && severity == Severity.fatal;
  }

  protected boolean showHistory() {
    return showHistory;
  }

  protected boolean isUsingAutoDrilldown() {
    return autoDrilldown;
  }

  /**
   * Refreshes the configuration on every call so the title follows the current data. If refreshing
   * fails, the title left by the previous run is used, or the inherited title when it is null or
   * empty.
   */
  @Override
  @NotNull
  public String getTitleText(@NotNull ComponentContext componentContext) {
     try {
      refreshConfig(componentContext);
    }
    catch (RuntimeValueException rve) {
      LOG.error("Error occurred while trying to process component config",rve);
    }
    return (title != null && !title.isEmpty()) ? title: super.getTitleText(componentContext);
  }

  protected List<MetricItem> getMetricItems() {
    return metricItems;
  }

  /**
   * Snapshot of one row as resolved by refreshConfig; label and value are data points so rendering
   * stays in the data point layer.
   */
  protected static class MetricItem {
    private String name;
    private String parentName;
    private DataObject metric;
    private DataObject parent;
    private RuntimeValue metricRV;
    private DataPoint value;
    private DataPoint label;
    private Severity severity;
    private String propertyName;

    protected MetricItem() {
    }

    protected MetricItem(String name, String parentName, DataObject metric, DataObject parent, RuntimeValue metricRV,DataPoint value, DataPoint label, Severity severity, String propertyName) {
      this.name = name;
      this.parentName = parentName;
      this.metric = metric;
      this.parent = parent;
      this.metricRV = metricRV;
      this.value = value;
      this.label = label;
      this.severity = severity;
      this.propertyName = propertyName;
    }

    protected String getName() {
      return name;
    }

    protected String getParentName() {
      return parentName;
    }

    protected DataObject getMetric() {
      return metric;
    }

    protected DataObject getParent() {
      return parent;
    }

    protected RuntimeValue getMetricRV() {
      return metricRV;
    }

    protected DataPoint getValue() {
      return value;
    }

    /**
     * An explicit non-null label wins; otherwise the label is computed from the grouping at call
     * time.
     */
    protected DataPoint getLabel(ComponentContext componentContext, MetricGrouping grouping) {
      if (label != null && !label.isNull()) {
        return label;
      }
      else {
        return constructLabel(componentContext,grouping);
      }
    }

    protected Severity getSeverity() {
      return severity;
    }

    public String getPropertyName() {
      return propertyName;
    }


    /**
     * Returns an empty string for a missing or none severity, and the localized severity name
     * otherwise.
     */
    protected String getAlt(Locale locale) {
      return severity != null && severity != Severity.none ? severity.getLocalizedName(locale) : "";
    }

    /**
     * With groupByParent a row shows its metric name and with groupByMetric its parent name. With
     * flat grouping it shows whichever name exists, or a localized combined label built from
     * parent and metric name when both exist. A null grouping yields a data point wrapping null.
     */
    protected DataPoint constructLabel(ComponentContext componentContext,MetricGrouping grouping) {
      String result = null;
      if (grouping == MetricGrouping.groupByParent) {
        result = name;
      }
      else if (grouping == MetricGrouping.groupByMetric) {
        result = parentName;
      }
      else if (grouping == MetricGrouping.flat) {
        if (parentName == null) {
          result = name;
        }
        else if (name == null) {
          result = parentName;
        }
        else {
          result = SEV_I18N.getString(componentContext.getLocale(),"combinedMetricParentLabel",new Object[]{parentName,name});
        }
      }
      return new SimpleDataPoint(result);
    }
  }
}
