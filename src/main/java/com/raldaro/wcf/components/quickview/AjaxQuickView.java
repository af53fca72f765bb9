package com.raldaro.wcf.components.quickview;

import com.raldaro.wcf.components.questionanswer.MiniViewer;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.PlainTableFilterModel;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Ajax-side component that draws the QuickView tool
 */
@SuppressWarnings({"DuplicateThrows"})
public class AjaxQuickView extends BaseAjaxDelegate<QuickView> {
    
    private static final Log LOG = LogFactory.getLog(AjaxQuickView.class);

    private static final String SELECT_OBJECT = "selectObject";
    private static final String TOGGLE_FAQS = "toggleFAQs";
    private static final String EXPLORE = "explore";

    private static final String CONTENT_PART = "content";
    private static final String OBJECTS_TABLE_ID = "qvObjectsTable";

    private static final String AUTO_NAME_COLUMN = "autoNameColumnID";
    private static final String AUTO_STATE_COLUMN = "autoStateColumnID";
    private static final String SEVERITY_RENDERER = "system:wcf_common.severityNormal";

    
    private static final String FAQ_ID = "quickViewFAQ";


    @Nullable
    private AjaxDelegate currentContent;
    private ViewComponent currentContentView;
    private AjaxDelegate lastContent;

    private String currentObjectID;

    // The columns have fake IDs taken of the indices in the above list.
    private String[] columnNames;

    // The actual table used for displaying the objects in the left-side area
    private LargeDataTable objectsTable;
    // The (private) table model used for the above object table
    private ObjectsModel objectsModel;

    private MiniViewer faqViewer;

    /**
     * Constructor initializes the component
     * @param viewComponent the QuickView
     * @param container the container that we are in
     */
    public AjaxQuickView( @NotNull final QuickView viewComponent,
                          @NotNull final Container container )
    {
        super( viewComponent, container );

        // The FAQ viewer is built before initConfig and is kept across configuration changes; only
        // the table is rebuilt.
        faqViewer = new MiniViewer( FAQ_ID, path, viewComponent.getQuestionsModel(), this );

        initConfig();
    }

    @Override
    public void viewChanged(@NotNull final ViewEvent event)
    {
        super.viewChanged(event);
        // Rebuilds the column names, model and table, so the column set tracks the edited
        // configuration.
        initConfig();
    }

    private void initConfig() {
        final ConfigDataObject config = getConfiguration();
        final List<ConfigDataObject> columns = config.getList( "columns" );
        final List<String> names = new ArrayList<String>();

        // The first column contains an internal object state (bad, ok, error, etc) icon, not part of the configuration.
        names.add(AUTO_STATE_COLUMN);

        // The columns you see in the table that the user configures in the view editor are colX.
        int index = 0;
        for (final ConfigDataObject cdo : columns)
        {
            names.add("col" + index++);
        }

        // The last column is for the autoName.
        names.add(AUTO_NAME_COLUMN);

        // Must be set before the model is built, because the ObjectsModel constructor passes
        // columnNames to its superclass. The list always holds at least the state and name
        // columns.
        columnNames = names.toArray(new String[1]);
        objectsModel = new ObjectsModel();

        objectsTable = new LargeDataTable( path, OBJECTS_TABLE_ID )
        {
            @Override
            @NotNull
            protected String getJCObjectName()
            {
                return "QuickView.QuickViewTable";
            }
        };
        objectsTable.setTimestampProvider(this);
        objectsTable.getTableSupport().setContainerDivWidth("100%");
        objectsTable.setOption("allowColumnResizing", "false");
        objectsTable.setOption("allowReselection", "true");
        // The table does not refresh on render, because refreshTableModel refreshes it explicitly
        // before each render.
        final LargeDataTableState cTableState = objectsTable.getTableState();
        cTableState.setShowGrid(false);
        cTableState.setRefreshOnRender(false);
        cTableState.setModel(objectsModel);
        cTableState.enabledFiltering();
        final PlainTableFilterModel filterModel = (PlainTableFilterModel)cTableState.getFilterModel();
        assert filterModel != null;
        // Filter text is matched literally, with no regular expressions.
        filterModel.setRegexAllowed(false);
        filterModel.setSearchContextKey( "objects" );
        // Theoretically, this sorts the visible sorting icon; initially, it's the second column.
        cTableState.setSortColumn( 1 );
        // Try not to make it look sortable.
        TableColumn column = cTableState.getColumns().get( 0 );
        // Column 0 is the state icon column.
        column.setSortable(false);

    }

