/*
 * Lets a user pick metrics from a tree table, either by browsing live data objects when the
 * runtime value is a DataObjectRuntimeValue, or by browsing the properties of a type schema
 * otherwise. In edit mode it also lets the user set a metric label, a parent label and a
 * visibility for each metric. The constructor builds the TreeTable with one of two nested models
 * and installs TreeMetricsSelectionModel, which stores selections as metric paths rather than node
 * ids. initialize must run before rendering or any label action. It supplies the metrics list and
 * its index-aligned list of ConfigDataObject settings, and it fills optionsMap with the label
 * choices of each context metric. Cell renderers and fragment parts read choices from optionsMap
 * and current values from the config objects, while applyLabel and applyVisibility write chosen
 * values back into those config objects.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.models.MetricsBrowserModel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringArrayOptionsModel;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.PathUtils;
import com.raldaro.wcf.datasupport.util.XPathElement;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.DefaultTreeSelectionModel;
import com.raldaro.wcf.portal.components.tree.TreeNode;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.components.tree.TreeState;
import com.raldaro.wcf.portal.models.DataBrowserNode;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.models.DataObjectNode;
import com.raldaro.wcf.portal.models.FilterPathPropertyTreeModel;
import com.raldaro.wcf.portal.models.SchemaBrowserNode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetricsSelector extends AbstractContainer
{

    /**
     * Keys into each metric's ConfigDataObject: METRIC_LABEL_LEVELS and PARENT_LABEL_LEVELS hold
     * the id of the chosen label option, and VISIBLE holds a Boolean.
     */
    public static final String METRIC_LABEL_LEVELS = "metricLabelLevels";
    public static final String PARENT_LABEL_LEVELS = "parentLabelLevels";
    public static final String VISIBLE = "visible";
    /**
     * Option ids preselected in the labels panel when the first config object stores no level or
     * an empty one.
     */
    public static final String DEFAULT_METRIC_LABEL_LEVEL = "0";
    public static final String DEFAULT_PARENT_LABEL_LEVEL = "1";
    /**
     * Element id of the wrapper div written by renderLabelsFragment.
     */
    public static final String LABELS_DIV_ID = "singleMetricLabels";
    /**
     * Attribute name/value pairs passed to RenderUtils.renderSelect, with an onchange handler that
     * calls a client-side script function. renderLabelsFragment copies this array before adding a
     * title hint, so the shared constant is left as is.
     */
    public static final String[][] LABEL_SELECT_STYLE =
    {{"style", "width: 20em;"},
     {"onchange", "MetricsWrapperEditor.updateLabel(this)"}};
    /**
     * Attribute pairs for a visibility select, narrower than the label select but with the same
     * onchange handler.
     */
    public static final String[][] VISIBILITY_SELECT_STYLE =
    {{"style", "width: 5em;"},
     {"onchange", "MetricsWrapperEditor.updateLabel(this)"}};
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String SELECTOR_ID = "wcf.metricsSelector";
    /**
     * Column lists chosen in initTable. EDIT_COLUMNS positions 1 to 3 are the metric label, parent
     * label and visibility columns, which the models' getValueAt and LabelColumnCellRenderer
     * address by index.
     */
    private static final String[] SIMPLE_COLUMNS = {"selectMetrics"};
    private static final String[] EDIT_COLUMNS = {"selectMetrics", "metricLabel", "parentLabel", "visibility"};
    protected TreeTableModel model;
    protected TreeTable table;
    /**
     * Decides the browsing mode: a DataObjectRuntimeValue selects the data model, and in schema
     * mode an EmbeddedQueryRuntimeValue with a list type forces single selection.
     */
    protected RuntimeValue runtimeValue;
    protected TypeInfo typeInfo;
    /**
     * Also passed to the client as the table's path option.
     */
    private String parentPath;
    private boolean isData;
    /**
     * Set by initialize. metricOptions is read by position, so entry i holds the settings for
     * metrics entry i, and either list may be longer than the other.
     */
    private List<RuntimeValue> metrics;
    private List<ConfigDataObject> metricOptions;
    // Key: metric path; Value: metric labels, parent labels and visibility
    private Map<String, MetricOptions> optionsMap = new LinkedHashMap<String, MetricOptions>();
    private boolean editMode;
    /**
     * Shared by the table's tree state and by this component's label lookups, which convert every
     * node id through its getPathFromNodeId.
     */
    private TreeMetricsSelectionModel metricSelectionModel;

    public MetricsSelector(@NotNull final String parentPath,
                           @Nullable final TypeInfo typeInfo,
                           @NotNull final RuntimeValue runtimeValue,
                           final boolean editMode)
    {
        // All field assignments must precede initTable, which reads typeInfo, runtimeValue, isData
        // and editMode to choose the selection mode, the columns and the model.
        super(SELECTOR_ID, parentPath);
        this.typeInfo = typeInfo;
        this.runtimeValue = runtimeValue;
        this.parentPath = parentPath;
        this.isData = runtimeValue instanceof DataObjectRuntimeValue;
        this.editMode = editMode;
        initTable();
    }

    public MetricsSelector(@NotNull final String parentPath,
                           @Nullable final TypeInfo typeInfo,
                           @NotNull final RuntimeValue runtimeValue)
    {
        // Builds a non-edit selector; for list types the table also gets the toggleNext client
        // option.
        this(parentPath, typeInfo, runtimeValue, false);
        if (typeInfo != null && typeInfo.isList())
        {
            table.setOption("toggleNext", "true");
        }
    }

    /**
     * Replaces the current metrics and their settings, reseeds the selection and rebuilds
     * optionsMap. A metric gets an entry only when it is a ContextRuntimeValue whose data point
     * carries no exception. Metrics without an entry render empty label cells, and their edit
     * parts write nothing.
     */
    public void initialize(@NotNull final RenderContext renderContext,
                           @NotNull final List<RuntimeValue> currentMetrics,
                           @NotNull final List<ConfigDataObject> currentMetricOptions,
                           @NotNull final ContextKeyMetaDataProvider provider)
    {
        optionsMap.clear();
        metrics = currentMetrics;
        metricOptions = currentMetricOptions;
        // The selection is reseeded from the new metrics list, so metrics must be assigned just
        // before this call.
        metricSelectionModel.initSelectedPaths();

        // The index advances for every metric, including skipped ones, so it stays aligned with
        // metricOptions. Example: for metrics [context A, embedded B, context C] and two config
        // objects, A reads entry 0 and B is skipped. C has index 2, which is past the end of the
        // list, so C defaults to visible.
        int metricIndex = 0;
        for (RuntimeValue rv : metrics)
        {
            if (rv instanceof ContextRuntimeValue)
            {
                final DataPoint metricDP = rv.getDataPoint(renderContext);
                final RuntimeValueException e = metricDP.getException();
                if (e == null)
                {
                    final List<String[]> metricLabels = new ArrayList<String[]>();
                    final List<String[]> parentLabels = new ArrayList<String[]>();
                    PortletUtils.fillLabelOptions(renderContext, metricDP, metricLabels, parentLabels,
                                                  runtimeValue, rv.getMetaData(renderContext, provider, true));
                    // Entries are keyed by path: a second metric with the same path replaces the
                    // first entry, while getMetricIndex still finds the first position.
                    final String key = ((ContextRuntimeValue) rv).getPath();
                    ConfigDataObject options = null;
                    if (metricIndex < metricOptions.size())
                    {
                        options = metricOptions.get(metricIndex);
                    }
                    // Visibility defaults to true when no config object, or a null one, sits at
                    // this index.
                    optionsMap.put(key, new MetricOptions(metricLabels, parentLabels,
                                                          options == null || options.getBoolean(VISIBLE)));
                }
            }
            metricIndex++;
        }
    }

    @Override
    public void render(@NotNull final RenderContext renderContext)
            throws IOException
    {
        // The model is refreshed here explicitly because initTable turns off refresh-on-render.
        try
        {
            table.getTableState().refreshModel(renderContext);
        }
        catch (TableModelException e)
        {
            // Ignored; the table is rendered anyway
        }

        final Writer out = renderContext.getOut();
        // A list type in edit mode gets a two-pane layout. The table sits in a scrollable center
        // pane and the labels panel in an east pane, and a client BorderLayout is bound to the
        // guid-based div id.
        final boolean editListMode = editMode && typeInfo != null && typeInfo.isList();
        if (editListMode)
        {
            renderContext.getScriptOut().append("new BorderLayout('").append(guid).append("_singleSelector')\n");
            out.append("<div id=\"").append(guid).append("_singleSelector\" class=\"maximized\"")
               .append(" style=\"overflow: hidden\"><div class=\"center nested\" style=\"overflow: auto; height: 29.5em\">");
        }

        table.render(renderContext);

        if (editListMode)
        {
            out.append("</div><div class=\"east\" style=\"width: 22em\">");
            renderLabelsFragment(renderContext);
            out.append("</div></div>");
        }
    }

    /**
     * Renders the label panel for the metric reported by getSelectedPath. It writes two selects,
     * one for the metric label and one for the parent label, filled from that metric's optionsMap
     * entry, or empty when the metric has no entry.
     */
    public void renderLabelsFragment(@NotNull final RenderContext renderContext)
            throws IOException
    {
        final Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        final String metricPath = getSelectedPath();
        final MetricOptions options = optionsMap.get(metricPath);
        Collection<String[]> mOptions = Collections.emptySet();
        Collection<String[]> pMOptions = Collections.emptySet();
        if (options != null)
        {
            mOptions = options.getMetricLabels();
            pMOptions = options.getParentLabels();
        }
        String metricLabelLevels = null;
        String parentLabelLevels = null;
        // The preselected levels come from the first config object only, whichever metric is
        // selected.
        if (!metricOptions.isEmpty())
        {
            ConfigDataObject metricPropConfig = metricOptions.get(0);
            if (metricPropConfig != null)
            {
                metricLabelLevels =  metricPropConfig.getString(METRIC_LABEL_LEVELS);
                parentLabelLevels =  metricPropConfig.getString(PARENT_LABEL_LEVELS);
            }
        }
        // A null or empty level falls back to "0" for the metric label and "1" for the parent
        // label.
        if (metricLabelLevels == null || metricLabelLevels.length() == 0)
        {
            metricLabelLevels = DEFAULT_METRIC_LABEL_LEVEL;
        }
        if (parentLabelLevels == null || parentLabelLevels.length() == 0)
        {
            parentLabelLevels = DEFAULT_PARENT_LABEL_LEVEL;
        }
        String[][] labelStyle = LABEL_SELECT_STYLE;
        // With no metric label choices, a copy of the style array gets an extra title attribute
        // carrying a localized hint. The parent label select is also rendered with this extended
        // style.
        if (mOptions.isEmpty())
        {
            // Disable and add hint
            labelStyle = new String[LABEL_SELECT_STYLE.length+1][];
            System.arraycopy(LABEL_SELECT_STYLE, 0, labelStyle, 0, LABEL_SELECT_STYLE.length);
            labelStyle[LABEL_SELECT_STYLE.length] = new String[]{"title", I18N.getString(locale, "labelNotFound")};
        }
        out.append("<div id=\"").append(LABELS_DIV_ID).append("\" style=\"margin-left: 10px\">");
        RenderUtils.renderLabel(out, I18N, locale, "metricLabel");
        out.append("<br/><br/>");
        // The boolean argument is true when there are fewer than two choices, that is zero or one.
        RenderUtils.renderSelect(out, locale, "metricLabel", metricLabelLevels,
                                 new StringArrayOptionsModel(null, mOptions), mOptions.size() < 2, labelStyle);
        out.append("<br/><br/><br/>");
        RenderUtils.renderLabel(out, I18N, locale, "parentLabel");
        out.append("<br/><br/>");
        RenderUtils.renderSelect(out, locale, "parentLabel", parentLabelLevels,
                                 new StringArrayOptionsModel(null, pMOptions), pMOptions.size() < 2, labelStyle);
        out.append("</div>");
    }

    /**
     * Renders the table rows for a fragment request.
     */
    public void renderTableRowsFragment(@NotNull final FragmentContext fragmentContext)
            throws IOException
    {
        table.renderGetRows(fragmentContext);
    }

    /**
     * Each edit part renders the option list for the row named by the nodeId request parameter,
     * and the matching apply action stores the value chosen from that list.
     */
    @RenderPart("editLabel")
    public void renderEditLabel(@NotNull final FragmentContext fragmentContext)
            throws IOException
    {
        renderLabel(fragmentContext, true);
    }

    @ProcessAction("applyLabel")
    public String processApplyLabel(@NotNull final ActionContext actionContext)
    {
        return applyLabel(actionContext, METRIC_LABEL_LEVELS);
    }

    @RenderPart("editParentLabel")
    public void renderEditParentLabel(@NotNull final FragmentContext fragmentContext)
            throws IOException
    {
        renderLabel(fragmentContext, false);
    }

    @ProcessAction("applyParentLabel")
    public String processApplyParentLabel(@NotNull final ActionContext actionContext)
    {
        return applyLabel(actionContext, PARENT_LABEL_LEVELS);
    }

    @RenderPart("editVisibility")
    public void renderEditVisibility(@NotNull final FragmentContext fragmentContext)
            throws IOException
    {
        renderVisibility(fragmentContext);
    }

    @ProcessAction("applyVisibility")
    public String processApplyVisibility(@NotNull final ActionContext actionContext)
    {
        return applyVisibility(actionContext);
    }

    /**
     * Returns a read-only view of the stored metric paths, so it reflects later selection changes.
     */
    @NotNull
    public Set<String> getSelectedPaths()
    {
        return metricSelectionModel.getSelectedPaths();
    }

    /**
     * renderLabelsFragment uses the result as a metric path key into optionsMap.
     */
    @Nullable
    public String getSelectedPath()
    {
        return metricSelectionModel.getSelectedNodeId(null);
    }

    private void initTable()
    {
        // Selection is single only for a schema browse of a list type through an
        // EmbeddedQueryRuntimeValue. Example: with isData false, a list type and an embedded
        // query, every operand is false, so selection is single and SIMPLE_COLUMNS is used even in
        // edit mode.
        final boolean multiSelection = isData || typeInfo == null || !typeInfo.isList() || !(runtimeValue instanceof EmbeddedQueryRuntimeValue);
        final String[] columns = editMode && multiSelection ? EDIT_COLUMNS : SIMPLE_COLUMNS;
        model = isData ? new MetricsOnlyDataBrowserModel(columns, runtimeValue) :
        new MetricDataPropertyTreeModel(columns, typeInfo == null ? null : typeInfo.getType());
        table = new TreeTable(path, id, model);
        TreeTableState dsTableState = table.getTableState();
        dsTableState.setCheckboxVisible(true);
        // The root is hidden, and the custom selection model replaces the default one so that
        // every selected id is stored as a metric path.
        dsTableState.getTreeState().setRenderRoot(false);
        metricSelectionModel = new TreeMetricsSelectionModel(dsTableState.getTreeState());
        dsTableState.getTreeState().setTreeSelectedModel(metricSelectionModel);
        dsTableState.setRefreshOnRender(false);
        table.setOption("onSelect", "ReportWizard.selectPreviewTreeNode");
        table.setTreeColumnCellRenderer(new MetricColumnCellRenderer(table));
        // Wrapped in single quotes so the client option holds a string literal.
        table.setOption("path", ('\'' + parentPath + '\''));
        dsTableState.setMultiSelection(multiSelection);
        dsTableState.setAllowReselection(multiSelection);
        // In edit mode, hover and selected highlighting are used only for single selection. With
        // multi selection, mouse row selection is turned off and columns 1 to 3 become editable
        // cells.
        if (editMode)
        {
            table.setHighlightOnHover(!multiSelection);
            table.setHighlightSelected(!multiSelection);
            if (multiSelection)
            {
                // Columns 1 to 3 receive the node itself from the models' getValueAt, and this
                // renderer needs that node to resolve the metric path.
                table.setColumnCellRenderer(1, new LabelColumnCellRenderer());
                table.setColumnCellRenderer(2, new LabelColumnCellRenderer());
                table.setColumnCellRenderer(3, new LabelColumnCellRenderer());
                table.setOption("enableMouseRowSelection", "false");
                table.setOption("startCellEdit", "TableViewComponent.ConfigWizard.startCellEdit");
                table.setOption("getEditableCell", "TableViewComponent.ConfigWizard.getEditableCell");
                table.setOption("columnOptions", "{cols: [[1,'Label'], [2,'ParentLabel'], [3, 'Visibility']]}");
            }
        }
        addComponent(table);
    }

    /**
     * Decides whether a row may show a checkbox. In data mode only DataNode rows can qualify, and
     * they are read as DataBrowserNode; in schema mode every node is read as a SchemaBrowserNode.
     */
    private boolean isMetricNode(final Object node)
    {
        if (isData && !(node instanceof DataNode))
        {
            return false;
        }
        return TypeSupport.isMetric(isData ? ((DataBrowserNode) node).getType() : ((SchemaBrowserNode) node).getDataType());
    }

    /**
     * Returns the position in metrics of the first context value with this path. Returns -1 when no
     * value matches.
     */
    private int getMetricIndex(final String metricPath)
    {
        int index = -1;
        for (RuntimeValue rv : metrics)
        {
            if (rv instanceof ContextRuntimeValue && metricPath.equals(((ContextRuntimeValue) rv).getPath()))
            {
                index = metrics.indexOf(rv);
                break;
            }
        }
        return index;
    }

    private void renderLabel(@NotNull final FragmentContext fragmentContext,
                             final boolean forLabel)
            throws IOException
    {
        // Writes the metric or parent label choices of the row's metric as list items, and writes
        // nothing when that metric has no optionsMap entry.
        final String nodeId = fragmentContext.getParameter("nodeId");
        assert nodeId != null;
        String metricPath = metricSelectionModel.getPathFromNodeId(nodeId);
        MetricOptions options = optionsMap.get(metricPath);
        if (options != null)
        {
            renderLabelFragment(fragmentContext, forLabel ? options.getMetricLabels() : options.getParentLabels());
        }
    }

    private void renderVisibility(@NotNull final FragmentContext fragmentContext)
            throws IOException
    {
        final String nodeId = fragmentContext.getParameter("nodeId");
        assert nodeId != null;
        String metricPath = metricSelectionModel.getPathFromNodeId(nodeId);
        MetricOptions options = optionsMap.get(metricPath);
        if (options != null)
        {
            // The option ids "true" and "false" are parsed with Boolean.valueOf in
            // applyVisibility.
            List<String[]> visibilityOptions = new ArrayList<String[]>();
            visibilityOptions.add(new String[]{"true", I18N.getString(fragmentContext.getLocale(), "show")});
            visibilityOptions.add(new String[]{"false", I18N.getString(fragmentContext.getLocale(), "hide")});
            renderLabelFragment(fragmentContext, visibilityOptions);
        }
    }

    private String applyLabel(@NotNull final ActionContext actionContext,
                              @NotNull final String labelLevel)
    {
        // Stores the chosen label id under labelLevel in the config object aligned with the
        // metric, then returns the table path. Returns null when the metric is not in metrics or
        // has no config object at its index. A blank value is trimmed to null and stored that way.
        // The renderers treat null as no choice: the panel falls back to its default level and the
        // cell keeps its default label.
        final String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;
        final String labelId = StringUtils.trimToNull(actionContext.getParameter("value"));
        final int metricIndex = getMetricIndex(metricSelectionModel.getPathFromNodeId(nodeId));
        if (metricIndex >= 0 && !metricOptions.isEmpty() && metricIndex < metricOptions.size()
            && metricOptions.get(metricIndex) != null)
        {
            metricOptions.get(metricIndex).set(labelLevel, labelId);
            actionContext.setPart("rows", new Object[0]);
            return table.getPath();
        }
        else
        {
            return null;
        }
    }

    private String applyVisibility(@NotNull final ActionContext actionContext)
    {
        final String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;
        // Boolean.valueOf yields true only for "true" in any letter case, so a blank or missing
        // value hides the metric.
        final String visibilityId = StringUtils.trimToNull(actionContext.getParameter("value"));
        final int metricIndex = getMetricIndex(metricSelectionModel.getPathFromNodeId(nodeId));
        if (metricIndex >= 0 && !metricOptions.isEmpty() && metricIndex < metricOptions.size()
            && metricOptions.get(metricIndex) != null)
        {
            metricOptions.get(metricIndex).set(VISIBLE, Boolean.valueOf(visibilityId));
            actionContext.setPart("rows", new Object[0]);
            return table.getPath();
        }
        else
        {
            return null;
        }
    }

    /**
     * Each entry is an id/text pair: the id goes into the wcf:option attribute as given, and the
     * text is HTML-escaped. An empty list writes nothing.
     */
    private static void renderLabelFragment(@NotNull final FragmentContext fragmentContext,
                                            @NotNull final List<String[]> labels)
            throws IOException
    {
        final Writer out = fragmentContext.getOut();
        for (String[] label : labels)
        {
            out.append("<li wcf:option=\"").append(label[0]).append("\">");
            out.append(StringEscapeUtils.escapeHtml(label[1])).append("</li>");
        }
    }

    /**
     * Data-mode model that uses the runtime value as its root object. It keeps only single-valued
     * properties whose value type has a metric, and it dims every row that cannot be selected.
     */
    public static class MetricsOnlyDataBrowserModel extends MetricsBrowserModel
    {

        private MetricsOnlyDataBrowserModel(@NotNull final String[] columns,
                                            @NotNull final Object rootObject)
        {
            super(columns, null, false);
            this.rootObject = rootObject;
        }

        public boolean isSelectable(@NotNull final Object node,
                                    @NotNull final ComponentContext componentContext)
        {
            // The root node and any row whose type is not a metric cannot be selected.
            return node != root && node instanceof DataNode && TypeSupport.isMetric(((DataNode) node).getType());
        }

        @Nullable
        public String getHeader(@NotNull final ComponentContext componentContext,
                                @NotNull final Object columnElement)
        {
            // Header keys are translated through this component's bundle, and a blank header is
            // returned unchanged.
            String text = columnHandler.getHeader(componentContext, columnElement);
            if (StringUtils.isNotBlank(text))
            {
                assert text != null;
                text = I18N.getString(componentContext.getLocale(), text);
            }
            return text;
        }

        @Override
        public boolean isPropertyIncluded(@NotNull final ComponentContext componentContext,
                                          @NotNull final Property property)
        {
            // A property is kept only when TypeSupport.hasMetric accepts its value type, it is
            // single-valued, and the superclass also accepts it.
            return TypeSupport.hasMetric(property.getValueType()) && !property.isMany() &&
                   super.isPropertyIncluded(componentContext, property);
        }

        @Override
        public boolean isObjectIncluded(@NotNull final ComponentContext componentContext,
                                        @NotNull final DataBrowserNode node,
                                        @NotNull final Object object,
                                        @NotNull final SpecificTimeRange timeRange,
                                        @Nullable final DataObject parent,
                                        @Nullable final Property parentProperty)
        {
            // An object is dropped when DataObjectNode.isCycle reports it for the node, or when it
            // is held by a many-valued containment property; an object with no containment
            // property is kept. The object is cast to DataObject here.
            if (super.isObjectIncluded(componentContext, node, object, timeRange, parent, parentProperty) &&
                !DataObjectNode.isCycle(node, object))
            {
                final Property containmentProperty = ((DataObject) object).getContainmentProperty();
                return containmentProperty == null || !containmentProperty.isMany();
            }
            else
            {
                return false;
            }
        }

        @Override
        @NotNull
        public Set<String> getStyles(@NotNull final Object node,
                                     @NotNull final ComponentContext componentContext)
        {
            if (!isSelectable(node, componentContext))
            {
                return STYLE_DIM_SET;
            }
            else
            {
                return Collections.emptySet();
            }
        }

        public Object getValueAt(@NotNull final ComponentContext componentContext,
                                 @NotNull final Object node,
                                 final int column)
        {
            // Columns 1 to 3 return the node itself for selectable rows so that
            // LabelColumnCellRenderer can resolve its metric; other rows get null and render
            // empty.
            if (column == 1 || column == 2 || column == 3)
            {
                final SimpleTreeTableNode ttn = (SimpleTreeTableNode) node;
                if (ttn.isSelectable())
                {
                    return node;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return super.getValueAt(componentContext, node, column);
            }
        }

    }

    /**
     * Schema-mode model: a property tree of the given type, using this component's bundle, in
     * which only metric-typed nodes can be selected and all others are dimmed.
     */
    public static class MetricDataPropertyTreeModel extends FilterPathPropertyTreeModel
    {

        public MetricDataPropertyTreeModel(@NotNull final String[] columns,
                                           @Nullable final Type type)
        {
            super(columns, I18N, type, false);
        }

        @Override
        public boolean isSelectable(@NotNull final Object node,
                                    @NotNull final ComponentContext componentContext)
        {
            if (!TypeSupport.isMetric(((SchemaBrowserNode) node).getDataType()))
            {
                return false;
            }
            else
            {
                return super.isSelectable(node, componentContext);
            }

        }

        @Nullable
        public Object getValueAt(@NotNull final ComponentContext componentContext,
                                 @NotNull final Object node,
                                 final int column)
        {
            // Column 0 shows the node's localized text, and columns 1 to 3 get the node itself
            // when it is selectable, as in the data model.
            if (column == 0)
            {
                return ((SchemaBrowserNode) node).getText(componentContext.getLocale());
            }
            else
            {
                if (column == 1 || column == 2 || column == 3)
                {
                    if (isSelectable(node, componentContext))
                    {
                        return node;
                    }
                }
                return null;
            }
        }

        public boolean isPropertyIncluded(@NotNull final ComponentContext componentContext,
                                          @NotNull final Property property)
        {
            // Unlike the data model, this filter keeps many-valued properties, but allowsChildren
            // stops expansion below them.
            return TypeSupport.hasMetric(property.getValueType());
        }

        @Override
        @NotNull
        public Set<String> getStyles(@NotNull final Object node,
                                     @NotNull final ComponentContext componentContext)
        {
            if (!isSelectable(node, componentContext))
            {
                return STYLE_DIM_SET;
            }
            else
            {
                return Collections.emptySet();
            }
        }

        public boolean allowsChildren(final Object node)
        {
            // Observation types are leaves. Other nodes can expand when backed by a single-valued
            // property, or, when they have no property, when they are not a list node.
            final SchemaBrowserNode sbn = (SchemaBrowserNode) node;
            if (TypeSupport.isObservation(sbn.getDataType()))
            {
                return false;
            }
            else
            {
                final Property property = sbn.getProperty();
                return property == null ? !sbn.isListNode() : !property.isMany();
            }
        }

    }

    /**
     * Tree column renderer that shows a row checkbox only in multi selection mode and only for
     * metric nodes.
     */
    private class MetricColumnCellRenderer extends TreeColumnCellRenderer
    {

        public MetricColumnCellRenderer(final TreeTable treeTable)
        {
            super(treeTable);
        }

        protected boolean isShowCheckBox(@NotNull final TreeTable treeTable,
                                         @NotNull final Object node,
                                         @NotNull final RenderContext renderContext)
        {
            final TreeSelectionModel treeSelectionModel = treeTable.getTree().getTreeState().getTreeSelectedModel();
            return treeSelectionModel.getSelectionMode() == TreeSelectionModel.SelectionMode.multi && isMetricNode(node);
        }

    }

    /**
     * Keeps selectedNodeIds as metric paths by converting each incoming node id, so a selection
     * can be seeded straight from the metrics list and compared with ContextRuntimeValue paths.
     */
    private class TreeMetricsSelectionModel extends DefaultTreeSelectionModel
    {

        private void initSelectedPaths()
        {
            // Clears the selection first and then adds every non-null context path, so
            // lastSelectedNodeId ends as the last such path in list order.
            clearSelection();
            for (RuntimeValue rv : metrics)
            {
                if (rv instanceof ContextRuntimeValue)
                {
                    final String metricPath = ((ContextRuntimeValue) rv).getPath();
                    if (metricPath != null)
                    {
                        selectedNodeIds.add(metricPath);
                        lastSelectedNodeId = metricPath;
                    }
                }
            }
        }

        private TreeMetricsSelectionModel(@NotNull final TreeState treeState)
        {
            super(treeState);
        }

        @NotNull
        public Set<String> getSelectedPaths()
        {
            return Collections.unmodifiableSet(selectedNodeIds);
        }

        @Override
        public void addSelectedNodeId(@NotNull final String nodeId)
        {
            // In single mode an added id replaces the previous selection.
            if (selectionMode == SelectionMode.single)
            {
                clearSelection();
            }
            lastSelectedNodeId = getPathFromNodeId(nodeId);
            selectedNodeIds.add(lastSelectedNodeId);
        }

        @Override
        public void removeSelectedNodeId(@NotNull final String nodeId)
        {
            // Removing any row also forgets the last selected id.
            lastSelectedNodeId = null;
            selectedNodeIds.remove(getPathFromNodeId(nodeId));
        }

        @Override
        public boolean isSelectedNodeId(@NotNull final String nodeId,
                                        @NotNull final ComponentContext componentContext)
        {
            return selectedNodeIds.contains(getPathFromNodeId(nodeId));
        }

        @Nullable
        public Set<String> getSelectedNodeIds(@NotNull final ComponentContext componentContext)
        {
            return null;
        }

        // Selected ids are stored as metric paths, so convert the nodeId to a path
        @NotNull
        private String getPathFromNodeId(@NotNull final String nodeId)
        {
            // In data mode the node id is a colon-separated chain. Tokens equal to the object's
            // data source id, and the literal "Root", are dropped, and the rest become XPath
            // steps. Example: with data source id "ds", "ds:Root:a:b" passes a and b to
            // PathUtils.createXPath. When no token remains, the path is the empty string. The node
            // must exist in the model and be a DataObjectNode.
            if (isData)
            {
                final Object node = model.getNode(nodeId);
                assert node != null;
                final DataObject obj = ((DataObjectNode) node).getObject();
                // StringUtils.split skips empty tokens, so doubled colons add no steps.
                final String[] tokens = StringUtils.split(nodeId, ':');
                final LinkedList<XPathElement> paths = new LinkedList<XPathElement>();
                final String dsId = obj.getDataSourceId();
                for (String token : tokens)
                {
                    if (!token.equals(dsId) && !"Root".equals(token))
                    {
                        paths.add(new XPathElement(token));
                    }
                }
                final XPathElement[] elements = paths.toArray(new XPathElement[paths.size()]);
                if (elements.length > 0)
                {
                    return PathUtils.createXPath(elements);
                }
                else
                {
                    return "";
                }
            }
            else
            {
                // Schema-mode ids are used as paths unchanged.
                return nodeId;
            }
        }

    }

    /**
     * Renders the metric label, parent label and visibility columns for rows whose model value is
     * a TreeNode; any other value renders nothing.
     */
    private class LabelColumnCellRenderer implements TableCellRenderer
    {

        public void render(@NotNull final Table table,
                           @Nullable final Object object,
                           @NotNull final Appendable out,
                           @NotNull final RenderContext renderContext,
                           final int row,
                           final int column,
                           @NotNull final RenderConfig renderConfig)
                throws IOException
        {
            if (object instanceof TreeNode)
            {
                final String nodeId = ((TreeNode) object).getUniqueId();
                final String metricPath = metricSelectionModel.getPathFromNodeId(nodeId);
                final int metricIndex = getMetricIndex(metricPath);
                String displayName = null;

                // optionsMap holds only paths taken from metrics, so whenever options is non-null,
                // metricIndex is non-negative.
                MetricOptions options = optionsMap.get(metricPath);
                // The visibility cell shows a localized show or hide taken from the metric's
                // config object; without options or a config object the cell is empty.
                if (column == 3)
                {
                    if (options != null && !metricOptions.isEmpty() && metricIndex < metricOptions.size())
                    {
                        ConfigDataObject metricPropConfig = metricOptions.get(metricIndex);
                        if (metricPropConfig != null)
                        {
                            displayName = metricPropConfig.getBoolean(VISIBLE) ?
                                          I18N.getString(renderContext.getLocale(), "show") :
                                          I18N.getString(renderContext.getLocale(), "hide");
                        }
                    }
                    if (displayName == null)
                    {
                        displayName = "";
                    }
                }
                else
                {
                    List<String[]> labels = (options == null) ? null : (column == 1 ? options.getMetricLabels() : options.getParentLabels());
                    if (labels != null && !labels.isEmpty())
                    {
                        // A single choice is written as plain text, with no span.
                        if (labels.size() == 1)
                        {
                            displayName = labels.get(0)[1];
                        }
                        else
                        {
                            // With several choices the default is the first for the metric column
                            // and the second for the parent column, replaced by the choice whose
                            // id equals the stored level. Example: choices [("0", "cpu"), ("1",
                            // "host")] in column 2 show cpu with a stored level of "0", and host
                            // with no stored level.
                            displayName = labels.get(column == 1 ? 0 : 1)[1];
                            if (!metricOptions.isEmpty() && metricIndex < metricOptions.size())
                            {
                                ConfigDataObject metricPropConfig = metricOptions.get(metricIndex);
                                if (metricPropConfig != null)
                                {
                                    String metricLabelLevels = metricPropConfig.getString(column == 1 ? METRIC_LABEL_LEVELS : PARENT_LABEL_LEVELS);
                                    if (metricLabelLevels != null)
                                    {
                                        for (String[] label : labels)
                                        {
                                            if (label[0].equals(metricLabelLevels))
                                            {
                                                displayName = label[1];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // A label with several choices is wrapped in a span only for
                            // selectable rows, and the early return skips the plain write below.
                            if (model.isSelectable(object, renderContext))
                            {
                                out.append("<span>").append(StringEscapeUtils.escapeHtml(displayName)).append("</span>");
                            }
                            return;
                        }
                    }
                    else
                    {
                        displayName = "";
                    }
                }
                out.append(StringEscapeUtils.escapeHtml(displayName));
            }
        }

    }

    /**
     * Per-metric choices built by initialize: each list holds id/text pairs for the label selects,
     * and visible holds the visibility read at that time.
     */
    private static class MetricOptions
    {

        private List<String[]> metricLabels;
        private List<String[]> parentLabels;
        private boolean visible;

        public MetricOptions(final List<String[]> metricLabels,
                             final List<String[]> parentLabels,
                             final boolean visible)
        {
            this.metricLabels = metricLabels;
            this.parentLabels = parentLabels;
            this.visible = visible;
        }

        public List<String[]> getMetricLabels()
        {
            return metricLabels;
        }

        public List<String[]> getParentLabels()
        {
            return parentLabels;
        }

        public boolean isVisible()
        {
            return visible;
        }

    }
}
