/*
 * Controls the editor screen of a wrapper portlet that shows a list of metrics through a nested
 * chart view, chosen by a component id and a mode. renderBody works out the height, the list
 * filter and the common metric type, then writes a client-side MetricsWrapperEditor constructor
 * call before the base class and renderTabs emit the mode, metrics and options panels. Action
 * handlers save the config and edit its "metrics" and "metricOptions" lists, which are kept
 * aligned by position. They then notify the component and name a part to redraw. createEditor
 * snapshots the nested view's config into oldPortletConfig, which revertChanges later copies back.
 * The updateActions map links chart modes to flow action keys, and createActionInputs and
 * clearActionInputs use it to add and remove context inputs on the view and its nested view.
 */
package com.raldaro.wcf.components.portal.wrapper;

import com.raldaro.wcf.components.portal.components.MetricsSelector;
import com.raldaro.wcf.components.portal.components.PortletUtils;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.components.portal.data.DataPortletEditor;
import com.raldaro.wcf.components.portal.data.MetricsPortletEditor;
import com.raldaro.wcf.components.portal.data.MetricsPortletHelper;
import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.StringArrayOptionsModel;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller part of Metrics Wrapper editor screen
 */
public class MetricsWrapperEditor extends DataPortletEditor {

    /**
     * Action name under which processTreeSelectAction is registered.
     */
    protected static final String TREE_ON_SELECT = "treeOnSelect";
    private static final Log LOG = LogFactory.getLog(MetricsWrapperEditor.class);
    private static final String SET_MODE = "setMode";
    private static final String UPDATE_LABEL = "updateLabel";
    /**
     * Also used as the HTML target id of the labels fragment in renderLabelSelections.
     */
    private static final String PORTLET_AND_LABELS = "singleMetricLabels";
    private static final String PORTLET_AND_MODE_EDITOR = "modeEditor";
    private static final String METRICS = "metrics";
    private static final String METRIC_OPTIONS = "metricOptions";

    /**
     * Looked up once when the class loads; supplies the tab titles and the label texts of the
     * metrics table.
     */
    private static final I18n MW_I18N = ComponentManager.getViewComponentInfo("wcf.metrics-wrapper").getI18n();

    /**
     * The tab ids are suffixes; renderTabs prefixes them with guid to build the ids of the
     * matching panel elements.
     */
    private static final List<TabInfo> TABS = Arrays.asList(
            new TabInfo("_mode", MW_I18N, "displayType"),
            new TabInfo("_metrics", MW_I18N, "metrics"),
            new TabInfo("_options", MW_I18N, "options")
    );

    /**
     * Maps a chart mode to a map of flow action id to generated context key. All four chart modes
     * share one map instance, so changing it for one mode changes it for all four.
     */
    protected Map<String, Map<String, String>> updateActions = new HashMap<String, Map<String, String>>();
    /**
     * Value and message-key pairs for the visibility select; the labels are resolved through
     * MW_I18N.
     */
    private String[][] visibilityOptions = {{"true", "show"}, {"false", "hide"}};

    /**
     * Built on first use by getMetricSelector and null until then, so getComponent and
     * processField check it before use.
     */
    private MetricsSelector selector;
    private MetricsPortletEditor editor;
    /**
     * Copy of the nested view's configuration taken in createEditor; revertChanges writes it back.
     */
    private ConfigDataObject oldPortletConfig;
    /**
     * Set by renderBody; renderLabelSelections uses it to choose between the list fragment and the
     * table-rows fragment.
     */
    private TypeInfo typeInfo;

    private List<RuntimeValue> metrics = new ArrayList<RuntimeValue>();
    /**
     * The view context's "inputObject". An EmbeddedQueryRuntimeValue here adds a filter tab, and
     * removeObject sets this to null when that input is removed.
     */
    private RuntimeValue inputRv;
    /**
     * Height in pixels shown in the height field; renderBody uses 300 when the window has no
     * height.
     */
    private int viewHeight;
    /**
     * Height captured at render time, so that revertChanges can put it back.
     */
    private int oldViewHeight;
    /**
     * Non-null only when the constructor added the filter tab; renderBody removes it again if no
     * filter exists.
     */
    private TabInfo filterTab;

