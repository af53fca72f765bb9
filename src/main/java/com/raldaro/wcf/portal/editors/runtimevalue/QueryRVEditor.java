/*
 * Edits a query-selection runtime value through an HTML form: a query picked from a filterable
 * tree-table of non-deprecated queries, a result path, a time-range key, a flag to iterate over
 * the first parameter and a flag to return only the first list object. postSetRenderData must run
 * before renderRVBody or renderPopup, because it builds the queries tree-table they use, plus a
 * properties tree and a time-range key list. renderRVBody writes the form rows and a client-side
 * QueryRVEditor script call. On submit, validate rejects a missing query id and updateRV copies
 * the request parameters back onto the value.
 */
package com.raldaro.wcf.portal.editors.runtimevalue;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.datasource.query.QueryNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.BaseDataSelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.QuerySelectionRuntimeValueImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.listview.ListView;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.tree.FilterableTreeContainer;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.components.tree.TreeModel;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModel;
import com.raldaro.wcf.portal.editors.models.DataPropertyTreeModelUpdater;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.models.AllQueriesModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryRVEditor extends AbstractRuntimeValueEditor<QuerySelectionRuntimeValue> {
    /**
     * Request parameter names shared by the rendered form and updateRV; "path" and "queryId" are
     * also used as literals in both places.
     */
    private static final String QUERY_PATH_NAME = "path";
    private static final String ITER_FIRST_PARAM_NAME = "iterFirstParam";

    private static final String TIME_RANGE_KEY_NAME = "timeRangeKey";
    private static final String RESULTS_INDEX_NAME = "resultsIndex";
    
    private static final String PROPERTIES_TREE_ID = "propertiesTree";
    private static final String TIME_RANGE_KEYS_LIST_ID = "timeRangeKeys";

    /**
     * Static, so every editor instance shares this one updater; it keeps no per-editor state.
     */
    private static final DataPropertyTreeModelUpdater DPTM_UPDATER = new DptmUpdater();

    /**
     * Null means the superclass offers every applicable edit mode; a non-null set limits
     * addParameterRvEditOptions to those modes.
     */
    private final Set<EditMode> editModes;

    /**
     * Assigned only in postSetRenderData; renderRVBody and renderPopup dereference it, so they
     * depend on that call having happened.
     */
    private LargeDataTreeTable queriesTree;

    public QueryRVEditor() {
        //editModes = null: all available edit modes will be allowed
        this(null);
    }

    public QueryRVEditor(@Nullable Set<EditMode> editModes) {
        super("rvQuery");
        this.editModes = editModes;
    }

    @Override
    protected boolean isExpectedClass(final Object value) {
        return value instanceof QuerySelectionRuntimeValue;
    }

    @Override
    protected QuerySelectionRuntimeValue createRV() {
        return new QuerySelectionRuntimeValueImpl();
    }

    @Override
    protected void postSetRenderData() {
        // Scopes the query list to the editor's module when there is one; with no module the
        // filter has no module scope.
        final NonDeprecatedEntityFilter<QueryEntity> filter;
        final Module module = this.rvEditMetaData.getModule();
        if (module == null) {
            filter = new NonDeprecatedEntityFilter<>();
        } else {
            filter = new NonDeprecatedEntityFilter<>(module);
        }
        final AllQueriesModel qModel = new AllQueriesModel(filter, true, false);

        // The tree id is prefixed with this editor's guid, so several editors on one page get
        // distinct table ids.
        this.queriesTree = new LargeDataTreeTable(this.path, getGuid() + "_queriesTree", qModel);
        this.queriesTree.getTableState().enabledFiltering();
        this.queriesTree.getTableState().setShowGrid(false);
        this.queriesTree.getTableSupport().setGenerateContainerDiv(false);
        // Caps the large-data scroll view at 10 visible rows.
        this.queriesTree.getTableState().getScrollBarState().setLargeDataVisibleRowLimit(10);
        // Automatic refresh is off; renderRVBody refreshes the model itself before writing the
        // script.
        this.queriesTree.getTableState().setRefreshOnRender(false);
        // Runs after the state settings above so that the check sees filtering already enabled.
        this.queriesTree.checkFilteringConfig();
        addComponent(this.queriesTree);

        // Filled by DPTM_UPDATER from the "query" request parameter, so it shows the properties of
        // the selected query's results type.
        final TreeModel propertiesTreeModel = new DataPropertyTreeModel(DPTM_UPDATER, true);
        final Tree propertiesTree = new Tree(path, PROPERTIES_TREE_ID, propertiesTreeModel);
        propertiesTree.setTreeNodeRenderer(new FilterableTreeContainer.NameRenderer());
        addComponent(propertiesTree);

        final ContextKeyProvider keyProvider = this.rvEditMetaData.getContextKeyProvider();
        // Lists the time-range keys supplied by the meta data's context key provider.
        final ListView<String> trKeysList = new ListView<>(path, TIME_RANGE_KEYS_LIST_ID, new TimeRangeKeysListModel(keyProvider));
        addComponent(trKeysList);
    }

    @Override
    public void validate(@NotNull final ActionContext actionContext, @NotNull final LogBuffer log) {
        // A null, empty or whitespace-only queryId logs one error and returns early, so
        // super.validate is skipped and no further errors are reported.
        final String queryId = actionContext.getParameter("queryId");
        if(StringUtils.trimToNull(queryId) == null) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "queryNotSelected"));
            return;
        }
        super.validate(actionContext, log);
    }

    @Override
    protected void renderRVBody(final RenderContext renderContext) throws IOException {
        final String queryId = this.valueToRender.getQuery();
        final String localPath = this.valueToRender.getPath();
        final boolean iterateOverFirstParameter = this.valueToRender.isIterateOverFirstParameter();
        final String timeRangeKey = this.valueToRender.getTimeRangeKey();
        // A results index of -1 means the whole list; any other value ticks the checkbox. updateRV
        // writes back only 0 or -1.
        final boolean alwaysReturnSingleObject = this.valueToRender.getResultsIndex() != -1;

        final Writer out = renderContext.getOut();
        final Locale locale = renderContext.getLocale();

        final CustomSettings settings = CustomSettings.getUserSettings(renderContext.getUserModuleName());
        // The option must be present and Boolean, since the cast is unboxed straight into a
        // primitive.
        final boolean showLegacyRvAttributes = (Boolean)settings.getOptions().get("showLegacyRvAttributes");

        // Stays null when no query is set, so the visible text field is written without a value
        // attribute.
        String queryName = null;
        if(queryId != null) {
            queryName = QueryManager.getQueryDisplayName(queryId, locale);
        }

        out.append("<tr><td colspan=\"2\"><label>").append(Constants.I18N.getHtmlString(locale, "queryRVLabel")).append("</label></td></tr>");
        out.append("<tr><td><label for=\"").append(this.guid).append("_query\">").append(Constants.I18N.getHtmlString(locale, "query")).append("</label></td>");
        // The hidden queryId field carries the id that is submitted, while the visible queryText
        // field shows only the display name. With no id, the value attribute is left out.
        out.append("<td><input type=\"hidden\" name=\"").append("queryId");
        if(queryId != null) {
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(queryId));
        }
        out.append("\"/>");

        // The size attribute's closing quote is deliberately left open; the optional value
        // attribute is spliced in before the quote is closed.
        out.append("<input type=\"text\" name=\"queryText\" id=\"").append(this.guid).append("_queryText\" class=\"dropDownField\" size=\"50");
        if(queryName != null) {
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(queryName));
        }
        out.append("\" autocomplete=\"off\"/></td></tr>");

        out.append("<tr><td><label for=\"").append(this.guid).append("_path\">").append(Constants.I18N.getHtmlString(locale, "path")).append("</label></td>");
        out.append("<td><input type=\"text\" name=\"").append(QUERY_PATH_NAME).append("\" id=\"").append(this.guid).append("_path\" class=\"dropDownField\" size=\"50");
        if(localPath != null) {
            out.append("\" value=\"");
            out.append(StringEscapeUtils.escapeHtml(localPath));
        }
        out.append("\" autocomplete=\"off\"/></td></tr>");

        out.append("<tr><td>");
        // Without legacy attributes the flag still round-trips as a hidden field: "true" when set,
        // or "" when not. updateRV trims "" to null and so reads it back as false.
        if(showLegacyRvAttributes) {
            RenderUtils.renderLabel(out, Constants.I18N, locale, "iterateOverFirstParameter", ITER_FIRST_PARAM_NAME, new Object[0]);
            out.write("</td><td>");
            RenderUtils.renderCheckbox(out, ITER_FIRST_PARAM_NAME, null, iterateOverFirstParameter, false, (String[][]) null);
            out.write("</td></tr><tr><td>");
        } else {
            RenderUtils.renderHidden(out, ITER_FIRST_PARAM_NAME, iterateOverFirstParameter ? "true" : "");
        }

        // May be null for an unknown or absent key, in which case the text field gets no value.
        final String timeRangeName = BaseDataSelectionRuntimeValue.getTimeRangeName(timeRangeKey, locale);
        out.append("<label for=\"").append(this.guid).append("_timeRange\">").append(Constants.I18N.getHtmlString(locale, "timeRangeToUse")).append("</label></td><td>");
        out.append("<input type=\"hidden\" name=\"").append(TIME_RANGE_KEY_NAME);
        if(timeRangeKey != null) {
            out.append("\" value=\"").append(StringEscapeUtils.escapeHtml(timeRangeKey));
        }
        out.append("\"/>");
        out.append("<input type=\"text\" name=\"timeRangeKeyText\" id=\"").append(this.guid).append("_timeRange\" class=\"dropDownField\" size=\"50");
        if(timeRangeName != null) {
            out.append("\" value=\"");
            out.append(StringEscapeUtils.escapeHtml(timeRangeName));
        }
        // Read-only, so only the hidden timeRangeKey field carries the submitted key.
        out.append("\" readonly=\"readonly\" autocomplete=\"off\"/>");
        out.append("</td></tr><tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "returnFirstListObject", RESULTS_INDEX_NAME, new Object[0]);
        out.write("</td><td>");
        RenderUtils.renderCheckbox(out, RESULTS_INDEX_NAME, null, alwaysReturnSingleObject, false, (String[][]) null);
        out.write("</td></tr>");

        renderRendererOptions(renderContext);

        // A TableModelException is swallowed so the form and script are still written with
        // whatever model state the table already holds.
        try {
            this.queriesTree.getTableState().refreshModel(renderContext);
        } catch (TableModelException ignored) {
        }

        final FilterForm form = this.queriesTree.getFilterForm();
        // Checked only when assertions are enabled; form.getPath() below needs a non-null form.
        assert form != null;
        // The script gets the guid, the editor path, a function returning the meta data's script
        // params, the tree path and the filter form path. If the script params are null,
        // Writer.append writes "null", so the function returns null.
        renderContext.getScriptOut().append("new QueryRVEditor('").append(this.guid).append("', '").append(this.path).append("', function(form) { return ");
        renderContext.getScriptOut().append(this.rvEditMetaData.getScriptParams());
        renderContext.getScriptOut().append(";}, '").append(this.queriesTree.getPath()).append("', '").append(form.getPath()).append("');\n");
    }

    /**
     * Renders the drop-down popup fragment that holds the whole queries table.
     */
    @RenderPart("showQueriesDropDownPopup")
    public void renderPopup(@NotNull final FragmentContext fragmentContext) throws IOException {
        // Locks on the table's lock object so concurrent fragment requests do not render the same
        // table at once.
        synchronized(this.queriesTree.getLockObject()) {
            final Writer out = fragmentContext.getOut();

            // The requested width is HTML-escaped and suffixed with "px"; for example, "300"
            // becomes "300px".
            final String width = StringEscapeUtils.escapeHtml(fragmentContext.getParameter("requestedWidth")) + "px";
            out.append("<div style=\"overflow: auto; width: ").append(width).append(";\" id=\"").append(this.queriesTree.getId()).append("_layout\">");
            this.queriesTree.renderWholeTable(fragmentContext);
            out.append("</div>");
        }
    }

    @Override
    protected void updateRV(final QuerySelectionRuntimeValue rv, final ComponentContext componentContext) {
        // An empty or missing queryId is stored as null rather than "".
        final String queryIdStr = componentContext.getParameter("queryId");
        String queryId = null;
        if (StringUtils.isNotEmpty(queryIdStr)) {
            queryId = queryIdStr;
        }
        rv.setQuery(queryId);

        final String pathStr = componentContext.getParameter("path");
        // The path gets the same empty-to-null mapping, e.g. "" becomes null and "a.b" stays
        // "a.b".
        final String queryPath = (pathStr == null || pathStr.length() == 0) ? null : pathStr;
        rv.setPath(queryPath);

        // An unchecked checkbox is not submitted, so absence gives -1 and any submitted value
        // gives 0.
        final String resultsIndexStr = componentContext.getParameter(RESULTS_INDEX_NAME);
        int resultsIndex = -1;
        if(resultsIndexStr != null) {
            resultsIndex = 0;
        }
        rv.setResultsIndex(resultsIndex);

        // Any non-blank value counts as true; the hidden field's "" and a missing parameter both
        // give false.
        final String iter1stParam = StringUtils.trimToNull(componentContext.getParameter(ITER_FIRST_PARAM_NAME));
        rv.setIterateOverFirstParameter(iter1stParam != null);
        
        // Stored as submitted, without the empty-to-null mapping used for query and path.
        final String timeRangeKey = componentContext.getParameter(TIME_RANGE_KEY_NAME);
        rv.setTimeRangeKey(timeRangeKey);

        setCommonRVAttributes(rv, componentContext);
    }
    
    /**
     * With no restriction the superclass logic applies; otherwise only the modes passed to the
     * constructor are offered.
     */
    @Override
    protected void addParameterRvEditOptions(final Object value, final boolean isUserModule, final Menu menu, final Locale locale) {
        //use all applicable edit modes unless restricted to the specified set (QueryRVEditor(Set<EditMode>))
        if(this.editModes == null) {
            super.addParameterRvEditOptions(value, isUserModule, menu, locale);
        } else {
            addRVEditOptions(value, this.editModes, menu, null, isUserModule, locale);
        }
    }

    /**
     * Loads the selected query's results type into the properties tree model. If the query is
     * missing or its type cannot be resolved, it logs a warning and leaves the model unchanged.
     */
    private static class DptmUpdater implements DataPropertyTreeModelUpdater {
        private static final Log LOG = LogFactory.getLog(DptmUpdater.class);

        @Override
        public void updateDataPropertyTreeModel(final DataPropertyTreeModel model, final ComponentContext componentContext) {
            final String queryName = componentContext.getParameter("query");
            if (StringUtils.isNotBlank(queryName)) {
                Query query;
                // Guaranteed by the isNotBlank check above; it only records that fact for null
                // analysis.
                assert queryName != null;
                try {
                    query = QueryManager.getQuery(queryName);
                } catch (QueryNotFoundException e) {
                    LOG.warn("path popup for queryRV not populated since failed to find query: " + queryName);
                    return;
                }
                try {
                    model.setData(query.getResultsType(), null, null, false);
                } catch (DataSourceException e) {
                    LOG.warn("resultType from query " + queryName + " could not be resolved");
                }
            }
        }
    }
}