    @Override
    protected void renderComponent( @NotNull RenderContext renderContext )
            throws IOException {
        // The questions model is initialized before faqViewer renders further down.
        viewComponent.getQuestionsModel().contextInitialize( renderContext );

        // The model is refreshed before the table renders, so the restored selection and rows
        // appear in this render.
        refreshTableModel( renderContext );
        // This brings the summary delegate up to date before the title and content below read
        // currentContent.
        updateContent();

        //Create a javascript view.
        final Writer scriptOut = renderContext.getScriptOut();
        // Binds the client-side QuickView object to this component's body element and server path.
        scriptOut.append("new QuickView('").append( getGuid() ).append( "_componentBody" )
                .append("','").append( getPath() ).append( "');\n" );

        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();

        // ** Layout **
        // .questionViewer
        //   == objects list ==
        //   .objectsArea
        //     .questionTitle
        //     .objectsTable
        //     == FAQ toolbar/area ==
        //     .questionTitle
        //       .titleText
        //       .titleActions
        //         .toolbarButton
        //     .FAQsection
        //       FAQs (with their own toolbar)
        //   == summary area ==
        //   _summaryGroup
        //     .toolbar
        //       .summaryTitle
        //       .titleActions
        //         .exploreButton
        //     .answerContainer
        //       _summary

        out.append( "<div class=\"questionViewer quickView\">" );

        // == objects list ==
        out.append( "<div id=\"" ).append( getGuid() ).append( "_objects\" class=\"objectsArea\">");
        // .questionTitle
        out.append( "<div id=\"" ).append( getGuid() );
        out.append( "_objectsTitle\" class=\"questionTitle\">");
        String domainName = viewComponent.getDomainName(renderContext);
        // The domain name is HTML-escaped before it is written into markup.
        StringEscapeUtils.escapeHtml(out, domainName);
        out.append( "</div>" );
        // .objectsTable
        objectsTable.render( renderContext );

        // == FAQ toolbar/area ==
        out.append( "<div class=\"questionTitle\" style=\"position: relative;\">" )
                .append( "<div class=\"titleText\">" )
                .append( Constants.I18N.getHtmlString( locale, "FAQtitle", new Object[]{domainName} ) )
                .append( "</div>" )
                .append( "<div class=\"titleActions\">" );
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();
        String action = viewComponent.areFAQsCollapsed() ? "expand" : "collapse";
        RenderUtils.renderToolbarButton( out, contextPath, themePath,
                Constants.I18N, locale, "quick-view/mini_faqts_" + action, imageExt, action, TOGGLE_FAQS,
                false, false );
        out.append( "</div></div>" );
        // .FAQsection
        out.append( "<div class=\"FAQsection\">" );
        faqViewer.render( renderContext );
        out.append("</div>");

        out.append( "</div>" ); // end objectsArea
        // == summary area ==
        out.append(  "<div id=\"" );
        out.append( getGuid() );
        out.append( "_summaryGroup\"" );
        out.append( " style=\"position: absolute;\">" );// an answer container with a relative positioned toolbar
        out.append( "<div class=\"questionTitle toolbar\">" )
           .append( "<div class=\"summaryTitle\" id=\"" )
           .append( getGuid() ).append( "_summaryTitle\">" );
        final Object selectedObject = viewComponent.getSelectedObject();
        if ( selectedObject == null )
        {
            out.append( Constants.I18N.getHtmlString( locale, "allItemsSummary",
                    new Object[]{domainName} ) );
            // Select the summary header to make it stand out.
            renderContext.getScriptOut().append("QuickView.selectSummaryHeader()\n");
        }
        else if ( currentContent != null )
        {
            currentContent.renderTitle( renderContext, false );
        }
        else
        {
            // With neither a summary delegate nor a title, the object's text is shown escaped.
            out.append( StringEscapeUtils.escapeHtml(selectedObject.toString()) );
        }
        out.append( "</div><div class=\"titleActions\">" );
        ViewReference drillDownRef = viewComponent.getDrillDownView();
        boolean enabled = drillDownRef != null;
        // When there is no drill-down view the button is marked disabled; processExplore also
        // returns null in that case.
        out.append( "<span class=\"button exploreButton" ).append( enabled ? "" : " disabled" )
                .append( "\" wcf:action=\"" ).append( EXPLORE ).append( "\">" );
        RenderUtils.renderImage(out, contextPath + renderContext.getTheme().getRequestUrl(), Constants.I18N, locale,
                "/images/quick-view/explore_quickview_grey" + imageExt, "explore", null, "16", "16", (String[][])null);
        out.append( "<span>" ).append( Constants.I18N.getHtmlString(locale, "explore" ) ).append( "</span>" );
        out.append( "</span>" );
        out.append( "</div>" ).append( "</div>" );
        out.append("<div class=\"answerContainer\">")
                .append( "<div id=\"" ).append( getGuid() ).append( "_summary\">" );
        renderCurrentContent( renderContext );
        out.append( "</div></div>" );

        out.append( "</div></div>" ); // end summaryGroup and questionViewer

        // Change since last render
        lastContent                                               = currentContent;
        //note: the dynamicConfigurationRefreshed flag is cleared once rendered.
        viewComponent.dynamicConfigurationRefreshed = false;

    }