    /**
     * The filter tab is added after the three fixed tabs and before the common tabs, so it sits
     * between "options" and the shared tabs.
     */
    public MetricsWrapperEditor(@NotNull final CustomizablePortlet portlet) {
        super(portlet);
        inputRv = (RuntimeValue) portlet.getViewComponent().getView().getContext().get("inputObject");
        tabs.addAll(TABS);

        final Map<String, String> selectMap = new HashMap<String, String>();
        selectMap.put("metricSelection", "selectedMetric");
        updateActions.put("plot", selectMap);
        updateActions.put("area", selectMap);
        updateActions.put("stacking-area", selectMap);
        updateActions.put("bar", selectMap);

        // Initial metric list, read from the config; action handlers replace it from the config
        // again later.
        this.metrics = config.getList(METRICS);

        if (inputRv instanceof EmbeddedQueryRuntimeValue) {
            filterTab = new TabInfo("_filter", Constants.I18N, "filter");
            tabs.add(filterTab);
        }
        addCommonTabs();
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull final String componentId) {
        // Requests aimed at the tree selector's id go to the selector; all other ids go to the
        // base class.
        if (selector != null && selector.getId().equals(componentId)) {
            return selector;
        }
        return super.getComponent(componentId);
    }

    @Override
    @NotNull
    public Map<String, String> getUpdateActions() {
        // An unknown or null mode gives a fresh empty map, so callers never receive null.
        final Map<String, String> modeUpdateActions = updateActions.get(config.getString("mode"));
        if (modeUpdateActions != null) {
            return modeUpdateActions;
        }
        return new HashMap<String, String>();
    }

    @Override
    protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {
        final Length height = portlet.getViewComponent().getWindowSize().getHeight();
        // For example, a window with no height shows 300; a height of 450 shows 450. The same
        // value is stored for revert.
        viewHeight = height == null ? 300 : height.getValue();
        oldViewHeight = viewHeight;

        // Recomputed on every render; a null result leads to the filter tab being dropped below.
        this.advancedFilter = getListFilter(renderContext, inputRv);

        final ViewComponent viewComponent = portlet.getViewComponent();
        renderContext.pushViewComponent(viewComponent);

        final String currentMode = config.getString("mode");
        final String componentId = config.getString("viewComponent");
        assert componentId != null : "The viewComponent property should not be null";

        final ProviderFromComponentEntity provider = new ProviderFromComponentEntity(viewComponent.getView());
        // When an input object exists, only it decides the common type; otherwise the type is
        // found from the metric list.
        typeInfo = findCommonType(
                renderContext, inputRv != null ? Collections.singletonList(inputRv) : metrics, provider);

        if (advancedFilter == null && filterTab != null) {
            tabs.remove(filterTab);
        }

        final Locale locale = renderContext.getLocale();
        final Writer scriptOut = renderContext.getScriptOut();
        // Argument order of the client constructor: element id, path, theme path, selected option
        // index, mode options, tab list, validators object, options object.
        scriptOut
                .append("new MetricsWrapperEditor('").append(elementId).append("', '").append(path)
                .append("', '");

        renderContext.getTheme().appendPath(scriptOut)
                .append("', '").append(String.valueOf(MetricOption.getOptionIndex(componentId, currentMode))).append("', ");
        MetricOption.renderOptions(scriptOut, locale, portlet.canPreview());

        scriptOut
                .append(", [");

        EditorUtils.renderTabs(scriptOut, locale, guid, tabs);

        scriptOut
                .append("], {");
        // Writes its entries inside the braces opened just above.
        renderValidators(renderContext);

        scriptOut
                .append("}, {");
        renderOptions(renderContext);

        scriptOut.append("})\n");

        // The base body is rendered while the portlet's view component is still pushed; the pop
        // afterwards matches the push made earlier in this method.
        super.renderBody(renderContext);
        renderContext.popViewComponent();
    }

