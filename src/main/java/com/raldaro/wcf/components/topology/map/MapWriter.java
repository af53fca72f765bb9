package com.raldaro.wcf.components.topology.map;

import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.wcf.components.topology.BaseTopologyWriter;
import com.raldaro.wcf.components.topology.Enums;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.util.collections.Pair;

import java.awt.Graphics;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Node;

/**
 * Map variant of the topology writer: emits each displayed node as a JS object literal placed by
 * its lat/long location, plus the zoom/pan navigator markup.
 */
public class MapWriter extends BaseTopologyWriter {
  private final AjaxMapTopology ajaxTopology;
  protected MapTopologyLayout topologyLayout;


  protected ColumnCanvasBuilder canvas;

  public MapWriter(AjaxMapTopology ajaxTopology,
                   MapTopologyLayout topologyLayout,
                   RenderContext renderContext,
                   Graphics thumbnailGC,
                   Graphics backgroundGC,
                   Enums.ZoomLevel renderZoomLevel) {
    super(topologyLayout,
          renderContext,
          thumbnailGC,
          backgroundGC,
          renderZoomLevel);
    this.ajaxTopology = ajaxTopology;
    this.topologyLayout = topologyLayout;
  }

  @Override
  public MapTopologyLayout getTopologyLayout() {
    return topologyLayout;
  }

  @Override
  public AjaxMapTopology getAjaxTopology() {
    return ajaxTopology;
  }

  @Override
  public MapWriter.ColumnCanvasBuilder getCanvasBuffer() {
    return canvas;
  }

  @Override
  public void write() throws IOException {
  }

  /**
   * Writes the node infos of the explicit graph data to the stream as a JSON array.
   *
   * @param out stream
   * @throws IOException when unable to stream out to output context.
   */
  public void writeNodeInfo(Writer out) throws IOException {
    final MapGraph topologyGraph = topologyLayout.getTopologyGraph();
    final MapGraphBuilder tgb = topologyGraph.getGraphBuilder();

    // If we are in the background mode (we don't need this)
    if (backgroundGC == null) {
      writeNodeInfoObjectList(out, tgb.explicitData);
    }
  }

  /**
   * Writes the node infos of the given objects to the stream as a JSON array.
   *
   * @param out Output to write to.
   * @param objects the list of nodes/data to render out as TopologyNodeInfo JS.
   * @throws IOException when the unable to stream out the objects to output.
   */
  private void writeNodeInfoObjectList(Writer out, List<Object> objects) throws IOException {
    final MapGraph topologyGraph = topologyLayout.getTopologyGraph();
    final Map<Object, Node> dataNodeMap = topologyGraph.getDataNodeMap();
    boolean success = false;

    out.append("[");
    for (final Object unObj : objects) {
      boolean containsKey = dataNodeMap.containsKey(unObj);
      Node target = dataNodeMap.get(unObj);
      // Objects with no node in the data node map, or mapped to null, are skipped. The output is
      // always a bracketed array, "[]" when nothing qualifies.
      if (containsKey && target != null) {
        // Render the JS for the TopologyNodeInfo constructor.
        if (success) {
          out.append(", ");
        }
        success = writeNodeInfo(out, target);
      }
    }
    out.append("]");
  }

  protected void renderControlPanel() throws IOException {
    Writer out = renderContext.getOut();
    out.append("<div id=\"").append(ajaxTopology.getGuid()).append("_zoomPanDiv").append("\" class=\"topologyNavigator\"").append(" style=\"top: 5px; right: 15px;\">");
    out.append("<div class=\"topologyNavBodyHolder\">");

    // The background layer div is left out only for the ie6 CSS level.
    if (renderContext.getUserAgent().getCssLevel() != UserAgent.CssLevel.ie6) {
      out.append("<div class=\"topologyNavBodyBackground\">");
      out.append("</div>");
    }

    out.append("<div class=\"topologyNavBody\">");
    Writer scriptOut = renderContext.getScriptOut();


    if (topologyLayout.isShowZoomControl()) {
      out.append("<div id=\"").append(ajaxTopology.getGuid()).append("_navFooter\"").append(" class=\"topologyNavFooter\">");

      out.append("<div id=\"").append(ajaxTopology.getGuid()).append("_navZoomParent\"").append(" class=\"topologyNavZoomParent\">");

      out.append("<div id=\"").append(ajaxTopology.getGuid()).append("_topologyZoomSlider\" class=\"topologyNavZoomSlider\">")
              .append("<div class=\"topologyNavZoomSliderTrack\"></div>")
              .append("<div class=\"topologyNavZoomSliderMin\"></div>")
              .append("<div class=\"topologyNavZoomSliderMax\"></div>")
              .append("<div class=\"topologyNavZoomSliderThumb\"></div>")
              .append("</div>");


      out.append("</div>");
      out.append("</div>");

      // The slider is initialised from the script stream by guid, so this guid must match the id
      // prefix of the _topologyZoomSlider div written above.
      scriptOut.append("Topology.topologyZoomSliderInit('").append(ajaxTopology.getGuid()).append("','").append(ajaxTopology.getPath()).append("', ").append("false").append(", ")
              .append(String.valueOf(0)).append(",").append(String.valueOf(100)).append(",").append(String.valueOf(50)).append(");\n");
    }

    // Closes topologyNavBody, topologyNavBodyHolder and the outer _zoomPanDiv, which are opened
    // whether or not the zoom control is shown.
    out.append("</div>");
    out.append("</div>");
    out.append("</div>");
  }

