/*
 * Renders a topology graph as HTML (nested divs and a canvas) and generates the client script that
 * builds a TopologyLayout plus an optional Panner or Magnifier. Action handlers change the view
 * component's state (expanded nodes, scroll position, zoom level, depth, saved node positions),
 * and the next render reads it. Fragment handlers draw the miniscule, magnified and thumbnail
 * forms. Graphs are cached per zoom level under the topology runtime-value id. Flags shared
 * between calls pass state from an action to the render that follows: setState disables the cache
 * once, and savePosition forces the auto-layout div. savePosition relies on currentTGraph, which
 * only a successful render sets.
 */
package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PopupWindow;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Node;
import y.geom.YPoint;
import y.layout.transformer.GraphTransformer;

/**
 * Ties the generic base component to TopologyLayout, whose public fields (zoomLevel, positionX,
 * expandedNodes and others) this class reads and writes directly.
 */
public class AjaxTopology extends BaseAjaxTopology<TopologyLayout> {

    private static final Log LOG = LogFactory.getLog(AjaxTopology.class);
    /**
     * Action name for expand and collapse requests, handled by processSetState.
     */
    private static final String SET_STATE_ACTION = "setState";
    /**
     * Also compared against the "_action" request parameter during rendering, so a render
     * triggered by this action recomputes the layout from scratch.
     */
    protected static final String REQUEST_AUTO_LAYOUT = "requestAutoLayout";
    protected static final String CHANGE_ZOOM_LEVEL = "zoomChange";
    protected static final String CHANGE_DEPTH = "depthChange";

    /**
     * processCached ignores the cache for graphs with fewer than this many nodes; with exactly 50
     * nodes the cache can be used.
     */
    private static final short MAX_NODES_NONE_CACHE = 50;
    /**
     * A cached graph is only considered once this many whole seconds have passed since the view
     * timestamp. For a timestamp at 100.9 s the check becomes 100 + 5 <= now in seconds, so the
     * cache can be used from second 105 on.
     */
    private static final short MAX_SECONDS_NON_CACHE = 5;
    /**
     * One map per zoom level, keyed by the topology runtime-value id. The constructor fills all
     * four levels, so get(level) for those levels does not return null.
     */
    private Map<Enums.ZoomLevel, HashMap<String, TopologyGraph>> cachedGraphs;

   /**
    * Set by processSetState. It makes the next processCached skip the cache, and the end of
    * renderComponent clears it.
    */
   private boolean isHideShow = false;
   /**
    * Graph from the last render that got past graph building; renderSavePostion writes node
    * positions into it, so it is null until such a render has run.
    */
   protected TopologyGraph currentTGraph;
   /**
    * Set by renderSavePostion. It forces the auto-layout panel on the next render, which then
    * clears it.
    */
   private boolean isPositionChanged;
   /**
    * Decides whether the control panel offers the auto-layout request div; renderComponent
    * recomputes it on every call.
    */
   private boolean isRenderAutoLayoutDiv;

    /**
     * Creating all four per-level maps up front lets processCached and cleanCachedGraph look them
     * up without null checks.
     */
    public AjaxTopology(TopologyLayout viewComponent, Container container) {
        super(viewComponent, container);
        HashMap<String, TopologyGraph> miniscule = new HashMap<String,TopologyGraph>();
        HashMap<String, TopologyGraph> minimized = new HashMap<String,TopologyGraph>();
        HashMap<String, TopologyGraph> normal = new HashMap<String,TopologyGraph>();
        HashMap<String, TopologyGraph> maximized = new HashMap<String,TopologyGraph>();
        this.cachedGraphs = new HashMap<Enums.ZoomLevel, HashMap<String, TopologyGraph>>();
        this.cachedGraphs.put(Enums.ZoomLevel.miniscule, miniscule);
        this.cachedGraphs.put(Enums.ZoomLevel.minimized, minimized);
        this.cachedGraphs.put(Enums.ZoomLevel.normal, normal);
        this.cachedGraphs.put(Enums.ZoomLevel.maximized, maximized);

    }