    @Override
    public void renderValidators(@NotNull final RenderContext renderContext) throws IOException {
        final Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("height: [new ValidateRequired(), new ValidatePositiveInteger()]");

        if (advancedFilter != null) {
            scriptOut.append(", ");
            advancedFilter.renderValidators(renderContext);
        }
    }

    @Override
    protected void renderOtherFields(@NotNull final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();
        final boolean autoHeight = config.getBoolean("autoHeight");
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "height", "height");
        out.append("</td><td>");
        RenderUtils.renderCheckboxField(
                out, Constants.I18N, locale, "automatic", "autoHeight", null, null, autoHeight, false, (String[][]) null);
        // autoHeight is passed as the text input's flag, so the field's state follows the stored
        // checkbox value.
        RenderUtils.renderTextInput(out, "height", "5", String.valueOf(viewHeight), autoHeight, (String[][]) null);
        out.append("</td></tr>");
    }

    @Override
    protected void renderTabs(@NotNull final RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        final String componentId = config.getString("viewComponent");
        assert componentId != null : "The viewComponent property should not be null";

        // Empty container for the display-type panel; its id is guid plus "_mode", matching the
        // first tab.
        out.append("<div id=\"").append(guid).append("_mode\"></div>");

        // The plain label table is used when any metric is a data object or a context value
        // without a path, or when there is no input object. Otherwise the tree selector is used.
        if (isMixedMetrics() || inputRv == null) {
            out.append("<table id=\"").append(guid).append("_metrics\" class=\"objects\">");
            renderMetricLabels(renderContext);
            out.append("</table>");
        } else {
            out.append("<div id=\"").append(guid).append("_metrics\" style=\"height: 316px\">");
            getMetricSelector(renderContext).render(renderContext);
            out.append("</div>");
        }
        out.append("<div id=\"").append(guid).append("_options\" class=\"optionsPanel\">");
        // createEditor runs before renderModeEditor so that the editor and the oldPortletConfig
        // snapshot match the current mode.
        createEditor(renderContext);
        renderModeEditor(renderContext);
        out.append("</div>");

        super.renderTabs(renderContext);
    }

    @ProcessAction("submitChanges")
    @Override
    public String submitChanges(final ActionContext actionContext) throws IOException {
        // The filter fields are read first, and the resulting query is stored on the input object
        // before the base class submits.
        if (advancedFilter != null && inputRv != null) {
            advancedFilter.processFields(actionContext);
            ((EmbeddedQueryRuntimeValue) inputRv).setQuery(filterQueryModel.getFilterQuery());
        }

        return super.submitChanges(actionContext);
    }

    @ProcessAction("revertChanges")
    @Override
    public String revertChanges(final ActionContext actionContext) {
        // The actions editor is reverted, and update actions are wrapped again, even when there
        // are no saved changes.
        if (actionsEditor != null) {
            actionsEditor.revertChanges(actionContext);
            wrapUpdateActions();
        }
        // With no saved config there is nothing to restore, and no part is named.
        if (oldConfig == null) {
            return null;
        }
        // Restores the properties, the height and the window size in that order, so
        // updateWindowSize sees the restored autoHeight and height.
        config.loadProperties(oldConfig);
        viewHeight = oldViewHeight;
        updateWindowSize(config.getBoolean("autoHeight"));

        final String componentId = config.getString("viewComponent");
        final String mode = config.getString("mode");
        assert componentId != null;
        assert mode != null;
        // The nested config is restored only when the snapshot's type namespace ends with the
        // current component id. It is restored as a fresh copy, so the snapshot itself is never
        // handed to the view.
        if (oldPortletConfig.getType().getNamespace().endsWith(componentId)) {
            final View nestedView = MetricsWrapper.checkViewForMode(actionContext, config, componentId, mode);
            final ConfigDataObject cdo = new ConfigDataObjectImpl(oldPortletConfig.getType());
            ConfigDataUtils.copy(cdo, oldPortletConfig);
            nestedView.setConfiguration(cdo);
        }
        notifyComponent(actionContext);
        // Clearing oldConfig makes a second revert return null at the check above.
        oldConfig = null;

        actionContext.setPart("refresh");
        return portlet.getPath();
    }

    @Override
    protected void processField(@NotNull final ComponentContext componentContext, @NotNull final String name, @Nullable final String value) {
        if (selector != null && name.startsWith(selector.getId())) {
            // Handled by TreeSelector
        } else if ("title".equals(name)) {
            // A blank title is stored as null.
            config.set("title", StringUtils.trimToNull(value));
        } else if ("autoHeight".equals(name)) {
            // A checkbox sends a value only when it is checked, so the field's presence means
            // true.
            final boolean autoHeight = value != null;
            config.set("autoHeight", autoHeight);
            updateWindowSize(autoHeight);
        } else if ("height".equals(name)) {
            // Integer.valueOf throws NumberFormatException for null or non-numeric text. Setting a
            // height also turns automatic height off in the window.
            viewHeight = Integer.valueOf(value);
            updateWindowSize(false);
        } else if (actionsEditor != null && name.startsWith(actionsEditor.getGuid())) {
            actionsEditor.processField(componentContext, name, value);
        } else if (editor != null) {
            refreshPreview = true;
            editor.processField(componentContext, name, value);
        }
    }

    @ProcessAction(TREE_ON_SELECT)
    public String processTreeSelectAction(@NotNull final ActionContext actionContext) throws IOException {
        saveConfig();
        processSelectedMetrics();
        notifyComponent(actionContext);
        actionContext.setPart(PORTLET_AND_LABELS);
        return path;
    }

    @ProcessAction(SET_MODE)
    public String setMode(final ActionContext actionContext) {
        saveConfig();
        final MetricOption option = getOption(actionContext);
        final String componentId = option.getComponentId();
        final String mode = option.getMode();

        config.set("viewComponent", componentId);
        config.set("mode", mode);
        createEditor(actionContext);
        notifyComponent(actionContext);
        actionContext.setPart(PORTLET_AND_MODE_EDITOR);
        return path;
    }

    @ProcessAction(UPDATE_LABEL)
    public String updateLabel(final ActionContext actionContext) {
        final String name = actionContext.getParameter("name");
        final String value = actionContext.getParameter("value");
        final String indexStr = StringUtils.trimToNull(actionContext.getParameter("index"));
        final List<ConfigDataObject> metricOptions = config.getList(METRIC_OPTIONS);

        final int index = indexStr == null ? 0 : Integer.parseInt(indexStr);
        if (metricOptions.isEmpty() || index >= metricOptions.size()) {
            return null;
        }
        saveConfig();

        final ConfigDataObject metricInfo = metricOptions.get(index);
        if ("visibility".equals(name)) {
            metricInfo.set("visible", Boolean.valueOf(value));
        } else if ("metricLabel".equals(name)) {
            // "0" is the metric label default used by renderMetricLabels, so it is stored by
            // unsetting the key. For example, choosing "0" removes metricLabelLevels and the table
            // shows "0" again.
            if ("0".equals(value)) {
                metricInfo.unset("metricLabelLevels");
            } else {
                metricInfo.set("metricLabelLevels", value);
            }
        } else {
            // Any other name is treated as parentLabel; the assert fires only when assertions are
            // enabled.
            assert "parentLabel".equals(name) : "Unknown field: " + name;
            // "1" is the parent label default, so it is unset rather than stored.
            if ("1".equals(value)) {
                metricInfo.unset("parentLabelLevels");
            } else {
                metricInfo.set("parentLabelLevels", value);
            }
        }

        notifyComponent(actionContext);
        // With a preview open, only the preview part is redrawn; otherwise the whole portlet is
        // refreshed.
        if (portletPreview != null) {
            actionContext.setPart("preview");
            return path;
        }

        actionContext.setPart("refresh");
        return portlet.getPath();
    }

    @ProcessAction("removeObject")
    public String removeObject(final ActionContext actionContext) {
        saveConfig();

        final int index = Integer.parseInt(actionContext.getParameter("index"));
        metrics = config.getList(METRICS);

        // List.remove throws IndexOutOfBoundsException for an index outside the list.
        final RuntimeValue runtimeValue = metrics.remove(index);
        if (runtimeValue instanceof ContextRuntimeValue) {
            final String inputKey = ((ContextRuntimeValue) runtimeValue).getInputKey();
            // Removing the input object also removes it from the view context, clears inputRv and
            // drops the filter tab, which only applies to that input.
            if ("inputObject".equals(inputKey)) {
                portlet.getViewComponent().getView().getContext().remove(inputKey);

                inputRv = null;
                // An explicit iterator allows removal during iteration without a
                // ConcurrentModificationException.
                for (final Iterator<TabInfo> iterator = tabs.iterator(); iterator.hasNext(); ) {
                    TabInfo tab = iterator.next();
                    if("_filter".equals(tab.getId())) {
                        iterator.remove();
                    }
                }
            }
        }
        final List<ConfigDataObject> metricOptions = config.getList(METRIC_OPTIONS);
        // The option is removed only when one exists at that index, because the options list can
        // be shorter than the metrics list.
        if (!metricOptions.isEmpty() && index < metricOptions.size()) {
            metricOptions.remove(index);
        }

        notifyComponent(actionContext);
        if (portletPreview != null) {
            actionContext.setPart("preview");
            return path;
        }

        actionContext.setPart("refresh");
        return portlet.getPath();
    }

    @RenderPart(PORTLET_AND_MODE_EDITOR)
    public void renderModePanels(final FragmentContext fragmentContext) throws IOException {
        final String componentId = config.getString("viewComponent");
        assert componentId != null : "The viewComponent property should not be null";

        final Writer out = fragmentContext.getOut();
        PanelHelper.renderPartStart(fragmentContext);

        if (portletPreview != null) {
            portletPreview.renderPartPreview(fragmentContext, true);
        }

        out.append("<html target=\"").append(guid).append("_options\"><![CDATA[");
        renderModeEditor(fragmentContext);
        out.append("]]></html>\n");

        portlet.renderTitleIfChanged(fragmentContext, false, true);
        portlet.renderContentsIfChanged(fragmentContext, false);
        PanelHelper.renderPartFinish(fragmentContext);
    }

    @RenderPart(PORTLET_AND_LABELS)
    public void renderLabelSelections(final FragmentContext fragmentContext) throws IOException {
        final Writer out = fragmentContext.getOut();
        PanelHelper.renderPartStart(fragmentContext);

        if (typeInfo != null && typeInfo.isList()) {
            out.append("<html target=\"").append(PORTLET_AND_LABELS).append("\"><![CDATA[");
            getMetricSelector(fragmentContext).renderLabelsFragment(fragmentContext);
            out.append("]]></html>");
        } else {
            out.append("<html-table><![CDATA[");
            getMetricSelector(fragmentContext).renderTableRowsFragment(fragmentContext);
            out.append("]]></html-table>");
        }

        portlet.renderTitleIfChanged(fragmentContext, false, true);
        portlet.renderContentsIfChanged(fragmentContext, false);
        PanelHelper.renderPartFinish(fragmentContext);
    }

    /**
     * Writes one row per metric: a remove icon, a metric label select, a parent label select and a
     * visibility select. Options are matched to metrics by position, and metrics without options
     * get the defaults.
     */
    private void renderMetricLabels(@NotNull final RenderContext renderContext) throws IOException {
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();
        final List<ConfigDataObject> metricOptions = config.getList(METRIC_OPTIONS);

        if (metrics.isEmpty()) {
            out.append("<tr><td>").append(MW_I18N.getHtmlString(locale, "noMetrics")).append("</td></tr>");
        } else {
            int i = 0;
            out.append("<thead><tr>")
                    .append("<th></th>")
                    .append("<th>").append(MW_I18N.getHtmlString(locale, "metricLabel")).append("</th>")
                    .append("<th>").append(MW_I18N.getHtmlString(locale, "parentLabel")).append("</th>")
                    .append("<th>").append(MW_I18N.getHtmlString(locale, "visibility")).append("</th>")
                    .append("</tr></thead>")
                    .append("<tbody>");
            for (RuntimeValue metricRV : metrics) {
                final DataPoint metricDP = metricRV.getDataPoint(renderContext);
                final Exception e = metricDP.getException();
                // A failed metric is only logged; its row is still rendered so it can be removed.
                if (e != null) {
                    LOG.warn("Error getting value of metric at index " + i, e);
                }

                out.append("<tr><td>")
                        .append("<img src=\"").append(renderContext.getContextPath()).append(renderContext.getTheme().getRequestUrl())
                        .append("/images/actions/deleteItem").append(renderContext.getUserAgent().getImageExt()).append("\" alt=\"\" title=\"")
                        .append(Constants.I18N.getHtmlString(locale, "remove"))
                        .append("\" class=\"remove\" onclick=\"BaseWrapperEditor.removeObject(this)\" ")
                        .append("onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\"/></td>");

                String metricLabelLevels = null;
                String parentLabelLevels = null;
                Boolean metricVisible = null;
                // Options may be fewer than metrics, or contain null entries; both cases fall back
                // to the defaults below.
                if (i < metricOptions.size()) {
                    final ConfigDataObject metricPropConfig = metricOptions.get(i);
                    if (metricPropConfig != null) {
                        metricLabelLevels = metricPropConfig.getString("metricLabelLevels");
                        parentLabelLevels = metricPropConfig.getString("parentLabelLevels");
                        metricVisible = metricPropConfig.getBoolean("visible");
                    }
                }
                // Blank or missing levels default to "0" for the metric label and "1" for the
                // parent label, matching the values updateLabel unsets.
                if (metricLabelLevels == null || metricLabelLevels.length() == 0) {
                    metricLabelLevels = "0";
                }
                if (parentLabelLevels == null || parentLabelLevels.length() == 0) {
                    parentLabelLevels = "1";
                }

                final List<String[]> metricLabels = new ArrayList<String[]>();
                final List<String[]> parentLabels = new ArrayList<String[]>();
                final ValueMetaData metaData = metricRV.getMetaData(
                        renderContext, new ProviderFromComponentEntity(portlet.getViewComponent().getView()), true);
                String[][] labelStyle = MetricsSelector.LABEL_SELECT_STYLE;
                // When the label options cannot be filled, a longer copy of the shared style array
                // gets a "title" entry with the labelNotFound text. The copy leaves the static
                // array unchanged for the other rows.
                if (!PortletUtils.fillLabelOptions(renderContext, metricDP, metricLabels, parentLabels, inputRv, metaData)) {
                    labelStyle = new String[MetricsSelector.LABEL_SELECT_STYLE.length + 1][];
                    System.arraycopy(MetricsSelector.LABEL_SELECT_STYLE, 0, labelStyle, 0, MetricsSelector.LABEL_SELECT_STYLE.length);
                    labelStyle[MetricsSelector.LABEL_SELECT_STYLE.length] = new String[]{"title", PORTAL_I18N.getString(locale, "labelNotFound")};
                }
                out.append("<td>");
                // The boolean argument is true when fewer than two label choices exist.
                RenderUtils.renderSelect(
                        out, locale, "metricLabel", metricLabelLevels, (OptionsModel) new StringArrayOptionsModel(null, metricLabels),
                        metricLabels.size() < 2, labelStyle);
                out.append("</td>");
                out.append("<td>");
                RenderUtils.renderSelect(
                        out, locale, "parentLabel", parentLabelLevels, (OptionsModel) new StringArrayOptionsModel(null, parentLabels),
                        parentLabels.size() < 2, labelStyle);
                out.append("</td>");
                out.append("<td>");
                RenderUtils.renderSelect(
                        out, locale, "visibility",
                        String.valueOf(metricVisible == null || metricVisible.booleanValue()),
                        (OptionsModel) new StringArrayOptionsModel(MW_I18N, visibilityOptions),
                        false, MetricsSelector.VISIBILITY_SELECT_STYLE);
                out.append("</td>");

                out.append("</tr>");
                i++;
            }
            out.append("</tbody>");
        }
    }

    /**
     * Throws NumberFormatException for a missing or non-numeric "option", and
     * IndexOutOfBoundsException for an index outside INSTANCES.
     */
    private static MetricOption getOption(final ComponentContext componentContext) {
        final int i = Integer.parseInt(componentContext.getParameter("option"));
        return MetricOption.INSTANCES.get(i);
    }

    /**
     * Requires viewComponent and mode in the config. The snapshot is a copy, while the editor
     * works on the nested view's live configuration, so edits change the view and leave
     * oldPortletConfig untouched.
     */
    private void createEditor(@NotNull final ComponentContext componentContext) {
        final String componentId = config.getString("viewComponent");
        assert componentId != null;
        final String mode = config.getString("mode");
        assert mode != null;

        final MetricsPortletHelper helper = MetricOption.findHelper(componentId, mode);
        assert helper != null : "Helper not found for " + componentId + '/' + mode;
        final View nestedView = MetricsWrapper.checkViewForMode(componentContext, config, componentId, mode);
        final ConfigDataObject cdo = nestedView.getConfiguration();
        oldPortletConfig = new ConfigDataObjectImpl(cdo.getType());
        ConfigDataUtils.copy(oldPortletConfig, cdo);
        editor = helper.createEditor(cdo, mode, componentContext.getUserModuleName());
    }

    private void renderModeEditor(@NotNull final RenderContext renderContext) throws IOException {
        // Without an editor, only a "noOptions" message is shown.
        if (editor == null) {
            final Writer out = renderContext.getOut();
            final Locale locale = renderContext.getLocale();
            out.append(MW_I18N.getHtmlString(locale, "noOptions"));
        } else {
            editor.render(renderContext);
        }
    }

    /**
     * The selector keeps the typeInfo and inputRv it was built with on first call. Each call
     * reloads the metrics and options from the config and initializes the selector again.
     */
    private MetricsSelector getMetricSelector(final RenderContext renderContext) {
        if (selector == null) {
            selector = new MetricsSelector(path, typeInfo, inputRv, true);
        }
        metrics = config.getList(METRICS);
        selector.initialize(renderContext, metrics, config.getList(METRIC_OPTIONS), new ProviderFromComponentEntity(portlet.getViewComponent().getView()));
        return selector;
    }

    /**
     * Keeps existing context metrics whose paths are still selected, in their original order and
     * with their options. New paths are appended with default options, in HashSet order. Other
     * metrics are dropped. For example, [p1, p2] with {p2, p3} selected gives [p2, p3] with
     * options [p2's, default].
     */
    private void processSelectedMetrics() {
        final Set<String> paths = new HashSet<String>();
        assert selector != null : "The selector should not be null";
        paths.addAll(selector.getSelectedPaths());

        final List<RuntimeValue> newMetrics = new ArrayList<RuntimeValue>();
        final List<ConfigDataObject> metricOptions = config.getList(METRIC_OPTIONS);
        final List<ConfigDataObject> newMetricOptions = new ArrayList<ConfigDataObject>();
        for (RuntimeValue rv : metrics) {
            if (rv instanceof ContextRuntimeValue) {
                final ContextRuntimeValue crv = (ContextRuntimeValue) rv;
                final String aPath = crv.getPath();
                if (paths.contains(aPath)) {
                    newMetrics.add(crv);
                    // Assumes metric options are aligned with metrics by position. indexOf takes
                    // the first equal value. Missing entries fall back to default options.
                    final int optionIndex = metrics.indexOf(crv);
                    newMetricOptions.add(optionIndex < metricOptions.size()
                            ? metricOptions.get(optionIndex) : PortletUtils.getDefaultMetricOption(config, crv));
                    // Removing the path means a second metric with the same path is dropped, and
                    // the path is not appended again as new.
                    paths.remove(aPath);
                }
            }
        }
        for (String aPath : paths) {
            // New metrics are context values on "inputObject" at the selected path.
            final ContextRuntimeValue rv = new ContextRuntimeValueImpl("inputObject", aPath);
            newMetrics.add(rv);
            newMetricOptions.add(PortletUtils.getDefaultMetricOption(config, rv));
        }
        metrics = newMetrics;
        config.set(METRICS, newMetrics);
        config.set(METRIC_OPTIONS, newMetricOptions);
    }

    /**
     * True as soon as one metric is a data object value, or a context value with no path; an empty
     * list gives false.
     */
    private boolean isMixedMetrics() {
        boolean mixedMetrics = false;
        for (RuntimeValue rv : metrics) {
            if (rv instanceof DataObjectRuntimeValue ||
                    rv instanceof ContextRuntimeValue && ((ContextRuntimeValue) rv).getPath() == null) {
                mixedMetrics = true;
                break;
            }
        }
        return mixedMetrics;
    }

    @Override
    protected void createActionInputs(ActionContext actionContext) {
        final ViewComponent vc = portlet.getViewComponent();
        final View view = vc.getView();
        final ComponentInfo info = ComponentManager.getViewComponentInfo(view.getComponentId());
        if (info == null) return;

        final Map<String, String> modeUpdateActions = updateActions.get(config.getString("mode"));

        if (modeUpdateActions != null && view.getFlow() != null) {
            final Flow flow = view.getFlow();
            final Collection<Action> flowActions = flow.getActions();
            for (Action flowAction : flowActions) {
                final String actionId = flowAction.getId();
                if (modeUpdateActions.containsKey(actionId)) {
                    final String neededKey = modeUpdateActions.get(actionId);
                    final String mappedKey = flowAction.getGeneratedContextMappings().get(neededKey);
                    final ValueMetaData metaData = info.getGeneratedContextKeyMetaData(actionId, neededKey,
                            view, new ProviderFromComponentEntity(view), actionContext);
                    // Without metadata the input type is unknown, so no input is added for that
                    // action.
                    if (metaData != null) {
                        final ContextInputImpl ci = new ContextInputImpl(mappedKey, metaData.getDataObjectType(),
                                metaData.getList(), TypedInput.Usage.internal, false);
                        view.addContextInput(ci);
                        if (vc instanceof MetricsWrapper) {
                            final MetricsWrapper mw = (MetricsWrapper)vc;
                            final ViewComponent nestedComponent = mw.getNestedComponent();
                            if (nestedComponent != null) {
                                MetricsWrapper.addContextInputToNestedView(nestedComponent.getView(), ci);

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void clearActionInputs(ActionContext actionContext) {
        final ViewComponent vc = portlet.getViewComponent();
        final View view = vc.getView();
        final ComponentInfo info = ComponentManager.getViewComponentInfo(view.getComponentId());
        if (info == null) return;

        final Flow flow = view.getFlow();
        if (flow == null) return;

        final Map<String, String> modeUpdateActions = updateActions.get(oldConfig != null ? oldConfig.getString("mode") : config.getString("mode"));

        if (modeUpdateActions == null) return;

        final Collection<Action> flowActions = flow.getActions();
        for (Action flowAction : flowActions) {
            final String actionId = flowAction.getId();
            if (modeUpdateActions.containsKey(actionId)) {
                final String neededKey = modeUpdateActions.get(actionId);
                final String mappedKey = flowAction.getGeneratedContextMappings().get(neededKey);
                view.getContextInputs().remove(mappedKey);
                if (vc instanceof MetricsWrapper) {
                    final MetricsWrapper mw = (MetricsWrapper)vc;
                    final ViewComponent nestedComponent = mw.getNestedComponent();
                    if (nestedComponent != null) {
                        nestedComponent.getView().getContextInputs().remove(mappedKey);
                    }
                }
            }
        }
    }

    /**
     * Keeps the width. reset = true clears the height so it is automatic; otherwise the height is
     * set to viewHeight.
     */
    private void updateWindowSize(final boolean reset) {
        final Window window = portlet.getViewComponent().getWindow();
        window.setSize(new Size(window.getSize().getWidth(), reset ? null : new Length(viewHeight)));
    }
}