  /**
   * Implementation of the write of the NodeInfo to the string buffer.
   *
   * @param out The write out to serialize the output value.
   * @param node The TGF node object.
   * @return Whether we success writing out the node object.
   */
  public boolean writeNodeInfo(Writer out, Node node) throws IOException {

    // Returns true only when the node is displayed and has a location. Otherwise nothing is
    // written, so the caller must not add a separator for it.
    final MapNode nodeData = topologyLayout.getTopologyGraph().getNodeData(node);

    boolean result = false;
    if (nodeData.isDisplayed()) {
      final Pair<Double, Double> location = nodeData.getLocation();
      if (location != null) {
        result = true;

        // If this is the node that is selected.
        boolean selected = false;
        final Object nodeObj = nodeData.getData();
        // Node data must be non-null here. The current selection may be null, which simply leaves
        // the node unselected.
        if (nodeObj.equals(topologyLayout.getCurrentSelectedData())) {
          selected = true;
        }

        Double nodeValue = nodeData.getValue();


        int id = nodeData.getId();
        int nodeWidth = 48; // map marker, fixed size.
        int nodeHeight = 48;

        // coord[0] is written as coordX and coord[1] as coordY. Example output: {id: '7', coordX:
        // 1.5, coordY: 2.5, value: null, width: 48, height: 48}
        Double[] coord = MapRepository.coordFromLatLong(location.getFirst(), location.getSecond());
        out.append("{id: '").append(String.valueOf(id)).append("', ");

        out.append("coordX: ");
        out.append(String.valueOf(coord[0]));
        out.append(", ");

        out.append("coordY: ");
        out.append(String.valueOf(coord[1]));
        out.append(", ");

        out.append("value: ");
        // A missing value is written as the JS literal null, not as an empty field.
        out.append(nodeValue != null ? String.valueOf(nodeValue) : "null");
        out.append(", ");

        if (selected) {
          out.append("selected: true, ");
        }

        out.append("width: ");
        out.append(String.valueOf(nodeWidth));
        out.append(", ");

        out.append("height: ");
        out.append(String.valueOf(nodeHeight));
        out.append("}");
      }
    }
    return result;
  }


  /**
   * Collects appended text into blocks and blocks into builders of about 200000 chars. Each
   * builder is rendered in its own script tag. A block is never split, so one oversized block gets
   * a builder to itself and may exceed the limit.
   */
  public static class ColumnCanvasBuilder extends CanvasBuilder {
    protected List<StringBuilder> builders;
    protected StringBuilder currentBuilder;
    // The current block definition that we are appending to.
    protected StringBuilder currentBlock;

    public ColumnCanvasBuilder(String guid, String colorString) {
      super(guid, colorString);
      builders = new ArrayList<>();
      currentBuilder = null;
      currentBlock = new StringBuilder(256);
    }

    @Override
    public void startBlock() {
      // Starting a block flushes any pending one, so text from separate blocks never merges.
      endBlock();
    }

    @Override
    public void endBlock() {
      // An empty block is dropped, so no builder is ever created for nothing.
      if (currentBlock.length() == 0) {
        return;
      }

      // Check to see whether we exceeded our allocation.
      if (currentBuilder == null ||
              ((currentBuilder.length() + currentBlock.length())) > 200000) {
        // Create the new builder.
        currentBuilder = new StringBuilder(1024);
        builders.add(currentBuilder);
      }

      currentBuilder.append(currentBlock);
      currentBlock = new StringBuilder(1024);
    }

    @Override
    public StringBuilder append(@Nullable String addToNode) {
      currentBlock.append(addToNode);
      // Returns the pending block. Text appended to the returned builder lands in it only until
      // the next endBlock replaces it.
      return currentBlock;
    }

    public void render(@NotNull Appendable out) throws IOException {
      // Flushes the pending block first, or text appended since the last endBlock would not be
      // rendered.
      endBlock();
      for (StringBuilder builder : builders) {

        // Avoid writing out the script tag if we don't have any content required to render.
        if (builder.length() == 0) {
          continue;
        }

        String IE_LT_FIX = "<script type=\"text/javascript\" defer=\"defer\">\n";
        String script = IE_LT_FIX;

        // Open the script tag.
        out.append(script);

        // Open the canvas script tag.
        openCanvas(out);
        out.append(builder);

        // Close up the canvas.
        closeCanvas(out);

        // Lastly, write the <script> closing tag.
        out.append("</script>");
      }
    }
  }
}