    private void renderCurrentContent( @NotNull final RenderContext renderContext )
            throws IOException
    {
        Writer out = renderContext.getOut();
        AjaxDelegate ajaxDelegate = currentContent;

        if (ajaxDelegate != null)
        {
            ViewComponent answer = ajaxDelegate.getViewComponent();
            ComponentUtils.renderSizingPane( renderContext.getScriptOut(), getGuid(),
                    "_summary", answer );
            final Writer out1 = renderContext.getOut();
            out1.append("<div id=\"").append( ajaxDelegate.getGuid() )
                    .append("_componentBody").append("\">");
            // The child's view component is pushed for the duration of its render so it resolves
            // against itself, then popped to restore ours.
            renderContext.pushViewComponent(answer);
            ajaxDelegate.render(renderContext);
            renderContext.popViewComponent();
            out1.append("</div>");
        }
        else
        {
            // The placeholder keeps the summary container non-empty when there is no summary view.
            out.append( "<div class=\"placeholder\"></div>" );
        }
    }

    /**
     * Refreshes the objects table model and restores the selection of the selected object.
     * @param componentContext the component to refresh the table model for
     */
    private void refreshTableModel( @NotNull final ComponentContext componentContext )
    {
        try
        {
            objectsTable.getTableState().refreshModel(componentContext);
        }
        catch ( TableModelException tme )
        {
            // The failure is logged and not rethrown, so rendering goes on with whatever rows the
            // model already holds.
            LOG.error( LogUtils.addViewAndUserToMessage( "Impossible exception" ), tme );
        }
        final TableSelectionModel tsm = objectsTable.getTableState().getTableSelectionModel();
        // The selection is cleared first and then rebuilt from the view's selected object, so the
        // table never keeps a row that no longer matches it.
        tsm.clearSelection();
        Object obj = viewComponent.getSelectedObject();
        if (obj != null)
        {
            final int rowIndex = objectsModel.getRowIndexOf( obj );
            if (rowIndex >= 0)
            {
                tsm.addSelectionIndex( rowIndex );
            }
        }
    }

    /**
     * Update the current summary view 
     */
    private void updateContent()
    {
        ViewComponent answer = viewComponent.summaryComponent;
        // A different summary view makes the old delegate obsolete. It is suspended before being
        // dropped so it stops its own work.
        if ( answer != currentContentView )
        {
            if ( currentContent != null )
            {
                currentContent.suspend();
            }
            currentContent = null;
        }
        // With no summary view, the object id is cleared too, so getComponent no longer routes ids
        // to a stale delegate.
        if ( answer == null )
        {
            currentContentView = null;
            currentObjectID    = null;
            return;
        }
        if ( currentContent == null )
        {
            currentContent = AjaxDelegateFactory.create( this, answer );
            Object selectedObject = viewComponent.getSelectedObject();
            // The id is the hash code of the selected object as text. getComponent matches
            // incoming component ids against it to reach the summary delegate. It is only
            // recomputed when a new delegate is created.
            currentObjectID = selectedObject != null ? String.valueOf( selectedObject
                    .hashCode() ) : null;
            currentContentView = answer;
        }
    }