    /**
     * Ignores maximizeBrowserPerformance and re-renders in a fragment on every call, whether or
     * not anything changed.
     */
    @Override
    public void renderComponentIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance)
            throws IOException {
        renderInFragment(renderContext);
    }

    /**
     * Builds the graph, chooses between saved positions, the cache or a fresh layout, and writes
     * the markup. Then it emits one of two client scripts, for miniscule or for the other zoom
     * levels, and finally the control panel and the canvas drawing script.
     */
    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {

        // Starts each render from an empty components collection, so entries from a previous graph
        // do not carry over.
        this.components.clear();
        Writer out = renderContext.getOut();
        Writer scriptOut = renderContext.getScriptOut();
        Theme theme = getTheme(renderContext);
        String autoLayoutPanelId = "";
        TopologyGraph newGraph;
        try {
            // build the topology graph
            viewComponent.createTopologyGraph(renderContext, false);
            newGraph = viewComponent.getTopologyGraph();
            // True when stored node positions exist. They are used as they are, so the cache and
            // calcDimensions are skipped, and the auto-layout div is offered so the user can go
            // back to automatic layout.
            boolean existed = viewComponent.retriveNodesPosition();
            if( !existed ){               
                // Without stored positions, the div only appears when a position was just saved.
                // calcDimensions then runs only if processCached did not keep a cached graph.
                isRenderAutoLayoutDiv =  isPositionChanged;
                boolean isFromCached = processCached(renderContext, newGraph);
                if( !isFromCached  )
                {
                    viewComponent.getTopologyGraph().calcDimensions(renderContext, viewComponent.zoomLevel );
                }              
            }else {
                isRenderAutoLayoutDiv = true;  
            }
          
            // On a requestAutoLayout render the layout is recomputed with a null context, and the
            // auto-layout div is dropped because the layout is now automatic again.
            String action = renderContext.getParameter( "_action");
            if(action != null && action.equals( REQUEST_AUTO_LAYOUT )  ){
                viewComponent.getTopologyGraph().calcDimensions(null, viewComponent.zoomLevel );
                isRenderAutoLayoutDiv = false;  
            }
            // Recorded after any cache swap, so it is the graph actually drawn.
            currentTGraph = viewComponent.getTopologyGraph();
            
            
        } catch (RuntimeValueException e) {
            // Uses the configured error renderer when the configuration and its "errorRenderer"
            // reference both exist; otherwise null is passed to outputErrorRenderer. Nothing else
            // is written.
            ConfigDataObject configRoot = getConfiguration();
            ErrorRenderer anErrorRenderer = null;
            if (configRoot != null) {
                ErrorRendererReference errorRef = (ErrorRendererReference) configRoot.get("errorRenderer");
                if (errorRef != null) {
                    anErrorRenderer = errorRef.getRenderer(renderContext);
                }
            }
            outputErrorRenderer(renderContext, anErrorRenderer, e, false, "topology");
            return;
        }

        // A hidden root with no outgoing edges would leave nothing visible, so it is treated like
        // a missing root.
        if (viewComponent.topologyGraph.rootNode == null ||
                (!viewComponent.showRoot && viewComponent.topologyGraph.rootNode.outDegree() == 0)) {

            //render a NullRenderer out if there are no root nodes, or if the only node
            //is the root, and that root is hidden

            ConfigDataObject configRoot = getConfiguration();
            NullRenderer aNullRenderer = null;
            if (configRoot != null) {
                NullRendererReference nullRef = (NullRendererReference) configRoot.get("nullRenderer");
                if (nullRef != null) {
                    aNullRenderer = nullRef.getRenderer(renderContext);
                }
            }
            outputNullRenderer(renderContext, aNullRenderer, false);
            return;
        }
         
        // Opens the outer relative div and an absolute inner div. Overflow is hidden when the
        // panner control is shown and set to auto (scrollbars) otherwise.
        out.append("<div style=\"position: relative; width: 100%; height: 100%;\">");
        out.append("<div style=\"position: absolute; width: 100%; height: 100%; ");
        if (viewComponent.showPannerControl) {
            out.append("overflow: hidden;");
        } else {
            out.append("overflow: auto;");
        }        
        
        out.append("\">");

      // displayIsNone is true for every level except miniscule. The non-miniscule script later
      // sets the div's display to '' again. box[0] and box[1] size the canvas.
      long[] box = renderTopologyDiv(renderContext, "topology", viewComponent.zoomLevel != Enums.ZoomLevel.miniscule, false, false, null);
        String width = String.valueOf(box[0]);
        String height = String.valueOf(box[1]);
        
      out.append("<canvas width=\"").append(width).append("\" height=\"").append(height).append("\" id=\"").append(getGuid()).append("_canvas\"").append("></canvas>");
      
      // Exposes the hide/show-children labels to the client script in the request locale.
      RenderUtils.renderScriptConstants(scriptOut, Constants.I18N, renderContext.getLocale(), new String[]{
              "HIDE_CHILDREN", "hideChildren", "SHOW_CHILDREN", "showChildren"
      });
        // No Graphics and no clip rectangle, so the writer works on the whole graph for this page
        // render.
        TopologyWriter topologyWriter = new TopologyWriter( this, viewComponent, renderContext, null, null, viewComponent.zoomLevel, null );
        // Computes the control panel first, so that controlPanelHasNonPannerControls and
        // shouldRenderControlPanel return results for this render when they are read below.
        topologyWriter.calcControlPanel();

        String guid = getGuid();

        // A position saved since the last render turns the div on even when the branches above
        // left it off.
        isRenderAutoLayoutDiv = isRenderAutoLayoutDiv || isPositionChanged ;

        if(isRenderAutoLayoutDiv)
            autoLayoutPanelId = getGuid() + "_layoutRequestDiv";
        String isAllowManualLayout = viewComponent.isAllowManualLayout?"true":"false";
        // Miniscule level: the layout gets no panner, no scroll offsets and no moves, and the
        // magnifier object is only created when its icon is shown or it is enabled.
        if (viewComponent.zoomLevel == Enums.ZoomLevel.miniscule) {
            String magnifierVarName = "null";
            if (viewComponent.showMagnifierIcon || viewComponent.magnifierEnabled) {

                StringBuffer zoomActionScriptBuffer = new StringBuffer(256);
                getActionScriptHandler(ActionScriptHandler.Type.normal, CHANGE_ZOOM_LEVEL).
                        setParameter("zoomLevel", String.valueOf(Enums.ZoomLevel.normal)).
                        render(zoomActionScriptBuffer);

                // The portal contents background colour from the theme is passed to the Magnifier
                // as its last argument.
                String pageBackground = theme.getString("/theme/public/style[@name=\"portal-contents\"]/background-color");

                magnifierVarName = "magnifier_" + guid;
                scriptOut.append("var ").append(magnifierVarName).append(" = new Magnifier(").
                        append("'").append(guid).append("',").
                        append("'").append(getPath()).append("',").
                        append(String.valueOf(viewComponent.magnifierWidth)).append(",").
                        append(String.valueOf(viewComponent.magnifierHeight)).append(",").
                        append("'").append(pageBackground).append("'").
                        append(");\n");
            }

            // minusculePath points the client at this component's fragment URL. magnifier is
            // either the variable declared above or the JavaScript literal null.
            scriptOut.append("new TopologyLayout(").
                    append("'").append(guid).append("'").append(", ").
                    append("{topologyId: ").append("'").append(guid).append("_topology', ").
                    append("panner: ").append("null, ").
                    append("minusculePath: '").append(renderContext.getContextPath()).append("/fragment").append(getPath()).append("', ").
                    append("magnifier: ").append(magnifierVarName).append(", ");
            // With both magnifier options off, every magnifier field is null or false.
            if (!viewComponent.showMagnifierIcon && !viewComponent.magnifierEnabled) {
                scriptOut.append("magOnId: null, ").
                        append("magOffId: null, ").
                        append("magOn: false, ").
                        append("magActionUrl: null, ");
            } else {
                // The on and off element ids derive from the guid. magActionUrl is the base
                // fragment URL with ".act" appended.
                scriptOut.append("magOnId: ").append("'").append(guid).append("_magOn").append("'").append(", ").
                        append("magOffId: ").append("'").append(guid).append("_magOff").append("'").append(", ").
                        append("magOn: ").append(Boolean.toString(viewComponent.magnifierEnabled)).append(", ").
                        append("magActionUrl: ").append("'").append(getBaseFragmentURL(renderContext)).
                        append(".act").append("', ");
            }
            ConfigDataObject config = getConfiguration();
            // Preferred width and height are taken from the "sizing" configuration entry and
            // passed to the client.
            ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            assert sizing != null : "The value of sizing should not be null";

             scriptOut.append("scrollLeft: 0, ").
                    append("scrollTop: 0, ").
                    append("controlPanelId: ").append("'").append(guid).append("_zoomPanDiv").append("', ").
                    append("hasNonPannerControls: ").append(Boolean.toString(topologyWriter.controlPanelHasNonPannerControls())).append(", ").
                    append("preferredWidth: ").append(String.valueOf(sizing.getPreferredWidth())).append(", ").
                    append("preferredHeight: ").append(String.valueOf(sizing.getPreferredHeight())).append(", ").
                    append("printFmt: ").append(String.valueOf(renderContext.isPrintFmt())).append(", ").
                    append("readOnly: ").append(String.valueOf(renderContext.isReadOnly())).append(", ").
                     append("imageURL: ").append("'").append(renderContext.getContextPath()).append("/fragment").append(this.path).append("', ").
                      append("moveX: 0, ").
                       append("moveY: 0, ").
                    append("autoLayoutPanelId: '").append(autoLayoutPanelId).append("', ").
                    append("isAllowManualLayout: ").append(isAllowManualLayout).append("});\n");

        } else {
            // Reveals the topology div, which renderTopologyDiv wrote with display none for this
            // level.
            scriptOut.append("$('").append(guid).append("_topology').style.display = '';\n");
            if (viewComponent.showPannerControl) {

                // The panner gets its own thumbnail URL (the thumbnail fragment of this
                // component). Print-format and read-only flags are appended so the thumbnail
                // renders in the same mode.
                scriptOut.append("var panner_").append(guid).
                        append(" = new Panner(").
                        append("'").append(guid).append("',").
                        append("'").append(guid).append("_topology', ").
                        append("'").append(guid).append("_zoomPanDiv").append("', ").
                        append("\"").append(renderContext.getContextPath()).append("/fragment").append(getPath()).
                        append("?_part=thumbnail&thumbnail=true");
                //pass on print format
                if (renderContext.isPrintFmt()) {
                    scriptOut.append("&_pfmt=true");
                }
                //pass on read-only mode
                if (renderContext.isReadOnly()) {
                    scriptOut.append("&_readOnly=true");
                }
                // Closes the thumbnail URL string and passes the panner's two remaining arguments,
                // 25 and false.
                scriptOut.
                        append("\",").
                        append(" 25, false").
                        append(");\n");

            }

            // A value of -1 leaves the scroll position unset on the client. moveX and moveY start
            // at 0.
            int scrollLeft = -1;
            int scrollTop = -1;
            int screenX = 0;
            int screenY = 0;
            // With a screen position, the move is the selected node's location minus that
            // position. A node at x=400 with screenX=150 gives moveX=250.
            if (renderContext.getParameter( "screenX") != null) {

                Node selectedNode = viewComponent.getTopologyGraph().getNodeByTopologyNodeId(renderContext.getParameter( "id"));
                if (selectedNode != null) {
                    YPoint location = viewComponent.getTopologyGraph().getGraph().getLocation(selectedNode);
                    if (renderContext.getParameter( "screenX") != null) {
                        screenX = Integer.parseInt(renderContext.getParameter( "screenX"));
                        screenY = Integer.parseInt(renderContext.getParameter( "screenY"));
                        screenX = (int) location.getX() - screenX;
                        screenY = (int) location.getY() - screenY;
                    }
                }
            }
            // Explicit scrollX and scrollY replace any move computed from the node.
            if (renderContext.getParameter( "scrollX") != null) {
                screenX = Integer.parseInt(renderContext.getParameter( "scrollX"));
                screenY = Integer.parseInt(renderContext.getParameter( "scrollY"));

            }
            //scroll to the stored position, or else to the selected node
            if (viewComponent.positionX >= 0 && viewComponent.positionY >= 0) {
                scrollLeft = viewComponent.positionX;
                scrollTop = viewComponent.positionY;
            } else if (viewComponent.topologyGraph.selectedNodeData != null) {
                Node selectedNode = viewComponent.findNodeByData(viewComponent.topologyGraph.selectedNodeData);
                if (selectedNode != null) {
                    YPoint location = viewComponent.getTopologyGraph().getGraph().getLocation(selectedNode);
                    scrollLeft = (int) location.getX() - viewComponent.selectedNodeLeft;
                    scrollTop = (int) location.getY() - viewComponent.selectedNodeTop;
                }
            }

            scriptOut.append("new TopologyLayout(").
                    append("'").append(guid).append("'").append(", ").
                    append("{topologyId: ").append("'").append(guid).append("_topology', ").
                    append("panner: ");
            if (viewComponent.showPannerControl) {
                scriptOut.append("panner_").append(guid);
            } else {
                scriptOut.append("null");
            }
             scriptOut.append(", ");
            ConfigDataObject config = getConfiguration();
            ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            assert sizing != null : "The value of sizing should not be null";

            scriptOut .append("minusculePath: null, ").
                    append("magnifier: null, ").
                    append("magOnId: null, ").
                    append("magOffId: null, ").
                    append("magOn: false, ").
                    append("magActionUrl: null, ").
                    append("scrollLeft: ").append(String.valueOf(scrollLeft)).append(", ").
                    append("scrollTop: ").append(String.valueOf(scrollTop)).append(", ").
                    append("controlPanelId: '").append(guid).append("_zoomPanDiv").append("', ").
                    append("hasNonPannerControls: ").append(Boolean.toString(topologyWriter.controlPanelHasNonPannerControls())).append(", ").
                    append("preferredWidth: ").append(String.valueOf(sizing.getPreferredWidth())).append(", ").
                    append("preferredHeight: ").append(String.valueOf(sizing.getPreferredHeight())).append(", ").
                    append("printFmt: ").append(String.valueOf(renderContext.isPrintFmt())).append(", ").
                    append("readOnly: ").append(String.valueOf(renderContext.isReadOnly())).append(", ").
                    append("imageURL: ").append("'").append(renderContext.getContextPath()).append("/fragment").append(this.path).append("', ").
                     append("moveX: ").append(String.valueOf(screenX)).append(", ").
                     append("moveY: ").append(String.valueOf(screenY)).append(", ").
                    append("autoLayoutPanelId: '").append(autoLayoutPanelId).append("', ").
                    append("isAllowManualLayout: ").append(isAllowManualLayout).append("}").
                    append(");\n");


            // Only this branch draws the graph during page render; the miniscule script is given
            // minusculePath instead.
            topologyWriter.write();

        }

        out.append("</div>"); // end of overflow div

        // Closes the outer relative div. The control panel that follows is written after it.
        out.append("</div>");
         // positioned relative, contains absolute positioned control panel
        //control panel is outside of main relative div so that it never overflows
        if( topologyWriter.shouldRenderControlPanel() || isRenderAutoLayoutDiv)
            topologyWriter.renderControlPanel();

        out.append("</div>");



        // A hide/show request affects only one render. Clearing it here also resets the graph's
        // hide/show state and calls doShow on the graph.
        if( isHideShow ){
            isHideShow = false;
            viewComponent.getTopologyGraph().setHideShow( false );
            viewComponent.getTopologyGraph().doShow();
        }

         // Clears the flag so the forced auto-layout div appears only in the render that follows a
         // save.
         if(isPositionChanged){
            isPositionChanged = false;
        }
        // Appended last so that every drawing call from write, or from the control panel, is in
        // the buffer before it goes to the script output.
        topologyWriter.getCanvasBuffer().appendTo(scriptOut);
        
    }

    /**
     * Returns true only when a cached graph was kept and installed on the view component, which
     * makes the caller skip calcDimensions. A false return means the freshly built graph is used
     * and, when an id exists, stored for next time.
     */
    private boolean processCached(@NotNull ComponentContext componentContext, TopologyGraph newGraph) throws RuntimeValueException {
        //if the hideshow, don't check the cache at all. we'll want to build a fresh topology.
        if (isHideShow) {
            return false;
        }
        // The cache is separate per zoom level, because node sizes and layout differ between
        // levels.
        HashMap<String, TopologyGraph> map = cachedGraphs.get(viewComponent.zoomLevel);
        //use the view timestamp to decide whether the cached graph may be used
        Date lastChangedTime = new Date(viewComponent.getView().getTimestamp());
        // All conditions must hold. Caching is enabled, the view has been unchanged for at least 5
        // seconds, there is an id with a cached entry, and the new graph has at least 50 nodes. A
        // 40-node graph therefore always takes the fresh path.
        if ( viewComponent.useCaching && lastChangedTime.getTime() / 1000 + MAX_SECONDS_NON_CACHE <= System.currentTimeMillis() / 1000
        && viewComponent.getTopologyRVId() != null && map.get(viewComponent.getTopologyRVId()) != null
        && newGraph.getGraph().nodes().size() >= MAX_NODES_NONE_CACHE) {
            //lets set the view component's components to the cached components, if we are keeping
            //the cached graph, or use the new components if we're going for a new graph.
            TopologyGraph cachedGraph = map.get(viewComponent.getTopologyRVId());
            // The cached graph and its components are installed before the comparison; they are
            // replaced again below if the helper picks the new graph.
            viewComponent.setTopologyGraph(cachedGraph);
            viewComponent.setComponents(cachedGraph.getComponents());
            // GraphHelper compares the cached graph with the newly built one and reports whether
            // they are the same, which nodes are extra, and whether the new graph should win.
            GraphHelper helper = new GraphHelper(cachedGraph,newGraph);
            //now we see what change there is and update our caches accordingly.
            helper.updateCachedGraph(componentContext);
            // When the new graph wins, the cache entry is replaced and false is returned, so the
            // caller lays out the new graph.
            if (helper.isUseNewGraph()) {
                //the change is too big, and we want to use the new graph.
                map.put(viewComponent.getTopologyRVId(), newGraph);
                viewComponent.setTopologyGraph(newGraph);
                viewComponent.setComponents(newGraph.getComponents());
                return false;
            }else {
                //we need to keep our modified cached graph.
                if( !helper.isSame() ){
                   // A relayout runs only when the helper found differences; an identical graph is
                   // reused without layout work.
                   cachedGraph.reLayout(true, helper.getExtraNodes());
                   map.put(viewComponent.getTopologyRVId(), cachedGraph );
                }
                return true;
            }
        }
        //if we have a rv id, lets stash away the generated graph since we are not using
        //the cache.
        if ( viewComponent.getTopologyRVId() != null ) {
            // Overwrites any earlier entry for this id at this zoom level with the freshly built
            // graph.
            map.put( viewComponent.getTopologyRVId(), newGraph );
        }
        return false;
    }

    /**
     * Lets subclasses and writers know whether this render includes the auto-layout request div.
     */
    protected boolean isRenderAutoLayoutDiv() {
        return isRenderAutoLayoutDiv;
    }

    // Actions

    @ProcessAction("enableMagnifier")
    public String processEnableMagnifier(ActionContext actionContext)
            throws IOException {

        // Only acts when the "magnifierEnabled" parameter is present. Boolean.parseBoolean gives
        // true only for "true" in any letter case. A missing "magnifierOptions" object is created
        // from its declared type and stored before the flag is set. Returns null.
        String magEnabledParam = actionContext.getParameter("magnifierEnabled");
        if (magEnabledParam != null) {
            boolean magEnabled = Boolean.parseBoolean(magEnabledParam);
            
            ConfigDataObject configRoot = this.getConfiguration();            
            if (configRoot != null) {
                ConfigDataObject magnifierProps = (ConfigDataObject) configRoot.get("magnifierOptions");
                if (magnifierProps == null) {
                    magnifierProps = new ConfigDataObjectImpl( configRoot.getType().getProperty("magnifierOptions").getValueType());
                    configRoot.set("magnifierOptions", magnifierProps);
                }
                magnifierProps.set("enableMagnifierControl", Boolean.valueOf(magEnabled));
            }
        }

        return null;
    }

    /**
     * Records one node's expand or collapse state and the client's scroll position, and marks the
     * next render as hide/show, so it bypasses the cache.
     */
    @ProcessAction(SET_STATE_ACTION)
    public String processSetState(ActionContext actionContext) {

        isHideShow = true;
        String componentId = actionContext.getParameter("id");
        // strip the "Mag" prefix of magnified node ids
        if (componentId != null && componentId.startsWith("Mag")) {
            componentId = componentId.substring(3);
        }
        
        String state = actionContext.getParameter("state");

        String scrollLeft = actionContext.getParameter("scrollLeft");
        String scrollTop = actionContext.getParameter("scrollTop");
        // Integer.parseInt throws NumberFormatException on null or non-numeric text, so the stored
        // position is left as it was. If only scrollTop fails, positionX is updated and positionY
        // is not.
        try {
            viewComponent.positionX = Integer.parseInt(scrollLeft);
            viewComponent.positionY = Integer.parseInt(scrollTop);
        } catch (NumberFormatException e) {
        }
        // Any state other than "normal", including a missing one, stores false.
        viewComponent.expandedNodes.put(componentId, ("normal".equals(state)));
        
        return this.path;
    }

    /**
     * Looks for the first flow action with id "dwell". If that action has a reaction, it runs the
     * reaction with the node data in the generated context. Otherwise it opens the node's larger
     * dwell window as a popup and returns its path, or returns null when no window applies.
     */
    @ProcessAction("dwell")
    public String processDwell(ActionContext actionContext) throws IOException {
        String nodeId = actionContext.getParameter( "id");

        Node node = viewComponent.getTopologyGraph().getNodeByTopologyNodeId( nodeId );

        TopologyNode nodeData = viewComponent.topologyGraph.getNodeData( node );

        // A view without a flow has no dwell reaction, and goes on to the node's dwell window.
        Collection<Action> actions = viewComponent.getView().getFlow() == null ? Collections.<Action>emptyList() : viewComponent.getView().getFlow().getActions();
        // Only the first action with id "dwell" counts. Without a reaction, the loop breaks and
        // processing falls through to the dwell window.
        for (Action action : actions) {
            if (!action.getId().equals("dwell")) {
                continue;
            }
            // The node data is put under the generated context key for this view, action and
            // "selectedNode" before the reaction runs.
            if ( action.getReaction() != null ) {
                String key = ContextUtils.getKeyForGeneratedContext( viewComponent.getView(), action.getId(), "selectedNode" );
                actionContext.getContext().put( key, nodeData.getData());

                return executeReaction( actionContext, action.getReaction());
            }

            break;
        }
        // A "zoomLevel" parameter overrides the current level when choosing the dwell window.
        // Enum.valueOf throws IllegalArgumentException for an unknown name.
        String nodeZoomLevel = actionContext.getParameter("zoomLevel");
        Enums.ZoomLevel dwellNodeZoomLevel;
        if (nodeZoomLevel != null) {
            dwellNodeZoomLevel = Enums.ZoomLevel.valueOf(nodeZoomLevel);
        } else {
            dwellNodeZoomLevel = viewComponent.zoomLevel;
        }
        Window window = viewComponent.typeWindowsLookup.getLargerDwellWindow( nodeData, dwellNodeZoomLevel, viewComponent.dwellStyle);
        if (window != null) {
            try {
                // The popup receives the node data under the name of its view's primary context
                // input.
                ContextInput primaryInput = window.getView().getPrimaryContextInput();
                assert primaryInput != null;
                String key = primaryInput.getName();
                Object currentObject = nodeData.getData();
                
                actionContext.getContext().put(key, currentObject);
                RootComponent rootWindow = getRootComponent();
                String viewId = rootWindow.getUserSettings().getViewMapping(window.getViewId());
                // The window's view id goes through the user's view mapping before the popup is
                // created.
                PopupWindow popup = rootWindow.createPopupWindow(actionContext, viewId,
                        PopupType.dwell, null);
                return popup.getPath();
            } catch (DefinitionNotFoundException e) {
                //the window's primary context input disappeared/was removed
                LOG.warn("On dwell, failed to put primary context input in context", e);
            }
        }

        return null;
    }
    
    /**
     * Moves one node, persists all node positions and drops this zoom level's cache, so the next
     * render does not bring back the old cached layout.
     */
    @ProcessAction("savePosition")
    public String renderSavePostion(ActionContext actionContext) {
        this.isPositionChanged = true;
         String nodeId = actionContext.getParameter("id");
         String nodeX = actionContext.getParameter("nodeX");
         String nodeY = actionContext.getParameter("nodeY");
         // currentTGraph comes from the last render, so a render must have run before this action.
         currentTGraph.updateNodePosition(nodeId, nodeX, nodeY);
         viewComponent.saveNodesPositions();
         // Only the current level is cleared; caches for other zoom levels are kept.
         cleanCachedGraph(viewComponent.zoomLevel);
        return this.path;
    }

      /**
       * Clearing stored positions makes retriveNodesPosition report none on the next render, and
       * the "_action" check there recomputes the layout.
       */
      @ProcessAction(REQUEST_AUTO_LAYOUT)
      public String renderAutoLayout(ActionContext actionContext) {
          viewComponent.cleanNodesPositions();
          return this.path;
      }

    /**
     * Resets the stored scroll position to -1, so the next render scrolls to the selected node.
     * The new level is written into the configuration so it persists.
     */
    @ProcessAction(CHANGE_ZOOM_LEVEL)
    public String renderZoomLevelChange(ActionContext actionContext) {
        viewComponent.positionX = -1;
        viewComponent.positionY = -1;
        String level = actionContext.getParameter("zoomLevel");
        viewComponent.zoomLevel = Enums.ZoomLevel.valueOf(level);
        ConfigDataObject config = getConfiguration();

        ConfigDataObject zoomDO;
        // The configuration stores the level as the enum data object that the zoomLevel property's
        // type gives for this name, not as the plain string.
        zoomDO = ((EnumConfigType)config.getType().getProperty("zoomLevel").getValueType()).getEnumDataObject(level);
        config.set("zoomLevel", zoomDO);
        viewComponent.zoomLevel = config.getEnumValue("zoomLevel", Enums.ZoomLevel.class); //is this necessary?

        return this.path;
    }

     /**
      * Converts the depth chosen on the client into the component's visibleDepth, stores it in the
      * configuration, and drops every per-node expand or collapse override.
      */
     @ProcessAction(CHANGE_DEPTH)
     public String renderDepthChanged(ActionContext actionContext) {
        viewComponent.positionX = -1;
        viewComponent.positionY = -1;
        String depth = actionContext.getParameter("depth");
        // The client counts the root as a level when it is shown. Depth 3 with showRoot gives
        // visibleDepth 2; without showRoot it stays 3.
        viewComponent.visibleDepth = Integer.parseInt(depth) - (viewComponent.showRoot ? 1 : 0);
        ConfigDataObject config = getConfiguration();
        config.set("visibleDepth", Integer.valueOf(viewComponent.visibleDepth));
        // Expansion overrides are cleared so the new depth alone decides which nodes are visible.
        viewComponent.expandedNodes.clear();
        return this.path;
    }

    // Fragments

    @RenderPart("default")
    public void renderDefaultPart(@NotNull FragmentContext fragmentContext) throws IOException {
        // Renders the component, then flushes the collected styles and scripts into the same
        // fragment output.
        this.render(fragmentContext);

        Writer out = fragmentContext.getOut();

        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }

    /**
     * Draws the whole graph at the requested size for the miniscule view or the magnifier. A
     * missing or non-numeric width or height is logged and left at 0, and a 0 dimension neither
     * limits scaling nor triggers centring.
     */
    @RenderPart("miniscule")
    public void renderMinisculeFragment(@NotNull FragmentContext fragmentContext) throws IOException {
        String sWidth = fragmentContext.getParameter("width");
        String sHeight = fragmentContext.getParameter("height");
        int iWidth = 0;
        int iHeight = 0;
        try {
            iWidth = Integer.parseInt(sWidth);
        } catch (NumberFormatException nfe) {
            LOG.warn("Non-numeric width in Topology fragment parameter: " + sWidth, nfe);
        }
        try {
            iHeight = Integer.parseInt(sHeight);
        } catch (NumberFormatException nfe) {
            LOG.warn("Non-numeric height in Topology fragment parameter: " + sHeight, nfe);
        }

        Rectangle boundingBox;

        boolean didScaling = false;

        // Non-proportional mode keeps the scale factor at 1.0 and shrinks the graph itself. Any
        // earlier minusculeSize is cleared and the dimensions recomputed first.
        if (!viewComponent.isMinusculeProportional) {
            viewComponent.magnifierScaleFactor = 1.0;
            
            //clear the minusculeSize so we don't allow scaling
           if (viewComponent.minusculeSize > 0) {
                viewComponent.minusculeSize = 0;
                viewComponent.topologyGraph.calcDimensions(null, viewComponent.zoomLevel);
            }

            boundingBox = viewComponent.getTopologyGraph().getBoundingBox();

            GraphTransformer gt = null;
            // Halves the graph, node sizes included, until it fits. A width of 1600 against 400
            // takes two passes, giving exactly 400, which ends the loop because the test is
            // strictly greater.
            while ((iWidth > 0 && boundingBox.width > iWidth) ||
                    (iHeight > 0 && boundingBox.height > iHeight)) {
                int minDimension = viewComponent.getMinNodeDimension();
                // Scaling stops once the smallest node is 3 or less, and that size is recorded as
                // minusculeSize.
                if (minDimension <= 3) {
                    viewComponent.minusculeSize = minDimension;
                    break;
                }
                if (gt == null) {
                    gt = new GraphTransformer();
                    gt.setScaleNodeSize(true);
                    gt.setScaleFactor(0.5);
                }
                gt.doLayout(viewComponent.getTopologyGraph().getGraph());

                //then recalc bounding box
                boundingBox = viewComponent.getTopologyGraph().getBoundingBox();
                didScaling = true;
            }
            // Records the node size that the halving reached, unless the 3-pixel floor already set
            // it.
            if (viewComponent.minusculeSize == 0 && didScaling) {
                viewComponent.minusculeSize = viewComponent.getMinNodeDimension();
            }
        } else {

            //scale proportionately so we fill the given width and height / magnifier div dimensions
            //but limit scaling by largest/smallest allowed NodeUiType dimension
            int desiredMinDimension = viewComponent.getMinNodeDimension();
            // Proportional mode leaves the graph at normal-zoom dimensions and only computes
            // magnifierScaleFactor. Client drawing is then scaled by that factor.
            viewComponent.topologyGraph.calcDimensions(fragmentContext, Enums.ZoomLevel.normal);
            boundingBox = viewComponent.getTopologyGraph().getBoundingBox();
            int magnifiedMinDimension = viewComponent.getMinNodeDimension();
            if (magnifiedMinDimension == 0) {
                magnifiedMinDimension = 1;
            }

            //we need to try to adhere to given magnifer size since graph dimensions may change
            double scaleH = ((double) iWidth) / boundingBox.width;
            // Each ratio is capped at 1.0, so the graph is shrunk to fit but never enlarged.
            if (scaleH > 1.0) {
                scaleH = 1.0;
            }
            double scaleV = ((double) iHeight) / boundingBox.height;
            if (scaleV > 1.0) {
                scaleV = 1.0;
            }
            // The tighter axis wins. Width 300 against 1200 gives 0.25, height 200 against 400
            // gives 0.5, so the factor is 0.25.
            viewComponent.magnifierScaleFactor = Math.min(scaleH, scaleV);

            // With a smallest node of 20 and a factor of 0.25, scaled nodes are 5. A smallest node
            // of 8 would give 2, below 3, so the factor becomes 3/8 = 0.375. A result above the
            // desired minimum is scaled down to match it.
            double minDimension = Math.round(magnifiedMinDimension * viewComponent.magnifierScaleFactor);
            if (minDimension < 3) {
                viewComponent.magnifierScaleFactor = 3 / (double) magnifiedMinDimension;
            } else if (minDimension > desiredMinDimension) {
                viewComponent.magnifierScaleFactor = viewComponent.magnifierScaleFactor * (desiredMinDimension / minDimension);
            }
        }

        //Centre the graph in the requested space
        int translateX = -boundingBox.x;
        // Moves the bounding box to the origin, then adds half the slack in unscaled units. With
        // factor 0.5 and width 400, scaledWidth is 800; a box at x=50 and width 600 gives
        // translateX = -50 + 100 = 50.
        int translateY = -boundingBox.y;
        int scaledWidth = (int) (iWidth / viewComponent.magnifierScaleFactor);
        int scaledHeight = (int) (iHeight / viewComponent.magnifierScaleFactor);
        if (scaledWidth > 0 && boundingBox.width < scaledWidth) {
            translateX += (scaledWidth - boundingBox.width) / 2;
        }
        if (scaledHeight > 0 && boundingBox.height < scaledHeight) {
            translateY += (scaledHeight - boundingBox.height) / 2;
        }

        boolean didTranslation = false;
        // The graph is only translated when there is an offset; the flag feeds the debug log
        // below.
        if (translateX != 0 || translateY != 0) {
            y.layout.transformer.GraphTransformer.translate(viewComponent.getTopologyGraph().getGraph(), translateX, translateY);
            didTranslation = true;
        }

        //if we did some scaling and/or translation, log the new dimensions
        if (didScaling || didTranslation) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Did " + (didScaling ? "scaling" : "") +
                        ((didScaling && didTranslation) ? " and " : "") +
                        (didTranslation ? "translation" : "") + ". New dimensions are:");
                viewComponent.topologyGraph.debugPrint(true);
            }
        }

        //render div and the drawn graph within it
        Writer out = fragmentContext.getOut();
        // In proportional mode the div's right and bottom edges are scaled by
        // magnifierScaleFactor, and the div is not hidden.
        long[] box = renderTopologyDiv(fragmentContext, "topology", false, viewComponent.isMinusculeProportional, false, null);
        String width = String.valueOf(box[0]);
        String height = String.valueOf(box[1]);
        out.append("<canvas width=\"").append(width).append("\" height=\"").append(height).append("\" id=\"").append(getGuid()).append("_canvas\"").append("></canvas>");
        TopologyWriter topologyWriter = new TopologyWriter(this, viewComponent, fragmentContext, null, null, viewComponent.zoomLevel, null);
        topologyWriter.write();
        out.append("</div>");

        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        // Only the canvas drawing script is emitted here, not the fragment's general script
        // output.
        RenderUtils.renderScript(out, topologyWriter.getCanvasBuffer().getContents(), false);
    }

    /**
     * Draws the graph at normal zoom, clipped to the rectangle the magnifier asks for, into the
     * "magTopology" div.
     */
    @RenderPart("magnified")
    public void renderMagnifiedFragment(@NotNull FragmentContext fragmentContext) throws IOException {

        // Missing or unparsable values fall back silently to an origin at 0,0 and a 2000 by 2000
        // clip.
        int x = getIntParam(fragmentContext, "x", 0, false);
        int y = getIntParam(fragmentContext, "y", 0, false);
        int w = getIntParam(fragmentContext, "width", 2000, false);
        int h = getIntParam(fragmentContext, "height", 2000, false);

        Rectangle clipRectangle = new Rectangle(x, y, w, h);

        Writer out = fragmentContext.getOut();

        // magnified=true keeps the div at the exact graph bounds, without the extra 100 pixels.
        renderTopologyDiv(fragmentContext, "magTopology", false, false, true, clipRectangle);

        TopologyWriter topologyWriter = new TopologyWriter(this, viewComponent, fragmentContext, null, null, Enums.ZoomLevel.normal, clipRectangle);
        topologyWriter.write();

        out.append("</div>");

        RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    /**
     * Draws into the Graphics of the view component's thumbnailImage, at the current zoom level
     * and without a clip.
     */
    @Override
    protected void writeThumbnailDetail(FragmentContext fragmentContext) throws IOException {
        //render into the image we've previously setup to make the panner's thumbnail
        new TopologyWriter(this, viewComponent, fragmentContext, viewComponent.thumbnailImage.getGraphics(), null, viewComponent.zoomLevel, null).write();
    }

    /**
     * Returns defaultValue when the parameter is missing or unparsable. A parse failure is always
     * logged; a missing value is logged only when errorOnMissingParam is set.
     */
    private static int getIntParam(RenderContext renderContext, String paramName, int defaultValue, boolean errorOnMissingParam) {
        String param = renderContext.getParameter(paramName);
        int value = defaultValue;
        if (param != null) {
            try {
                value = Integer.parseInt(param);
            } catch (NumberFormatException ignored) {
                LOG.error("Can't parse image fragment '" + paramName + "' parameter \"" + param + "\".");
            }
        } else if (errorOnMissingParam) {
            LOG.error("Missing image fragment '" + paramName + "' parameter \"" + param + "\".");
        }
        return value;
    }

    // renders a div for either the thumbnail or the actual graph
    protected long[] renderTopologyDiv(RenderContext renderContext, String divId, boolean displayIsNone, boolean minusculeForMagnifier, boolean magnified, @Nullable Rectangle clipRectangle) throws IOException {
        // Converts the graph bounding box into left, top, right and bottom edges. A box at x=10
        // with width 500 gives right=510.
        Rectangle boundingBox = viewComponent.getTopologyGraph().getBoundingBox();
        long boundsLeft = (long) boundingBox.getX();
        long boundsTop = (long) boundingBox.getY();
        long boundsRight = boundsLeft + (long) boundingBox.getWidth();
        long boundsBottom = boundsTop + (long) boundingBox.getHeight();

        // Only the right and bottom edges are scaled; left and top stay unscaled.
        if (minusculeForMagnifier) {
            boundsRight = Math.round(boundsRight * viewComponent.magnifierScaleFactor);
            boundsBottom = Math.round(boundsBottom * viewComponent.magnifierScaleFactor);
        }

        //ensure that the div is bigger than the magnified rectangle
        if (!minusculeForMagnifier && !magnified) {
            // For the page div, the right edge grows by 100, so the example above becomes 610.
            boundsRight += 100;
        }

        return renderTopologyDiv(renderContext, divId, boundsLeft, boundsTop, boundsRight, boundsBottom, displayIsNone);
    }

    /**
     * Any view change clears the cached graphs at every zoom level, because they may no longer
     * match the view.
     */
    @Override
    public void viewChanged(@NotNull ViewEvent event) {
        super.viewChanged(event);
        cleanCachedGraph(null);
    }

    /**
     * A null level clears all four per-level maps; a specific level clears only its own map.
     */
    private void cleanCachedGraph(@Nullable Enums.ZoomLevel level){
        if(level == null){
            this.cachedGraphs.get(Enums.ZoomLevel.miniscule).clear();
            this.cachedGraphs.get(Enums.ZoomLevel.minimized).clear();
            this.cachedGraphs.get(Enums.ZoomLevel.normal).clear();
            this.cachedGraphs.get(Enums.ZoomLevel.maximized).clear();
        }else{
           this.cachedGraphs.get(level).clear();
        }

    }
}
