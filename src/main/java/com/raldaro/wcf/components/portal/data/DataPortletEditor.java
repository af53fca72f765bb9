/*
 * Edits a customizable portlet's view configuration in place, in a dialog with optional tabs for a
 * data filter, flow actions and a live preview. Before each change, saveConfig copies the
 * configuration into oldConfig so that revertChanges can restore it. Submitting or saving drops
 * that snapshot and stores the configuration through the view's container. Subclasses render their
 * own fields and apply each submitted field through processField. After each change the base class
 * notifies the portlet and view, then re-renders either the preview part or the whole portlet.
 * While the actions tab is rendered, update actions are unwrapped for editing, and they are
 * wrapped again on save or revert.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.SequenceReaction;
import com.raldaro.wcf.core.module.flow.impl.SequenceReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.UpdateReactionImpl;
import com.raldaro.wcf.core.module.runtimevalue.EmbeddedQueryRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilter;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.filterquery.AdvancedFilterQueryModel;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

public abstract class DataPortletEditor extends Dialog implements Container {
    public static final String ID = "wcf.portletEditor";
    private static final Log LOG = LogFactory.getLog(DataPortletEditor.class);
    /**
     * Makes the form's onsubmit return false, so the browser never posts the dialog form natively.
     */
    private static final String DLG_ATTRS[][] = {{"onsubmit", "return false"}};
    protected static final I18n PORTAL_I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    protected static final String PREVIEW = "preview";
    /**
     * Used only by cloneRv to deep-copy runtime values.
     */
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer("module", BaseRuntimeValue.class);
    protected final List<TabInfo> tabs = new ArrayList<TabInfo>();
    protected final CustomizablePortlet portlet;
    /**
     * This is the view's live configuration object, not a copy, so every edit reaches the portlet
     * at once.
     */
    protected ConfigDataObject config;
    /**
     * Snapshot of config taken by the first change since the last render, save or revert; null
     * means no snapshot is held.
     */
    protected ConfigDataObject oldConfig;
    protected AdvancedFilterQueryModel filterQueryModel;
    protected AdvancedFilter advancedFilter;
    protected PortletActionsEditor actionsEditor;
    protected PortletPreview portletPreview;
    /**
     * setProperty resets this to false before calling processField; when it is true afterwards and
     * a preview exists, only the preview part is re-rendered.
     */
    protected boolean refreshPreview;
    /**
     * True between unwrapUpdateActions and the next wrapUpdateActions, so unwrapping runs at most
     * once per wrap.
     */
    private boolean updateActionsUnwrapped;

    protected DataPortletEditor(@NotNull CustomizablePortlet portlet) {
        this(portlet, "configPortlet");
    }

    /**
     * Empty hook; processRemoveObject calls it when a removed object leaves a single object in
     * place of the list.
     */
    protected void init() {
    }

    protected DataPortletEditor(@NotNull CustomizablePortlet portlet, @NotNull String titleKey) {
        super(portlet.getPath(), ID, Constants.I18N, titleKey, null, DLG_ATTRS);
        this.portlet = portlet;
        // the editor works directly on the view's configuration
        config = portlet.getViewComponent().getView().getConfiguration();
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // Resolves the up to three optional child components by id; returns null when none is
        // present or none matches.
        if (advancedFilter != null && advancedFilter.getId().equals(componentId)) {
            return advancedFilter;
        }
        if (portletPreview != null && portletPreview.getId().equals(componentId)) {
            return portletPreview;
        }
        if (actionsEditor != null && actionsEditor.getId().equals(componentId)) {
            return actionsEditor;
        }

        return null;
    }

    @NotNull
    public Map<String, String> getUpdateActions() {
        // Maps action ids to the context key that wrapUpdateActions maps to itself; the default
        // empty map means no action is wrapped, and a new map is built on every call.
        return new HashMap<String, String>();
    }

    @Override
    protected void renderDialog(@NotNull RenderContext renderContext) throws IOException {
        // Each render drops the snapshot, so the next change snapshots the configuration as it was
        // shown.
        oldConfig = null;
        super.renderDialog(renderContext);
    }

    @ProcessAction("submitChanges")
    public String submitChanges(ActionContext actionContext) throws IOException {
        // Stores first, then notifies, then asks for the "refresh" part of the portlet path so the
        // whole portlet is redrawn.
        changeViewConfig(actionContext);
        notifyComponent(actionContext);
        actionContext.setPart("refresh");
        return portlet.getPath();
    }

    @ProcessAction("saveConfig")
    public String changeViewConfig(ActionContext actionContext) throws IOException {
        // The clear and create hooks bracket the actions editor's submit; wrapUpdateActions
        // re-adds the update reactions that rendering the tab removed, so the stored flow includes
        // them.
        if (actionsEditor != null) {
            clearActionInputs(actionContext);
            actionsEditor.submitChanges(actionContext);
            wrapUpdateActions();
            createActionInputs(actionContext);
        }

        // Saving commits the current state, so any pending snapshot is discarded before storing.
        oldConfig = null;
        ViewComponent viewComponent = portlet.getViewComponent();
        ((DataPortletContainer) viewComponent.getContainer()).store(actionContext);
        return null;
    }

    @ProcessAction("revertChanges")
    public String revertChanges(ActionContext actionContext) {
        if (actionsEditor != null) {
            actionsEditor.revertChanges(actionContext);
            wrapUpdateActions();
        }

        // Without a snapshot nothing has changed since the last render or save, so there is
        // nothing to restore and nothing to refresh.
        if (oldConfig == null) {
            return null;
        }
        // restore the properties in place, so the view keeps the same configuration object
        config.loadProperties(oldConfig);
        // Cleared so the next change takes a fresh snapshot.
        oldConfig = null;
        notifyComponent(actionContext);
        actionContext.setPart("refresh");
        return portlet.getPath();
    }

    @ProcessAction("setProperty")
    public String setProperty(ActionContext actionContext) {
        // Snapshots the configuration before the field is applied, so revertChanges can undo this
        // change.
        refreshPreview = false;
        saveConfig();

        String name = actionContext.getParameter("name");
        // Required; the assert checks this only when assertions are enabled.
        assert name != null : "Missing 'name' parameter";
        String value = actionContext.getParameter("value");
        processField(actionContext, name, value);
        // Fields whose name starts with the actions editor's guid belong to the actions tab; after
        // processField they trigger no notification or re-render.
        if (actionsEditor != null && name.startsWith(actionsEditor.getGuid())) {
            return null;
        }
        else {
            notifyComponent(actionContext);
            // A preview refresh targets this dialog's path with the PREVIEW part, which
            // renderPreviewPanel handles; otherwise the whole portlet is refreshed.
            if (portletPreview != null && refreshPreview) {
                actionContext.setPart(PREVIEW);
                return path;
            }
            else {
                actionContext.setPart("refresh");
                return portlet.getPath();
            }
        }
    }

    protected void addCommonTabs() {
        // The tab ids match the div ids that renderTabs writes (guid plus "_action", and guid plus
        // "_" plus PREVIEW, which gives "_preview"); actionsEditor stays null if the view has no
        // portal actions.
        if (portlet.hasFlow()) {
            tabs.add(new TabInfo("_action", Constants.I18N, "actions"));
            actionsEditor = getActionsEditor();
        }

        if (portlet.canPreview()) {
            tabs.add(new TabInfo("_preview", Constants.I18N, "preview"));
            portletPreview = new PortletPreview(guid + "_" + PREVIEW, path, true, null);
        }
    }

    /**
     * Applies one submitted field to config; setProperty and subclasses call it, and it may set
     * refreshPreview.
     */
    protected abstract void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value);

    protected void saveConfig() {
        // Only the first change after a reset is snapshotted, so a revert returns to the state
        // before that first change, not just one step back.
        if (oldConfig == null) {
            oldConfig = new ConfigDataObjectImpl(config.getType());
            ConfigDataUtils.copy(oldConfig, config);
        }
    }

    protected void notifyComponent(ActionContext actionContext) {
        ViewComponent viewComponent = portlet.getViewComponent();
        // Only DataPortlet instances get configurationUpdated; every view is touched and fires a
        // changed event with this editor as its source.
        if (viewComponent instanceof DataPortlet) {
            ((DataPortlet) viewComponent).configurationUpdated(actionContext);
        }

        View view = viewComponent.getView();
        view.touch();
        view.fireViewChangedEvent(this);
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();

        renderCommonFields(renderContext);

        // IE6 gets 16px of horizontal padding, and other browsers get 8px.
        boolean ie6 = UserAgent.CssLevel.ie6.equals(renderContext.getUserAgent().getCssLevel());
        // The tab panel container starts hidden with display: none.
        out.append("<div class=\"fieldBlock\" style=\"margin-left: -10px; margin-right: -10px;\"><div class=\"tabPanel\"></div>").
                append("<div class=\"tabPanelContainer\" style=\"overflow: auto; padding: 6px ")
                .append(ie6 ? "16px" : "8px")
                .append(" 4px; display: none\">");
        renderTabs(renderContext);
        out.append("</div></div>");
    }

    @Override
    protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        out.write("<input type=\"submit\" name=\"submitBtn\" value=\"");
        out.write(Constants.I18N.getHtmlString(renderContext.getLocale(), "apply"));
        out.write("\" />");
    }

    @Override
    protected void renderCancelButton(@NotNull RenderContext renderContext) throws IOException {
        RenderUtils.renderButton(renderContext.getOut(), Constants.I18N, renderContext.getLocale(), "cancel", "cancel", "", false, null);
    }

    @RenderPart(PREVIEW)
    public void renderPreviewPanel(@NotNull FragmentContext fragmentContext) throws IOException {
        PanelHelper.renderPartStart(fragmentContext);
        if (portletPreview != null) {
            portletPreview.renderPartPreview(fragmentContext, true);
        }
        // After the preview, the portlet's title and contents are re-rendered when they have
        // changed, so the page matches the preview.
        portlet.renderTitleIfChanged(fragmentContext, false, true);
        portlet.renderContentsIfChanged(fragmentContext, false);
        PanelHelper.renderPartFinish(fragmentContext);
    }

    protected void renderCommonFields(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        ConfigType type = config.getType();
        String title = "";
        // The title may be a runtime value evaluated in the render context or a plain String; any
        // other value, or a failed evaluation, leaves it empty.
        Object obj = config.get("title");
        if (obj instanceof RuntimeValue) {
            try {
                title = (String) ((RuntimeValue) obj).getValue(renderContext);
            } catch (RuntimeValueException e) {
                LOG.error("error to evaluate the title property");
            }
        } else if (obj instanceof String) {
            title = (String) obj;
        }

        out.append("<table class=\"fieldTable\">");
        // The configuration type must define a "title" property, since its localized name labels
        // the input.
        ConfigProperty titleProperty = type.getProperty("title");
        out.append("<tr><td>");
        RenderUtils.renderLabel(out, titleProperty.getName(locale), "title");
        out.append("</td><td>");
        RenderUtils.renderTextInput(out, "title", "40", title, false, null);
        out.append("</td></tr>");


        // Subclass rows are written inside the same table, after the title row.
        renderOtherFields(renderContext);

        out.append("</table>");
    }

    protected void renderOtherFields(@NotNull RenderContext renderContext) throws IOException {
        // do nothing
    }

    protected void renderTabs(@NotNull RenderContext renderContext)
            throws IOException {
        Writer out = renderContext.getOut();
        if (advancedFilter != null) {
            out.append("<div id=\"").append(guid).append("_filter")
                    .append("\" style=\"height: ").append(advancedFilter instanceof CollapsibleListDataFilter ? "40" : "18.5").append("em\">");
            advancedFilter.render(renderContext);
            out.append("</div>");
        }

        if (actionsEditor != null) {
            out.append("<div id=\"").append(guid).append("_action").append("\" style=\"margin: 0 10px 5px;\">");
            // Unwrapping first shows the user's own reactions in the editor without the injected
            // update step; the flag stops a second render from stripping a reaction that is itself
            // a sequence.
            unwrapUpdateActions();
            actionsEditor.render(renderContext);
            out.append("</div>");
        }
        if (portletPreview != null) {
            // The preview's root component is refreshed from the current view component before
            // rendering, and a script line sets up the client-side PreviewLayout for that id.
            portletPreview.updateRootComponent(renderContext, portlet.getViewComponent());
            renderContext.getScriptOut().append("new PreviewLayout('").append(portletPreview.getId()).append("');\n");
            out.append("<div id=\"").append(portletPreview.getId()).append("\" style=\"height: 316px\">");
            portletPreview.renderRootComponent(renderContext);
            out.append("</div>");
        }
    }

    @Nullable
    protected  AdvancedFilter getListFilter(@NotNull ComponentContext componentContext,
                                                           @Nullable Object dataObject) {
        // Reset first, so filterQueryModel is null whenever no filter is returned.
        filterQueryModel = null;
        if (!(dataObject instanceof EmbeddedQueryRuntimeValue)) {
            return null;
        }
        EmbeddedQueryRuntimeValue eqrv = ((EmbeddedQueryRuntimeValue) dataObject);
        // The first parameter of the embedded query is the runtime value that yields the data
        // objects, and its metadata supplies the data type.
        Object crv = eqrv.getParameters().get(0);

        assert crv instanceof RuntimeValue : "Incorrect assumption that the param is not rv";


        View currentView = portlet.getViewComponent().getView();
        ProviderFromComponentEntity provider = new ProviderFromComponentEntity(currentView);

        ValueMetaData metaData = ((RuntimeValue) crv).getMetaData(componentContext, provider, true);
        Type dataType = metaData.getDataObjectType();

        filterQueryModel = new AdvancedFilterQueryModel();
        FilterQuery filterQuery = eqrv.getQuery();
        // The query object from eqrv is changed in place; its selection type is set only when a
        // type is known.
        if (dataType != null) {
            filterQuery.setSelectionType(dataType);
        }
        filterQueryModel.setFilterQuery(filterQuery);
        filterQueryModel.setDataType(dataType);

        // A type with a "name" property gets a CollapsibleListDataFilter, which also receives
        // eqrv; any other type, or no type, gets a plain AdvancedFilter.
        return dataType != null && dataType.findProperty("name") != null ?
                new CollapsibleListDataFilter(getPath(), filterQueryModel, eqrv)
                :
                new AdvancedFilter(getPath(), filterQueryModel);
    }

    protected PortletActionsEditor getActionsEditor() {
        // Created lazily once; while the view has no portal actions it stays null, and the check
        // repeats on each call.
        if (actionsEditor == null) {
            ViewComponent viewComponent = portlet.getViewComponent();
            if (!viewComponent.getInfo().getPortalActions().isEmpty()) {
                actionsEditor = new PortletActionsEditor(viewComponent, portlet.getPath(), getPath());
            }
        }
        return actionsEditor;
    }

    protected void clearActionInputs(ActionContext actionContext) {
        // do nothing
    }

    protected void createActionInputs(ActionContext actionContext) {
        // do nothing
    }

    /**
     * Deep-copies through the JiBX serializer; null gives null, and a serialization failure
     * becomes an IllegalStateException.
     */
    protected static RuntimeValue cloneRv(@Nullable RuntimeValue srcRv) {
        if (srcRv == null) {
            return null;
        }

        try {
            return SERIALIZER.deepCopy(srcRv);
        } catch (JiBXException e) {
            throw new IllegalStateException("Error creating deep copy of the configuration", e);
        }
    }

    @Nullable
    public static TypeInfo findCommonType(@NotNull ComponentContext componentContext,
                                          @NotNull List<?> objects,
                                          @NotNull ContextKeyMetaDataProvider provider) {
        // The first runtime value that evaluates ends the loop and decides the result from its
        // metadata; plain objects and one level of lists are collected for the common type.
        List<Object> list = new ArrayList<Object>(objects.size());
        for (Object obj : objects) {
            if (obj instanceof RuntimeValue) {
                RuntimeValue rv = (RuntimeValue) obj;

                try {
                    // If getValue succeeds but getMetaData throws, obj keeps the evaluated value,
                    // which is then added below; if getValue throws, the runtime value itself is
                    // added.
                    obj = rv.getValue(componentContext);

                    ValueMetaData metaData = rv.getMetaData(componentContext, provider, true);
                    Type type = metaData.getDataObjectType();
                    // The result is marked multiple whatever the number of objects, and it is null
                    // when the metadata has no type.
                    return type == null ? null : new TypeInfo(type, true);
                }
                catch (RuntimeValueException e) {
                    LOG.warn("Error evaluating data object runtime value", e);
                }
            }

            if (obj instanceof List) {
                list.addAll((List) obj);
            } else {
                list.add(obj);
            }
        }

        Type type = TypeSupport.getCommonType(list);
        // Example: [a, [b, c]] flattens to three objects, so the common type is marked multiple; a
        // single plain object gives false.
        return new TypeInfo(type, (list.size() > 1));
    }

    protected void wrapUpdateActions() {
        // Resets the flag, so the next tab render unwraps again.
        updateActionsUnwrapped = false;
        Flow flow = portlet.getViewComponent().getView().getFlow();
        if (flow == null) {
            return;
        }
        for (Action action : flow.getActions()) {
            Reaction reaction = action.getReaction();
            if (reaction != null) {
                String actionId = action.getId();
                // Each listed action with a reaction gets a sequence with an update reaction first
                // and the original reaction second; unwrapUpdateActions later takes that second
                // element back out.
                if (getUpdateActions().containsKey(actionId)) {
                    SequenceReaction wrappingSequence = new SequenceReactionImpl();
                    wrappingSequence.addReaction(new UpdateReactionImpl());
                    wrappingSequence.addReaction(reaction);
                    action.setReaction(wrappingSequence);
                    String updateKey = getUpdateActions().get(actionId);
                    Map<String, String> genContextMappings = action.getGeneratedContextMappings();
                    // Adds an identity context mapping for the update key unless one already
                    // exists, so an existing mapping is kept.
                    if (!genContextMappings.containsKey(updateKey)) {
                        genContextMappings.put(updateKey, updateKey);
                    }
                }
            }
        }
    }

    protected void unwrapUpdateActions() {
        if (updateActionsUnwrapped) {
            return;
        }
        updateActionsUnwrapped = true;
        Flow flow = portlet.getViewComponent().getView().getFlow();
        if (flow == null) {
            return;
        }
        for (Action action : flow.getActions()) {
            Reaction reaction = action.getReaction();
            // Only sequences on listed actions are unwrapped; sequences with one reaction or none
            // are left as they are, and the context mapping added by wrapping stays.
            if (getUpdateActions().containsKey(action.getId()) && (reaction instanceof SequenceReaction)) {
                SequenceReaction wrappingSequence = (SequenceReaction) reaction;
                List<Reaction> sequenceReactions = wrappingSequence.getReactions();
                if (sequenceReactions.size() > 1) {
                    reaction = sequenceReactions.get(1);
                    action.setReaction(reaction);
                }
                
            }
        }
    }

    public void renderValidators(@NotNull RenderContext renderContext)
            throws IOException {
    }

    protected void renderOptions(@NotNull RenderContext renderContext)
            throws IOException {
        if (advancedFilter != null) {
            advancedFilter.renderOptions(renderContext, guid);
        }
    }

    protected String processRemoveObject(@NotNull ActionContext actionContext, @Nullable RuntimeValue dndRv) {
        if (dndRv == null) {
            return null;
        }

        ViewComponent vc = portlet.getViewComponent();
        saveConfig();

        // The "index" parameter must be present and numeric, or parseInt throws a
        // NumberFormatException.
        int index = Integer.parseInt(actionContext.getParameter("index"));

        // The first parameter of dndRv is the list runtime value; its parameters are copied, so
        // the removal only reaches it through setParameters.
        RuntimeValue listRv = (RuntimeValue) dndRv.getParameters().get(0);
        List<?> parameters = listRv.getParameters();
        List<Object> newParams = new ArrayList<Object>(parameters.size());
        newParams.addAll(parameters);
        newParams.remove(index);
        // Example: with three objects, removing index 1 leaves two, and the list is updated; with
        // two objects, removing index 0 leaves one, which becomes dndRv's only parameter, and init
        // runs again. Removing from one object leaves an empty list.
        if (newParams.size() == 1) {
            // a single remaining object replaces the list
            RuntimeValue rv = (RuntimeValue) newParams.get(0);
            dndRv.setParameters(Collections.singletonList(rv));
            init();
        }
        else {
            listRv.setParameters(newParams);
        }

        // The view component is pushed while its context is re-evaluated and the portlet is
        // notified, then popped; vc must be a DataPortlet for this cast.
        actionContext.pushViewComponent(vc);
        vc.evaluateContext(actionContext, false);
        ((DataPortlet) vc).configurationUpdated(actionContext);
        actionContext.popViewComponent();
        // With a preview, the preview's root is refreshed and only the PREVIEW part is redrawn;
        // otherwise the whole portlet is refreshed.
        if (portletPreview != null) {
            portletPreview.updateRootComponent(actionContext, vc);
            actionContext.setPart(PREVIEW);
            return path;
        }
        else {
            actionContext.setPart("refresh");
            return portlet.getPath();
        }
    }

    protected static void renderObjectsTab(@NotNull RenderContext renderContext,
                                           @NotNull String tabId,
                                           @Nullable RuntimeValue dndRv,
                                           @Nullable List<?> objects) throws IOException {
        Writer out = renderContext.getOut();
        out.append("<table cellpadding=\"4\" cellspacing=\"2\" id=\"").append(tabId).append("\" style=\"margin-top: 8px\" class=\"grid maximized objects\">");
        // For an embedded query, the rows come from its first parameter, either a list runtime
        // value's parameters or the single value; the objects argument is then ignored.
        if (dndRv instanceof EmbeddedQueryRuntimeValue) {
            RuntimeValue rv =  (RuntimeValue) dndRv.getParameters().get(0);
            assert rv != null : "Wrong assumption the embeddedQueryRuntimeValue does not have a parameter";
            renderObjects(renderContext, rv instanceof ListRuntimeValue ? rv.getParameters() : Collections.singletonList(rv));
        }
        else {
            renderObjects(renderContext, objects);
        }

        out.append("</table>");
    }

    private static void renderObjects(@NotNull RenderContext renderContext, @Nullable List<?> objects) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        // A null or empty list renders a single error-message row instead of objects.
        if (objects == null || objects.isEmpty()) {
            out.append("<tr><td><span class=\"errorMessage\">").append(PORTAL_I18N.getHtmlString(locale, "errorLoadingObject")).append("</span></td></tr>");
        }
        else {
            int i = 0;
            for (Object obj : objects) {
                // Only runtime values produce rows; other entries are skipped but still counted,
                // so the logged index matches the position in the list. A failed evaluation still
                // renders a row for a null object.
                if (obj instanceof RuntimeValue) {
                    Object object = null;
                    try {
                        object = ((RuntimeValue) obj).getValue(renderContext);
                    }
                    catch (RuntimeValueException e) {
                        LOG.warn("Error getting value of runtime binding at index " + i, e);
                    }

                    out.append("<tr><td style=\"text-align: center; width: 36px\">");
                    renderRemoveIcon(renderContext);
                    // The display text is HTML-escaped before it is written into the cell.
                    out.append("</td><td>").append(StringEscapeUtils.escapeHtml(ComponentUtils.getText(renderContext, object))).append("</td></tr>");
                }

                i++;
            }
        }
    }

    private static void renderRemoveIcon(@NotNull RenderContext renderContext) throws IOException {
        // The icon path joins the context path, the theme's request URL and the user agent's image
        // extension; clicking it calls BaseWrapperEditor.removeObject in the browser.
        renderContext.getOut().append("<img src=\"").append(renderContext.getContextPath()).
                append(renderContext.getTheme().getRequestUrl()).append("/images/actions/deleteItem").append(renderContext.getUserAgent().getImageExt()).
                append("\" alt=\"\" title=\"").
                append(Constants.I18N.getHtmlString(renderContext.getLocale(), "remove")).
                append("\" class=\"remove\" style=\"vertical-align: baseline\" onclick=\"BaseWrapperEditor.removeObject(this)\" onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\"/>"
        );
    }
}