    /**
     * Render the answer if it has changed from the previous state.
     * @param renderContext The {@link RenderContext} being used for the render operation
     * @param maximizeBrowserPerformance This flag is used to indicate the balance between streaming the xml as soon as
     * possible versus optimizing the browsers ability to render the output in as few reflows as possible.  This should
     * only be used in critical areas as it also slows down the servers performance for the request.
     * @exception IOException thrown if an error occurs writing to the writer
     */
    @Override
    public void renderComponentIfChanged( @NotNull RenderContext renderContext,
                                          boolean maximizeBrowserPerformance )
            throws IOException {
        updateContent();

        final AjaxDelegate ajaxDelegate = currentContent;
        // A changed or missing summary delegate forces a full re-render. Only an unchanged
        // delegate gets the incremental updates below.
        if ( ajaxDelegate == null || lastContent != ajaxDelegate )
        {
            renderInFragment( renderContext );
        }
        else
        {
            refreshTableModel(renderContext);
            final Writer scriptOut = renderContext.getScriptOut();
            // Asks the client table to reload its rows instead of re-sending the whole component.
            scriptOut.append("Component.forElement('").append( getGuid() )
                    .append( "_componentBody" ).append( "').refreshTable();\n" );
            ViewReference drillDownRef = viewComponent.getDrillDownView();
            boolean enabled = drillDownRef != null;
            scriptOut.append("Component.forElement('").append( getGuid() )
                    .append( "_componentBody" ).append( "').enableExplore(" )
                    .append( String.valueOf( enabled ) ).append( ");\n" );

            final Writer out = renderContext.getOut();
            viewComponent.loadDisabledProperty( renderContext );
            ViewComponent childViewComponent = ajaxDelegate.getViewComponent();
            // The same push and pop pairing as in renderCurrentContent, around the incremental
            // child render.
            renderContext.pushViewComponent(childViewComponent);
            ajaxDelegate.renderBackgroundIfChanged( renderContext );
            ajaxDelegate.renderContentsIfChanged( renderContext, maximizeBrowserPerformance );
            renderContext.popViewComponent();

            // === Update the titles ==
            out.append( "<html target=\"" ).append( getGuid() )
                    .append( "_objectsTitle\"><![CDATA[" );
            String title = viewComponent.getDomainName( renderContext );
            StringEscapeUtils.escapeHtml(out, title);
            out.append( "]]></html>\n" );
            Locale locale = renderContext.getLocale();
            out.append( "<html target=\"" ).append( getGuid() ).append( "_summaryTitle\"><![CDATA[" );
            Object selectedObject = viewComponent.getSelectedObject();
            if ( selectedObject == null )
            {
                String domainName = viewComponent.getDomainName( renderContext );
                out.append( Constants.I18N.getHtmlString( locale, "allItemsSummary", new Object[]{
                        domainName} ) );
                // Select the summary header to make it stand out.
                renderContext.getScriptOut().append("QuickView.selectSummaryHeader()\n");
            }
            else
            {
                ajaxDelegate.renderTitle( renderContext, false );
            }
            out.append( "]]></html>\n" );
            // Registers the monitor again on the incremental path, which skips the full render.
            registerMonitor( renderContext );

            viewComponent.dynamicConfigurationRefreshed = false;
        }
    }

    /**
     * Suspend this ajax delegate.
     *
     * Called by the enclosing portal framework.
     */
    @Override
    public void suspend()
    {
        super.suspend();
        if (currentContent != null)
        {
            // Suspension cascades to the summary delegate so it stops together with this
            // component.
            currentContent.suspend();
        }
    }

    /**
     * Gets a sub-component by id.  The sub-component may be a direct sub-component or it may
     * be nested within a group of additional component layers. This id is relative to the
     * current component.  The returned component must be able to modify it's state and render
     * after and Ajax call for a subset of an xml document
     *
     * @param componentId the id of sub-component to access within the current component
     * @return the sub-component
     */
    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId)
    {
        // If the component being requested is a summary view then that is our current content.
        if ( componentId.endsWith( "_SummaryView" ) ||
                (currentObjectID != null && currentObjectID.equals(componentId)) )
        {
            return currentContent;
        }
        if ( OBJECTS_TABLE_ID.equals(componentId) )
        {
            return objectsTable;
        }
        if ( FAQ_ID.equals(componentId) )
        {
            return faqViewer;
        }
        return super.getComponent(componentId);
    }

    /**
     * Renders the content part only, which is the summary, together with its title.
     * @param fragmentContext The context for the fragment
     * @exception IOException thrown if occurs while trying to write to the output stream,
     * such as when the user cancels the page load.
     */
    @RenderPart(value = CONTENT_PART)
    public void renderContentPart(@NotNull FragmentContext fragmentContext)
            throws IOException {
        final Writer out = fragmentContext.getOut();
        // The fragment is returned as XML, with each HTML piece wrapped in CDATA.
        fragmentContext.setContentType("text/xml; charset=UTF-8");
        out.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fragment>\n" );
        // release="true" is sent together with replacing the summary container's contents.
        out.append( "<html target=\"" ).append( getGuid() )
                .append( "_summary\" release=\"true\"><![CDATA[" );
        renderCurrentContent( fragmentContext );
        out.append( "]]></html>\n" );

        // === Update the title ==
        Locale locale = fragmentContext.getLocale();
        out.append( "<html target=\"" ).append( getGuid() ).append( "_summaryTitle\"><![CDATA[" );
        Object selectedObject = viewComponent.getSelectedObject();
        if ( selectedObject == null )
        {
            String domainName = viewComponent.getDomainName( fragmentContext );
            out.append( Constants.I18N.getHtmlString( locale, "allItemsSummary", new Object[]{
                    domainName} ) );
        }
        else if (currentContent != null)
        {
            currentContent.renderTitle( fragmentContext, false );
        }
        else
        {
            out.append( StringEscapeUtils.escapeHtml(selectedObject.toString()) );
        }
        out.append( "]]></html>\n" );
        ViewReference drillDownRef = viewComponent.getDrillDownView();
        boolean enabled = drillDownRef != null;
        fragmentContext.getScriptOut().append("Component.forElement('").append( getGuid() )
                .append( "_componentBody" ).append( "').enableExplore(" )
                .append( String.valueOf( enabled ) ).append( ");\n" );

        // Pending script is written into the fragment before it is closed, so the client runs the
        // enableExplore call.
        RenderUtils.renderScript( out, fragmentContext.getScriptOut(), true );
        out.write( "</fragment>" );
    }

    /**
     * Toggle the FAQs.
     * @param actionContext details of the action performed
     * @return always null
     */
    @ProcessAction(TOGGLE_FAQS)
    public String processToggleFAQs(@NotNull ActionContext actionContext)
    {
        // Any value other than "true" (ignoring case), including a missing parameter, means
        // expanded.
        final boolean collapsed = Boolean.parseBoolean( actionContext.getParameter( "collapsed" ) );
        viewComponent.setFAQsCollapsed( collapsed );
        return null;
    }

    /**
     * Send a change of the selection received from the client.
     * @param actionContext details of the action performed
     * @return the path of this component
     */
    @ProcessAction(SELECT_OBJECT)
    public String processSelectObject(@NotNull ActionContext actionContext)
    {
        // Integer.parseInt throws NumberFormatException when the parameter is missing or not
        // numeric. An index of -1 means the summary of all items.
        final Integer index = Integer.parseInt( actionContext.getParameter("index") );
        final TableState ts = objectsTable.getTableState();
        final TableSelectionModel tsm = ts.getTableSelectionModel();
        if (index != null && index != -1)
        {
            // The row comes from the table selection model for this action; the parsed index only
            // decides between selecting and clearing.
            final Integer rowIndex = tsm.getSelectionIndex(actionContext);
            if (rowIndex != null)
            {
                final Object obj = ts.getModel().getRowAt(rowIndex);
                viewComponent.setSelectedObject(actionContext, obj);
            }
        }
        else
        {
            viewComponent.setSelectedObject(actionContext, null);
            tsm.clearSelection();
        }
        // The summary view is rebuilt before updateContent, which compares against it to decide
        // whether to replace the delegate.
        viewComponent.initSummaryView(actionContext);
        updateContent();
        // Only the content part is re-rendered in response to a selection change.
        actionContext.setPart(CONTENT_PART);
        return path;
    }

    /**
     * Initiates an explore operation.
     * @param actionContext The {@link ActionContext} for this navigation event.     
     * @return null if there is no drill-down view, otherwise the result of the navigation
     * @exception java.io.IOException thrown if an error occurs writing to the writer
     */
    @ProcessAction(EXPLORE)
    public String processExplore(@NotNull ActionContext actionContext) throws IOException
    {
        ViewReference drillDownRef = viewComponent.getDrillDownView();
        if (drillDownRef == null)
        {
            return null;
        }
        else
        {
            // The drill-down view receives the QuickView's current context.
            actionContext.setContext( viewComponent.currentContext);
            NextPageReaction npr = new NextPageReactionImpl();
            npr.setViewId(drillDownRef.getViewId());
            return executeReaction(actionContext, npr);
        }
    }    

    /**
     * The private table model used for the objects (left-side) area.
     */
    private class ObjectsModel extends SimplifiedAbstractTableModel
    {
        /**
         * The single top header element. Every real column nests beneath it through
         * getChildColumnElements.
         */
        private final String topColumn = "topColumn";
        /**
         * Maps row indices to data objects. Must live longer than the 'refresh' method.
         */
        @SuppressWarnings({"unchecked", "MismatchedQueryAndUpdateOfCollection"})
        private DualHashBidiMap rows = new DualHashBidiMap();

        public ObjectsModel()
        {
            super(columnNames, null);
        }

        @Override
        public void refresh(@NotNull ComponentContext componentContext) throws TableModelException
        {
            rows.clear();
            int i = 0;
            for (final DataObject object : getViewComponent().getCurrentObjects())
            {
                // Null objects and repeats are skipped, so the row count can be lower than the
                // number of current objects.
                if (object != null && !rows.containsValue(object))
                {
                    // The bidirectional map keeps each value under only one key, so the duplicate
                    // check above keeps the row indices contiguous. For example, current objects
                    // [a, null, b, a] become rows {0: a, 1: b}.
                    rows.put(i, object);
                    ++i;
                }
            }
        }

        @Override
        public int getRowCount(@NotNull ComponentContext componentContext)
        {
            return rows.size();
        }

        @Override
        public Object getRowAt(int row)
        {
            return rows.get(row);
        }

        @Override
        public int getRowIndexOf(@NotNull Object rowObject)
        {
            // The reverse lookup finds the row by the object itself, using the same equality as
            // the duplicate check in refresh.
            final Object key = rows.getKey(rowObject);
            return key != null ? (Integer)key : -1;
        }

        @Override
        public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column)
        {
            final Object obj = rows.get(row);
            final List<ConfigDataObject> columns = getConfiguration().getList( "columns" );
            // Column layout follows columnNames: 0 is the state icon, 1..n are the configured
            // columns, and n+1 is the auto name. With 3 configured columns, column 4 returns the
            // label and column 2 reads columns.get(1).
            if (column == 0) {
                // Return the severity.
                final Severity sev = viewComponent.getObjectState(componentContext, obj);
                //noinspection deprecation
                return new SimpleDataPoint(sev.getDataObject(), RendererManager.getRenderer(componentContext, SEVERITY_RENDERER));
            }
            else if (column > columns.size()) {
                final DataObject dataObj = (DataObject)obj;
                final SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(componentContext);
                // The label uses the specific time range taken from the context.
                return dataObj.getLabel(componentContext.getLocale(), str);
            }
            final ConfigDataObject col = columns.get(column-1);

            // Puts the row's object into the context so the configured column property is
            // evaluated against this row. It is overwritten on every cell read.
            componentContext.getContext().put("currentObject", obj);
            final TimeRange tr = componentContext.getTimeRange();
            return PropertyAccessor.getDataPoint(componentContext, col, "value", tr);
        }

        @Override
        public String getHeader( @NotNull ComponentContext componentContext, @NotNull final Object columnElement )
        {
            // Matched by identity; only the top header carries text, and the other headers return
            // null.
            if (columnElement == topColumn)
            {
                return Constants.I18N.getString(componentContext.getLocale(), "allItems",
                        new Object[]{ viewComponent.getDomainName(componentContext)});
            }
            return null;
        }

        @Override
        public Object getTooltip(@NotNull ComponentContext componentContext, int row, int column)
        {
            return null;
        }

        @Override
        @NotNull
        public List<?> getTopColumnElements()
        {
            return Collections.singletonList(topColumn);
        }

        @Override
        @NotNull
        public List<?> getChildColumnElements(@NotNull final Object columnElement)
        {
            if (columnElement == topColumn) {
                // The top element's children are the ordinary columns, so all columns sit under
                // one shared header.
                return super.getTopColumnElements();
            }
            return super.getChildColumnElements(columnElement);
        }

        @Override
        @NotNull
        public Object getColumnElement(@NotNull final String id)
        {
            if (id == topColumn) {
                return topColumn;
            }
            return super.getColumnElement(id);
        }

        @Override
        @NotNull
        public String getColumnElementId(@NotNull final Object columnElement)
        {
            if (columnElement == topColumn) {
                return topColumn;
            }
            return super.getColumnElementId(columnElement);
        }
    }
}
