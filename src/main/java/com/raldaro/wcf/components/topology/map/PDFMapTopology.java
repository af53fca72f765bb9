/*
 * Renders a map topology view into a PDF report. renderComponent builds and lays out the topology
 * graph, turns each displayed, located node into a PDFMapNode with a colour level from 0 to 6, and
 * adds a MapFrame sized to the free space to the current frame. MapFrame does its geometry once,
 * in its constructor: it fits a map-coordinate box to the frame's aspect, widens it so indicators
 * are not cut off and keeps it inside the world's vertical range. Its draw method then paints the
 * background, country areas, borders, lakes and indicator images. The x axis wraps at coordXMax,
 * so boxes that cross that seam are tested and drawn in shifted copies tagged left, right or
 * normal. When the graph builder reports no data, the map is drawn without indicators and a
 * vertically centred no-data message is printed as well.
 */
package com.raldaro.wcf.components.topology.map;

import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import y.base.Node;

/**
 * Every method reads the topology graph, selection and configuration through viewComponent. The
 * graph must therefore be built by renderComponent before a MapFrame is constructed.
 */
public class PDFMapTopology extends BasePDFDelegate<MapTopologyLayout>
{
	private final static Log LOG = LogFactory.getLog(PDFMapTopology.class);

	public PDFMapTopology(@NotNull MapTopologyLayout wcfComponent, @NotNull ChildPDFComponent container)
	{
		super(wcfComponent, container);
	}

	/**
	 * Shared by all instances. The flag makes loading a one-time step, and indicators stays null
	 * until the first loadIndicators call, so anything that reads it must run after that call.
	 */
	private static boolean indicatorsLoaded = false;
	/**
	 * Indexed [level][style]. Levels 0 to 6 pick mapPoint0 to mapPoint6, and styles 0, 1 and 2
	 * pick the plain, _over and _selected image. An entry stays null when its image fails to load.
	 */
	private static Image[][] indicators;

	/**
	 * Loads the 21 indicator images through the theme URL handler, using the context of the first
	 * call. Later calls return at once, whatever context they pass.
	 */
	public static void loadIndicators(RenderPDFContext pdfContext)
	{
		if (indicatorsLoaded)
		{
			return;
		}

		//Load indicator images for the map nodes
		String[] suffixes = new String[] {"", "_over", "_selected"};
		// Seven levels is the count that both the level normalization in renderComponent and the
		// seven per-level lists in MapFrame rely on. indicators.length - 1 = 6 is the top level.
		indicators = new Image[7][];
		for (int n = 0; n < 7; n++)
		{
			indicators[n] = new Image[suffixes.length];
			for (int s = 0; s < suffixes.length; s++)
			{
				String loc = "WCFTHEME:/component/wcf.topology.map/images/mapPoint" + n + suffixes[s] + ".png";
				try
				{
					indicators[n][s] = CustomURLHandler.loadImageUrlCompletely(pdfContext, loc);
				}
				catch (IOException ioe)
				{
					// A missing image is only logged, so rendering goes on with a null entry for
					// that level and style.
					LOG.warn("Error loading indicator image "+loc, ioe);
				}
			}
		}

		// Set even when some images failed, so the failed loads are not retried on later renders.
		indicatorsLoaded = true;
	}

	@Override
	public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException
	{
		// Must come before the level computation below, which divides by indicators.length - 1.
		loadIndicators(pdfContext);

		Theme theme = pdfContext.getTheme();

		JCDocument doc = pdfContext.getPDFOut();
		JCFrame currentFrame = pdfContext.getPDFCurrentFrame();

		JCUnit.Dimension dim = pdfContext.getCurrentFreeSpace();
		// Free space is converted to whole points; any fraction is truncated.
		int avail_width = (int) dim.getWidth().getAs(JCUnit.POINTS);
		int avail_height = (int) dim.getHeight().getAs(JCUnit.POINTS);

		// Adjust the available height for where the frame will be inserted.
		JCUnit.Point insertion = currentFrame.getInsertionPoint();
		// Example: 500 points of free height with the insertion point 120 points down leaves 380
		// points for the map.
		avail_height -= insertion.getY().getAs(JCUnit.POINTS);

		// Build and lay out the topology graph so the nodes and dimensions are available
		try {
			// The exception is swallowed because only the layout and dimensions are needed here.
			// Whatever getTopologyGraph returns afterwards is used below either way.
			viewComponent.createTopologyGraph(pdfContext, false);
			viewComponent.getTopologyGraph().calcDimensions(pdfContext, viewComponent.getZoomLevel());
		} catch (RuntimeValueException rve) {
			//Don't need any data to export an image, but we might need some dimensions etc..
		}
		
		MapGraph mapGraph = viewComponent.getTopologyGraph();
		MapGraphBuilder mgb = mapGraph.getGraphBuilder();
		 
		// The list follows the order of mgb.explicitData, and BBNode.index later points back into
		// it by position.
		List<PDFMapNode> allMapNodes = getAllMapNodes();

		// Allocate the pdfMapNode.level based on a normalization of the value 
		// between the upper and lower bounds; nodes without a value get level 0
		double lb = mgb.upperBound - mgb.lowerBound;
		// lb is the value range and step is the width of one of the six bands between seven
		// levels. Example: lowerBound 0 and upperBound 60 give step 10. A value of 34 rounds 3.4
		// to level 3; 75 rounds 7.5 to 8 and is clamped to 6; -12 rounds -1.2 to -1 and is clamped
		// to 0.
		double step = lb / (indicators.length - 1);
		for (PDFMapNode node : allMapNodes) {
			if (node.value != null) {
				node.level = (int)Math.round((node.value - mgb.lowerBound) / step);

				// Clamping keeps level a valid index both into indicators and into the seven
				// per-level lists built by MapFrame.findVisibleNodes.
				if (node.level > indicators.length - 1) {
					node.level = indicators.length - 1;
				} else if (node.level < 0) {
					node.level = 0;
				}
			} else
				node.level = 0;	//no data
		}
		
		// The map takes the full available width and the height left below the insertion point.
		JCUnit.Dimension size = new JCUnit.Dimension(JCUnit.POINTS, avail_width, avail_height);
		JCFrame frame = pdfContext.getPDFCurrentFrame();
        // MapFrame's constructor runs setupMap immediately, so the graph and every node level must
        // be ready before this line.
        MapFrame mapFrame = new MapFrame(doc, size, theme, allMapNodes);

		List<JCFrame> frame_list = frame.getFrameList();

		// The map frame becomes a child of the current frame; its own draw method paints the map.
		frame_list.add(mapFrame);

		// Render the no-data message
		if (!mgb.hasData()) {
				ConfigDataObject configRoot = viewComponent.getConfiguration();
				NullRenderer noDataRenderer = null;
				if (configRoot != null) {
						// Load the null renderer that was specified in the module config
						final NullRendererReference nullRef = (NullRendererReference) configRoot.get("nullRenderer");
						if (nullRef != null)
								noDataRenderer = nullRef.getRenderer(pdfContext);
				}
				// The configured null renderer only supplies an id.
				// RendererManager.getNullRenderer resolves the renderer actually used, and
				// receives null when none is configured.
				String rendererId = noDataRenderer != null ? noDataRenderer.getId() : null;
				NullRenderer myNullRenderer = RendererManager.getNullRenderer(pdfContext, rendererId, false, false);
				String nullMessage = myNullRenderer.getRenderedText(pdfContext, null);
				// split always yields at least one element, so lines[0] exists. The first line is
				// printed as a headline and the rest as smaller detail lines.
				String[] lines = nullMessage.split("\n");

				ThemeObject themeLabelStyle = theme.get("/theme/public/style[@name=\"label\"]");
				// Falls back to black when the public label style is missing.
				Color messageColor = themeLabelStyle != null ? themeLabelStyle.getColor("color") : Color.black;

				ThemeObject themeMessageStyle1 = theme.get("wcf.topology.map", "/theme/style[@name=\"messageFirst\"]");
				String messagePointSizeString1 = themeMessageStyle1 != null ? themeMessageStyle1.getString("point-size") : null;
				ThemeObject themeMessageStyle2 = theme.get("wcf.topology.map", "/theme/style[@name=\"messageSecond\"]");
				String messagePointSizeString2 = themeMessageStyle2 != null ? themeMessageStyle2.getString("point-size") : null;

				// The message frame starts at the insertion point with the same size as the map.
				// It is shrunk to fit its text further down.
				JCFrame messageFrame = PDFRenderUtils.createFrame(frame, "message", insertion, size);
				JCTextStyle messageStyle1 = (JCTextStyle) pdfContext.getPDFTextStyle().clone();
				messageStyle1.setColor(messageColor);
				messageStyle1.setAlignment(4);
				// Theme values such as "14pt" are parsed. Without one, the first line uses 11
				// points and later lines use 8.
				messageStyle1.setPointSize(pointSizeStringToPointSize(messagePointSizeString1, 11));
				JCTextStyle messageStyle2 = (JCTextStyle) pdfContext.getPDFTextStyle().clone();
				messageStyle2.setColor(messageColor);
				messageStyle2.setAlignment(4);
				messageStyle2.setPointSize(pointSizeStringToPointSize(messagePointSizeString2, 8));
				messageFrame.print(messageStyle1, lines[0]);
				for (int i = 1; i < lines.length; i++) {
						messageFrame.newLine(messageStyle2, 2);
						messageFrame.print(messageStyle2, lines[i]);
				}
				// The trailing newLine moves the insertion point past the last line, so the free
				// space measured next leaves out all of the text.
				messageFrame.newLine(messageStyle2, 2);
				JCUnit.Dimension messageFree = getFrameFreeSpace(messageFrame);
				double freeHeightInPoints = messageFree.getHeight().getAs(JCUnit.POINTS);

				JCUnit.Point messageLoc = messageFrame.getLocation();
				JCUnit.Dimension messageSize = messageFrame.getSize();
				double heightInPoints = messageSize.getHeight().getAs(JCUnit.POINTS);

				// Shrink the message frame to its text and centre it vertically
				JCUnit.Point newMessageLoc = new JCUnit.Point(JCUnit.POINTS, messageLoc.getX().getAs(JCUnit.POINTS), messageLoc.getY().getAs(JCUnit.POINTS) + Math.floor(freeHeightInPoints / 2));
				// Example: a 380-point frame with 300 points still free is cut to 80 points high
				// and moved down 150 points, which centres the text within the original area.
				JCUnit.Dimension newMessageSize = new JCUnit.Dimension(JCUnit.POINTS, messageSize.getWidth().getAs(JCUnit.POINTS), heightInPoints - freeHeightInPoints);
				messageFrame.setSize(newMessageSize);
				messageFrame.setLocation(newMessageLoc);

				messageFrame.complete();
		}

	}

	/**
	 * Returns the frame's size with the height replaced by the room left under its insertion
	 * point. An insertion point that is not past the top of the first line is reset to zero
	 * distance, so an untouched frame reports its full height.
	 */
	protected JCUnit.Dimension getFrameFreeSpace(JCFrame current)
	{
		JCUnit.Measure insert_y = current.getInsertionPoint().getY();

		if (!insert_y.greaterThan(current.getFlowInfo().topOfFirstLine))
			insert_y.distance = 0;

		if (insert_y.isZero() || insert_y.isNegative())
			insert_y = new JCUnit.Measure(insert_y.units);

		JCUnit.Measure free_space = current.getSize().getHeight();
		free_space.subtract(insert_y);

		JCUnit.Dimension result = (JCUnit.Dimension) current.getSize().clone();
		result.setHeight(free_space);
		return result;
	}

	/**
	 * Reads the integer before the first "pt". "14pt" gives 14. null, "14" with no unit, "abcpt",
	 * " 14pt" and "0pt" all give defPtSize, since only a positive parsed value is kept.
	 */
	protected int pointSizeStringToPointSize(@Nullable String pointSizeString, int defPtSize)
	{
		if (pointSizeString == null)
		{
			return defPtSize;
		}

		int ptSize = 0;
		int ptIndex = pointSizeString.indexOf("pt");
		if (ptIndex != -1)
		{
			try
			{
				ptSize = Integer.valueOf(pointSizeString.substring(0, ptIndex));
			}
			catch (NumberFormatException nfe)
			{
				// A malformed number is logged and ptSize stays 0, which falls through to the
				// default.
				LOG.warn("could not convert point size " + pointSizeString + " to int", nfe);
			}
		}

		if (ptSize > 0)
		{
			return ptSize;
		}

		return defPtSize;
	}

	// Collects the displayed nodes that have a location on the map
	protected List<PDFMapNode> getAllMapNodes() 
	{
		List<PDFMapNode> allNodes = new ArrayList<PDFMapNode>();
		MapGraph topologyGraph = viewComponent.getTopologyGraph();
		MapGraphBuilder mgb = topologyGraph.getGraphBuilder();
		Map<Object, Node> dataNodeMap = topologyGraph.getDataNodeMap();
		for (Object unObj : mgb.explicitData) {
			Object object = unObj;
			// Both checks are needed because the map may hold a key mapped to null. Data with no
			// graph node is skipped.
			boolean containsKey = dataNodeMap.containsKey(object);
			Node node = dataNodeMap.get(object);

			if (containsKey && node != null) 
			{
				MapNode nodeData = topologyGraph.getNodeData(node);
				// Hidden nodes and nodes without a location are left out, so they never get an
				// indicator and never widen the map's margins.
				if (!nodeData.isDisplayed()) {
					continue;
				}

				Pair<Double, Double> location = nodeData.getLocation();
				if (location == null) {
					continue;
				}

				boolean selected = false;
				Object nodeObj = nodeData.getData();
				// Selection is decided by equals on the node's data object against the view's
				// current selection.
				if (nodeObj.equals(viewComponent.getCurrentSelectedData())) {
					selected = true;
				}
				
				Double nodeValue = nodeData.getValue();
				int id = nodeData.getId();

				// Every indicator is 48 by 48 points. This size also drives the margins MapFrame
				// adds around the nodes.
				int nodeWidth = 48; //TODO - take from node info if provided, add as new PDFMap attribute
				int nodeHeight = 48;

				//Convert from Lat/Long to real x/y coord
				Double[] coord = MapRepository.coordFromLatLong(location.getFirst(), location.getSecond());

				// level is not set here. It stays 0 until renderComponent normalizes the value.
				allNodes.add(
					new PDFMapNode(
                        String.valueOf(id),
						coord[0],
						coord[1],
						nodeValue,
						nodeWidth,
						nodeHeight,
						selected
					)
				);
			}
		}

		return allNodes;
	}

	/**
	 * Per-node drawing data in map coordinates. level is filled in after construction and must lie
	 * in 0 to 6 before MapFrame uses it as a list index.
	 */
	public static class PDFMapNode 
	{
		protected String id;
		protected double coordX;
		protected double coordY;
		protected Double value;		// null when there is no data for the node
		protected int width;
		protected int height;
		protected boolean selected;
		protected int level;

		public PDFMapNode(String id, double coordX, double coordY, Double value, int width, int height, boolean selected) 
		{
			this.id = id;
			this.coordX = coordX;
			this.coordY = coordY;
			this.value = value;
			this.width = width;
			this.height = height;
			this.selected = selected;
		}
	}

	/**
	 * A node found inside a map box. pixelWidth and pixelHeight are in points and are turned into
	 * map units by dividing by the pixel ratio. findVisibleNodes always passes 0 for
	 * pixelLabelHeight.
	 */
	public static class BBNode 
	{
		protected int index;				// index of Map Node in mapNodes list
		protected double coordX;
		protected double coordY;
		protected double pixelWidth;
		protected double pixelHeight;
		protected double pixelLabelHeight;
		protected boolean selected;

		public BBNode(int index, double coordX, double coordY, double pixelWidth, double pixelHeight, double pixelLabelHeight, boolean selected) 
		{
			this.index = index;
			this.coordX = coordX;
			this.coordY = coordY;
			this.pixelWidth = pixelWidth;
			this.pixelHeight = pixelHeight;
			this.pixelLabelHeight = pixelLabelHeight;
			this.selected = selected;
		}
	}

	/**
	 * A rectangle in map coordinates. The constructor takes left, top, right, bottom in that
	 * order. left or right may lie beyond 0 or coordXMax when the view wraps across the x seam.
	 */
	public static class BoundingBox 
	{
		protected double top;
		protected double left;
		protected double right;
		protected double bottom;

		public BoundingBox(double left, double top, double right, double bottom) 
		{
			this.top = top;
			this.left = left;
			this.right = right;
			this.bottom = bottom;
		}
	}

	/**
	 * A report frame that paints the map. All geometry is fixed in setupMap during construction;
	 * draw then only converts map units to points using pixelRatio and the mapCoordBB origin.
	 */
	public class MapFrame extends JCFrame
	{
		/**
		 * World extent in map units: x runs from 0 to 2588 and wraps there, and y runs from 0 to
		 * the y of latitude -60.
		 */
		protected double coordXMin;
		protected double coordXMax;
		protected double coordYMin;
		protected double coordYMax;
		/**
		 * Map-unit width of 20 degrees of longitude at the equator, which is the narrowest view
		 * setupMap allows.
		 */
		protected double autoScaleMaxCoord;
		/**
		 * Points per map unit, equal to frame width divided by box width. It is also compared
		 * against each region's showAtScale and detailsAtScale.
		 */
		protected double pixelRatio;

		/**
		 * The final view box used by draw; its left and top edges map to point (0, 0).
		 */
		protected BoundingBox mapCoordBB;

		// An array of 7 arrays (one for each level) of BBNodes for this frame
		protected List<List<BBNode>> bbNodes;	

		// Map node for each node in the topology
		protected List<PDFMapNode> mapNodes;	

		// Map geometry (country areas, borders, lakes) for the visible area
		protected Map<String, Object> mapData;	

		/**
		 * Copied from the graph builder. When false, draw skips the indicators.
		 */
		protected boolean hasData;

		/**
		 * These strings are passed to Color.decode at draw time. A missing map, country or lake
		 * style leaves an empty string. A missing border or river style leaves the colour null and
		 * the width 0.
		 */
		protected String mapColorString;
		protected String countryColorString;
		protected String countryBorderColorString;
		protected String subregionBorderColorString;
		protected String lakeColorString;
		protected String riverColorString;

		protected float countryBorderWidth;
		protected float subregionBorderWidth;
		protected float riverWidth;

		public MapFrame(JCDocument doc, JCUnit.Dimension dim, Theme theme, List<PDFMapNode> allMapNodes) 
		{
			// The frame sits at (0, 0) in points, with the size computed by renderComponent.
			super("fred", doc, new JCUnit.Point(0.0, 0.0), dim);

			ThemeObject mapStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"map\"]");
			ThemeObject countryStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"country\"]");
			ThemeObject countryBorderStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"countryBorder\"]");
			ThemeObject regionBorderStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"subregionBorder\"]");
			ThemeObject lakeStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"lake\"]");
			ThemeObject riverStyle = theme.get("wcf.topology.map", "/theme/style[@name=\"river\"]");

			mapColorString = (mapStyle != null) ? mapStyle.getString("color") : "";
			countryColorString = (countryStyle != null) ? countryStyle.getString("color") : "";
			if (countryBorderStyle != null) 
			{
				countryBorderColorString = countryBorderStyle.getString("color");
				countryBorderWidth = countryBorderStyle.getFloat("width");
			}
			if (regionBorderStyle != null) 
			{
				subregionBorderColorString = regionBorderStyle.getString("color");
				subregionBorderWidth = regionBorderStyle.getFloat("width");
			}
			lakeColorString = (lakeStyle != null) ? lakeStyle.getString("color") : "";
			if (riverStyle != null) 
			{
				riverColorString = riverStyle.getString("color");
				riverWidth = riverStyle.getFloat("width");
			}

			// Runs after the styles are read and fills every remaining field that draw relies on.
			setupMap(viewComponent.getTopologyGraph(), allMapNodes, dim);
		}

		/**
		 * Chooses the visible map box. It starts from the builder's node bounding box, fits it to
		 * the frame's aspect, enforces a minimum width, adds margins for indicator sizes and keeps
		 * it inside the world vertically. It then stores pixelRatio, mapCoordBB, the visible nodes
		 * and the geometry for that box.
		 */
		public void setupMap(MapGraph mapGraph, List<PDFMapNode> mapNodes, JCUnit.Dimension bounds)
		{
			this.mapNodes = mapNodes;

			MapGraphBuilder mgb = mapGraph.getGraphBuilder();

			hasData = mgb.hasData();
			coordXMin = 0;
			coordYMin = 0;
			coordXMax = 2588.0;
			coordYMax = MapRepository.coordFromLatLong(-60.0, 0.0)[1];
			Double zeroLongCoord = MapRepository.coordFromLatLong(0.0, 0.0)[0];
			autoScaleMaxCoord = MapRepository.coordFromLatLong(0.0, 20.0)[0] - zeroLongCoord;

			// Size of the area we are drawing on
			double width = JCUnit.getAsPoints(bounds.units, bounds.width);
			double height = JCUnit.getAsPoints(bounds.units, bounds.height);
			double aspect = width / height;

			double bbUpperCoordX = mgb.bbCoordUpper[0];
			double bbUpperCoordY = mgb.bbCoordUpper[1];
			double bbLowerCoordX = mgb.bbCoordLower[0];
			double bbLowerCoordY = mgb.bbCoordLower[1];

			// The +1 treats the bounds as inclusive, so a single point gives a width of 1 rather
			// than 0 and the aspect division stays finite.
			double bbCoordWidth = bbLowerCoordX - bbUpperCoordX + 1;
			double bbCoordHeight = bbLowerCoordY - bbUpperCoordY + 1;
			double bbAspect = bbCoordWidth / bbCoordHeight;

			// This first pass only feeds the margin loop below; it is redone once the box is
			// final.
			bbNodes = findVisibleNodes(bbUpperCoordX, bbUpperCoordY, bbLowerCoordX, bbLowerCoordY);

			// fit bounding box within the size we have
			if (bbAspect > aspect) 
			{
				// expand height (to keep it from stretching)
				double newHeight = bbCoordWidth / aspect;
				// Example: a 400 by 300 point frame (aspect 1.33) and a 200 by 100 unit box
				// (aspect 2) need a height of 150, so 25 units are added above and below. Clamping
				// to the world's y range can leave the box shorter than that.
				double diffHeight = (newHeight - bbCoordHeight) / 2;
				bbUpperCoordY = Math.max(coordYMin, bbUpperCoordY - diffHeight);
				bbLowerCoordY = Math.min(coordYMax, bbLowerCoordY + diffHeight);
			} 
			else 
			{
				// expand width (to keep it from stretching)
				double newWidth = bbCoordHeight * aspect;
				double diffWidth = (newWidth - bbCoordWidth) / 2;
				// Clamping to the world's x range means a box near the seam is not widened past 0
				// or coordXMax at this step.
				bbUpperCoordX = Math.max(coordXMin, bbUpperCoordX - diffWidth);
				bbLowerCoordX = Math.min(coordXMax, bbLowerCoordX + diffWidth);
			}

			// recompute the bounding box dimensions after fitting
			bbCoordWidth = bbLowerCoordX - bbUpperCoordX + 1;
			bbCoordHeight = bbLowerCoordY - bbUpperCoordY + 1;
			bbAspect = bbCoordWidth / bbCoordHeight;

			// don't zoom in further than the auto-scale limit
			if (bbCoordWidth < autoScaleMaxCoord) 
			{
				// expand width
				double diffWidth = autoScaleMaxCoord - bbCoordWidth;
				// A box narrower than 20 degrees of longitude is widened evenly to that width, and
				// its height is set to keep the frame's aspect. These edges are not clamped, so
				// they may pass the world's limits.
				bbUpperCoordX = bbUpperCoordX - (diffWidth / 2);
				bbLowerCoordX = bbLowerCoordX + (diffWidth / 2);
				bbCoordWidth = bbLowerCoordX - bbUpperCoordX + 1;

				// expand height to match
				double newHeight = bbCoordWidth / aspect;
				double diffHeight = newHeight - bbCoordHeight;
				bbUpperCoordY = bbUpperCoordY - (diffHeight / 2);
				bbLowerCoordY = bbLowerCoordY + (diffHeight / 2);
				bbCoordHeight = bbLowerCoordY - bbUpperCoordY + 1;

				bbAspect = bbCoordWidth / bbCoordHeight;
			}

			// Provisional points per map unit, used only to turn indicator sizes into map units
			// for the margins.
			double localPixelRatio = width / bbCoordWidth;

			// allow for heights of labels and widths of indicators
			double expandCoordLeft = 0;
			double expandCoordRight = 0;
			double expandCoordTop = 0;
			double expandCoordBottom = 0;
			// Each node needs half its width on either side of its point, its full height above it
			// and its label height below it. The largest overhang on each side becomes that side's
			// margin. Example: at 0.5 points per unit, a 48-point indicator needs 48 units left
			// and right and 96 units above.
			for (int level = 0; level < 7; level++)
			{
				List<BBNode> levelNodes = bbNodes.get(level);
				if (levelNodes != null) 
				{
					for (Object levelNode1 : levelNodes)
					{
						BBNode bbView = (BBNode) levelNode1;
						double nodeCoordWidth = bbView.pixelWidth / 2 / localPixelRatio;
						double nodeCoordUpperHeight = bbView.pixelHeight / localPixelRatio;
						double nodeCoordLowerHeight = bbView.pixelLabelHeight / localPixelRatio;
						if (bbView.coordX - nodeCoordWidth < bbUpperCoordX) 
						{
							expandCoordLeft = Math.max(expandCoordLeft, bbUpperCoordX - (bbView.coordX - nodeCoordWidth));
						}
						if (bbView.coordX + nodeCoordWidth > bbLowerCoordX) 
						{
							expandCoordRight = Math.max(expandCoordRight, bbView.coordX + nodeCoordWidth - bbLowerCoordX);
						}
						if (bbView.coordY - nodeCoordUpperHeight < bbUpperCoordY)
						{
							expandCoordTop = Math.max(expandCoordTop, bbUpperCoordY - (bbView.coordY - nodeCoordUpperHeight));
						}
						if (bbView.coordY + nodeCoordLowerHeight > bbLowerCoordY)
						{
							expandCoordBottom = Math.max(expandCoordBottom, bbView.coordY + nodeCoordLowerHeight - bbLowerCoordY);
						}
					}
				}
			}

			// The margins are grown so the added area keeps the box's aspect. With no vertical
			// margin, hExpand / 0 is infinite and the vertical margins receive hExpand / bbAspect.
			// With no margins at all the quotient is NaN, the else branch runs and nothing is
			// added.
			double hExpand = expandCoordLeft + expandCoordRight;
			double vExpand = expandCoordTop + expandCoordBottom;
			double expandAspect = hExpand / vExpand;
			if (expandAspect > bbAspect) 
			{
				double vExpandExpand = (hExpand / bbAspect) - vExpand;
				expandCoordTop = expandCoordTop + (vExpandExpand / 2);
				expandCoordBottom = expandCoordBottom + (vExpandExpand / 2);
			} 
			else 
			{
				double hExpandExpand = (vExpand * bbAspect) - hExpand;
				expandCoordLeft = expandCoordLeft + (hExpandExpand / 2);
				expandCoordRight = expandCoordRight + (hExpandExpand / 2);
			}
			bbUpperCoordX = bbUpperCoordX - expandCoordLeft;
			bbUpperCoordY = bbUpperCoordY - expandCoordTop;
			bbLowerCoordX = bbLowerCoordX + expandCoordRight;
			bbLowerCoordY = bbLowerCoordY + expandCoordBottom;

			// keep it in bounds
			if ((bbUpperCoordY < coordYMin) && (bbLowerCoordY < coordYMax)) 
			{
				// A box that sticks out above the world is moved down, and one below is moved up,
				// by the smaller of the two gaps. Example: world y 0 to 1000 and box -50 to 900
				// moves by min(50, 100) = 50, giving 0 to 950.
				double move = Math.min((coordYMin - bbUpperCoordY), (coordYMax - bbLowerCoordY));
				bbUpperCoordY = bbUpperCoordY + move;
				bbLowerCoordY = bbLowerCoordY + move;
			} 
			else if ((bbUpperCoordY > coordYMin) && (bbLowerCoordY > coordYMax)) 
			{
				double move = Math.min((bbUpperCoordY - coordYMin), (bbLowerCoordY - coordYMax));
				bbUpperCoordY = bbUpperCoordY - move;
				bbLowerCoordY = bbLowerCoordY - move;
			}
			// A box still taller than the world is centred on it, with the excess split evenly
			// above and below.
			if ((bbUpperCoordY <= coordYMin) && (bbLowerCoordY >= coordYMax))
			{
				double extra = (coordYMin - bbUpperCoordY) + (bbLowerCoordY - coordYMax);
				bbUpperCoordY = coordYMin - (extra / 2);
				bbLowerCoordY = coordYMax + (extra / 2);
			}

			// Only the y range is kept in bounds; x may pass 0 or coordXMax and is handled by the
			// wrap logic. The final ratio uses the final width, so the box's width fills the frame
			// exactly.
			bbCoordWidth = bbLowerCoordX - bbUpperCoordX + 1;
			localPixelRatio = width / bbCoordWidth;
			pixelRatio = localPixelRatio;

			mapCoordBB = new BoundingBox(bbUpperCoordX, bbUpperCoordY, bbLowerCoordX, bbLowerCoordY);

			// re-find the nodes within the now slightly enlarged bounding box
			bbNodes = findVisibleNodes(bbUpperCoordX, bbUpperCoordY, bbLowerCoordX, bbLowerCoordY);

			// draw reads the countryAreas, countryBorders and lakes lists from this map.
			mapData = viewComponent.buildMapData(bbUpperCoordX, bbUpperCoordY, bbLowerCoordX, bbLowerCoordY);
		}

		/**
		 * Groups the nodes inside the box into seven lists by level, so renderIndicators can draw
		 * lower levels first. Each BBNode keeps its position in mapNodes and its indicator size.
		 */
		protected List<List<BBNode>> findVisibleNodes(double bbUpperCoordX, double bbUpperCoordY, double bbLowerCoordX,double bbLowerCoordY) 
		{
			List<List<BBNode>> bbViews = new ArrayList<List<BBNode>>();
			for (int i = 0; i < 7; i++)
				bbViews.add(new ArrayList<BBNode>());

			for (int count = 0; count < mapNodes.size(); count++) 
			{
				PDFMapNode node = mapNodes.get(count);
				if (isPointInBoundingBox(node.coordX, node.coordY, bbUpperCoordX, bbUpperCoordY, bbLowerCoordX, bbLowerCoordY)) 
				{
					// node.level must already be within 0 to 6, or get throws.
					List<BBNode> levelList = bbViews.get(node.level);
					levelList.add(new BBNode(count, node.coordX, node.coordY, (double) node.width, (double) node.height, 0, node.selected));
				}
			}
			return bbViews;
		}

		/**
		 * An inclusive point test that honours the x wrap. Example with coordXMax 2588 and a box
		 * from 2400 to 2700: x 50 is inside because it lies in the wrapped strip 0 to 112. With a
		 * box from -100 to 300 the wrapped strip is 2488 to 2588.
		 */
		protected boolean isPointInBoundingBox(double x, double y, double bbUpperCoordX, double bbUpperCoordY, double bbLowerCoordX, double bbLowerCoordY) 
		{
			if (bbLowerCoordX > coordXMax) 
			{
				return (y >= bbUpperCoordY) && (y <= bbLowerCoordY) && (((x >= bbUpperCoordX) && (x <= coordXMax)) || ((x >= coordXMin) && (x <= bbLowerCoordX - coordXMax)));
			} 
			else if (bbUpperCoordX < coordXMin) 
			{
				return (y >= bbUpperCoordY) && (y <= bbLowerCoordY) && (((x >= bbUpperCoordX + coordXMax) && (x <= coordXMax)) || ((x >= coordXMin) && (x <= bbLowerCoordX)));
			} 
			else 
			{
				return (x >= bbUpperCoordX) && (x <= bbLowerCoordX) && (y >= bbUpperCoordY) && (y <= bbLowerCoordY);
			}
		}

		/**
		 * Paints in layers, each on top of the last: background, country fills, country borders,
		 * lakes, then indicators.
		 */
		@Override
		public void draw(Graphics2D gc)
		{
			JCUnit.Dimension bounds = getSize();

			double width = JCUnit.getAsPoints(bounds.units, bounds.width);
			double height = JCUnit.getAsPoints(bounds.units, bounds.height);

			gc.setPaint(Color.decode(mapColorString));
			gc.fill(new Rectangle2D.Double(0, 0, width, height));

			// The three lists are cast and iterated with no null check, so buildMapData must
			// supply all of them.
			List<?> countryAreas = (List<?>) mapData.get("countryAreas");
			for (Object countryArea : countryAreas) {
				Map<?, ?> country = (Map<?, ?>) countryArea;
				renderRegion(gc, country, false, countryColorString, 1, mapCoordBB);
			}

			List<?> countryBorders = (List<?>) mapData.get("countryBorders");
			for (Object countryBorder : countryBorders) {
				Map<?, ?> country = (Map<?, ?>) countryBorder;
				renderRegion(gc, country, true, countryBorderColorString, countryBorderWidth, mapCoordBB);
			}

			List<?> lakes = (List<?>) mapData.get("lakes");
			for (Object lakeObj : lakes) {
				Map<?, ?> lake = (Map<?, ?>) lakeObj;
				renderRegion(gc, lake, false, lakeColorString, 1, mapCoordBB);
			}

			if (hasData)
			{
				renderIndicators(gc, mapCoordBB);
			}
		}

		/**
		 * Draws one region and, when zoomed in past detailsAtScale, its subregion borders and
		 * sub-lakes. Regions are culled by scale and by bounds overlap, and the sides list decides
		 * in which wrapped copies the polygons are drawn.
		 */
		protected void renderRegion(Graphics2D ctx, Map<?, ?> region, boolean strokeOrFill, String colorString, double width, BoundingBox coordBB) 
		{
			// short-circuit if map would need to be to big
			Double regShowAtScale = (Double) region.get("showAtScale");
			// showAtScale is a minimum pixelRatio: a region with 0.5 is skipped at 0.3 points per
			// unit and drawn at 0.6.
			if (regShowAtScale != null && regShowAtScale > pixelRatio) 
				return;

			// see if bounding box for region overlaps with bounding box for current view
			Map<?, ?> regBounds = (Map<?, ?>) region.get("bounds");
			// Without bounds the sides stay empty, so only polygons that carry their own bounds
			// get drawn.
			List<String> regionSides = new ArrayList<String>();
			if (regBounds != null) {
				if (!isRectangleInBoundingBox(
						(Double) regBounds.get("x0"),
						(Double) regBounds.get("y0"),
						(Double) regBounds.get("x1"),
						(Double) regBounds.get("y1"),
						coordBB.left, coordBB.top, coordBB.right, coordBB.bottom)
					) 
				{
					return;
				}
				regionSides = whichSideOfBoundingBox(
						(Double) regBounds.get("x0"), 
						(Double) regBounds.get("y0"), 
						(Double) regBounds.get("x1"), 
						(Double) regBounds.get("y1"), 
						coordBB.left, coordBB.top, coordBB.right, coordBB.bottom
					);
			}

			// draw polygons within region
			renderSubregion(ctx, region, strokeOrFill, colorString, width, coordBB, regionSides);

			// recurse into subregions only when the details should be displayed
			Double regDetailsAtScale = (Double) region.get("detailsAtScale");
			// The ratio must exceed detailsAtScale. Subregion borders are stroked in the subregion
			// border style, and sub-lakes are filled in the lake colour.
			if (regDetailsAtScale != null && regDetailsAtScale < pixelRatio) 
			{
				List<?> regSubregions = (List<?>) region.get("subregionBorders");
				if (regSubregions != null) 
				{
					renderSubregions(ctx, regSubregions, true, subregionBorderColorString, subregionBorderWidth, coordBB, regionSides);
				}
				List<?> regSublakes = (List<?>) region.get("sublakes");
				if (regSublakes != null) 
				{
					renderSubregions(ctx, regSublakes, false, lakeColorString, 1, coordBB, regionSides);
				}
			}
		}

		/**
		 * Applies renderSubregion to each entry, with the parent's sides as the fallback.
		 */
		protected void renderSubregions(Graphics2D ctx, List<?> subregions, boolean strokeOrFill, String colorString, double width, BoundingBox coordBB, List<String> regionSides)
		{
			for (Object subregion1 : subregions)
			{
				Map<?, ?> subregion = (Map<?, ?>) subregion1;
				renderSubregion(ctx, subregion, strokeOrFill, colorString, width, coordBB, regionSides);
			}
		}

		/**
		 * Draws the data polygons of one entry. Bounds are checked at two levels, the entry and
		 * each polygon. A polygon without bounds inherits the entry's sides, which in turn fall
		 * back to the parent's.
		 */
		protected void renderSubregion(Graphics2D ctx, Map<?, ?> subregion, boolean strokeOrFill, String colorString, double width, BoundingBox coordBB, List<String> regionSides)
		{
			// short-circuit if map would need to be too big
			Double subrShowAtScale = (Double) subregion.get("showAtScale");
			if (subrShowAtScale != null && subrShowAtScale > pixelRatio) 
				return;
		
			// see if bounding box for subregion overlaps with bounding box for current view
			Map<?, ?> subrBounds = (Map<?, ?>) subregion.get("bounds");
			List<String> subregionSides;
			if (subrBounds != null) {
				if (!isRectangleInBoundingBox(
						(Double) subrBounds.get("x0"),
						(Double) subrBounds.get("y0"),
						(Double) subrBounds.get("x1"),
						(Double) subrBounds.get("y1"),
						coordBB.left, coordBB.top, coordBB.right, coordBB.bottom)
					) 
				{
					return;
				}
				subregionSides = whichSideOfBoundingBox(
						(Double) subrBounds.get("x0"), 
						(Double) subrBounds.get("y0"), 
						(Double) subrBounds.get("x1"), 
						(Double) subrBounds.get("y1"), 
						coordBB.left, coordBB.top, coordBB.right, coordBB.bottom
					);
			} 
			else 
			{
				subregionSides = regionSides;
			}

			// Each element of "data" holds parallel "x" and "y" lists and optional "bounds".
			List<?> subrDataList = (List<?>) subregion.get("data");
			for (Object aSubrDataList : subrDataList) {
				Map<?, ?> subrData = (Map<?, ?>) aSubrDataList;

				// see if bounding box for subregion overlaps with bounding box for current view
				Map<?, ?> subrDataBounds = (Map<?, ?>) subrData.get("bounds");
				List<String> sides;
				if (subrDataBounds != null) {
					if (!isRectangleInBoundingBox(
							(Double) subrDataBounds.get("x0"),
							(Double) subrDataBounds.get("y0"),
							(Double) subrDataBounds.get("x1"),
							(Double) subrDataBounds.get("y1"),
							coordBB.left, coordBB.top, coordBB.right, coordBB.bottom)
						) 
					{
						continue;
					}
					sides = whichSideOfBoundingBox(
							(Double) subrDataBounds.get("x0"),
							(Double) subrDataBounds.get("y0"),
							(Double) subrDataBounds.get("x1"),
							(Double) subrDataBounds.get("y1"),
							coordBB.left, coordBB.top, coordBB.right, coordBB.bottom
						);
				} 
				else 
				{
					sides = subregionSides;
				}

				// actually draw it
				for (String side : sides) 
				{
					// A polygon is drawn once per side, so one that crosses the seam can appear
					// both shifted and in place.
					List<Double> xList = (List<Double>) subrData.get("x");
					List<Double> yList = (List<Double>) subrData.get("y");
					if (strokeOrFill) 
					{
						strokeSubregion(ctx, xList, yList, colorString, width, coordBB, side);
					} 
					else 
					{
						fillSubregion(ctx, xList, yList, colorString, coordBB, side);
					}
				}
			}
		}

		/**
		 * Draws an open polyline. Points past the shorter of the two lists are ignored, and empty
		 * lists draw nothing. The stroke and paint stay set on ctx after return.
		 */
		protected void strokeSubregion(Graphics2D ctx, List<Double> xArray, List<Double> yArray, String colorString, double width, BoundingBox coordBB, String side)
		{
			ctx.setStroke(new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
			ctx.setPaint(Color.decode(colorString));
			GeneralPath path = null;

			int len = Math.min(xArray.size(), yArray.size());
			for (int p = 0; p < len; p++) 
			{
				Point2D.Double point = new Point2D.Double(xArray.get(p), yArray.get(p));
				// Uses the side-based conversion rather than coordToPixel, so every point of one
				// polygon shifts the same way.
				Point2D.Double drawPoint = coordToPixelForFill(point.x, point.y, side, coordBB);
				if (p == 0) 
				{
					path = new GeneralPath();
					path.moveTo(drawPoint.x, drawPoint.y);
				} 
				else 
				{
					path.lineTo(drawPoint.x, drawPoint.y);
				}
			}

			if (path != null) 
			{
				ctx.draw(path);
			}
		}

		/**
		 * Builds its path the same way as strokeSubregion, but closes and fills it.
		 */
		protected void fillSubregion(Graphics2D ctx, List<Double> xArray, List<Double> yArray, String colorString, BoundingBox coordBB, String side) 
		{
			ctx.setPaint(Color.decode(colorString));
			GeneralPath path = null;

			int len = Math.min(xArray.size(), yArray.size());
			for (int p = 0; p < len; p++) 
			{
				Point2D.Double point = new Point2D.Double(xArray.get(p), yArray.get(p));
				Point2D.Double drawPoint = coordToPixelForFill(point.x, point.y, side, coordBB);
				if (p == 0) 
				{
					path = new GeneralPath();
					path.moveTo(drawPoint.x, drawPoint.y);
				} 
				else 
				{
					path.lineTo(drawPoint.x, drawPoint.y);
				}
			}

			if (path != null) 
			{
				path.closePath();
				ctx.fill(path);
			}
		}

		/**
		 * An overlap test for a rectangle given by its upper-left (upperX, upperY) and lower-right
		 * (lowerX, lowerY) corners, inclusive at the edges. When the box wraps past coordXMax, the
		 * x part passes if the rectangle starts inside the wrapped strip or ends at or past the
		 * box's left edge. The left-wrap case mirrors this.
		 */
		protected boolean isRectangleInBoundingBox(double upperX, double upperY, double lowerX, double lowerY, double bbUpperCoordX, double bbUpperCoordY, double bbLowerCoordX, double bbLowerCoordY)
		{
			if (bbLowerCoordX > coordXMax) 
			{
				return !(lowerY < bbUpperCoordY) && !(upperY > bbLowerCoordY) && (!(upperX > bbLowerCoordX - coordXMax) || !(lowerX < bbUpperCoordX));
			} 
			else if (bbUpperCoordX < coordXMin) 
			{
				return !(lowerY < bbUpperCoordY) && !(upperY > bbLowerCoordY) && (!(lowerX < bbUpperCoordX + coordXMax) || !(upperX > bbLowerCoordX));
			}
			else 
			{
				return !(lowerX < bbUpperCoordX) && !(upperX > bbLowerCoordX) && !(lowerY < bbUpperCoordY) && !(upperY > bbLowerCoordY);
			}
		}

		/**
		 * Lists the copies a rectangle needs. "right" means it starts in the strip wrapped past
		 * coordXMax, "left" means it ends in the strip wrapped below 0, and "normal" means it is
		 * drawn in place. Example with a box from 2400 to 2700: a rectangle from 20 to 80 gets
		 * only "right" and is drawn as 2608 to 2668; one from 2000 to 2500 gets only "normal".
		 */
		protected List<String> whichSideOfBoundingBox(double upperX, double upperY, double lowerX, double lowerY, double bbUpperCoordX, double bbUpperCoordY, double bbLowerCoordX, double bbLowerCoordY)
		{
			List<String> sides = new ArrayList<String>();

			if ((bbLowerCoordX > coordXMax) && (upperX <= bbLowerCoordX - coordXMax)) 
			{
				sides.add("right");
			}
			if ((bbUpperCoordX < coordXMin) && (lowerX >= bbUpperCoordX + coordXMax)) 
			{
				sides.add("left");
			}

			// region might be on one side and data on another
			if ((bbLowerCoordX > coordXMax) && (bbUpperCoordX < coordXMin)) 
			{
				// A box that wraps at both ends always draws the rectangle in place too.
				sides.add("normal");
			}
			else if (bbLowerCoordX > coordXMax) 
			{
				if (lowerX > bbUpperCoordX) 
				{
					sides.add("normal");
				}
			}
			else if (bbUpperCoordX < coordXMin) 
			{
				if (upperX < bbLowerCoordX) 
				{
					sides.add("normal");
				}
			}
			else if ((lowerX > bbUpperCoordX) || (upperX < bbLowerCoordX)) 
			{
				sides.add("normal");
			}

			return sides;
		}

		/**
		 * Converts a point for indicators. A point inside the wrapped strip is moved by a world
		 * width by shifting left rather than x. Example with a box from 2400 to 2700: x 50 uses
		 * left -188, giving (50 + 188) * pixelRatio, the same as 2638 unwrapped. For a point
		 * between the strip and the box, onRightOrLeft picks the shift; drawIndicator passes null,
		 * which leaves such a point unshifted.
		 */
		protected Point2D.Double coordToPixel(double x, double y, @Nullable Boolean onRightOrLeft, BoundingBox coordBB) 
		{
			double left = coordBB.left;
			if (coordBB.right > coordXMax) 
			{
				// x is on the left
				if ((x >= coordXMin) && (x <= coordBB.right - coordXMax)) 
				{
					left = left - coordXMax;
				} 
				else if ((x > coordBB.right - coordXMax) && (x < coordBB.left)) 
				{
					// if two paths go through same point, then draw in the right one
					if ((onRightOrLeft != null) && (onRightOrLeft)) 
					{
						left = left - coordXMax;
					}
				}
			} 
			else if (coordBB.left < coordXMin) 
			{
				// x is on the right
				if ((x <= coordXMax) && (x >= coordBB.left + coordXMax)) 
				{
					left = left + coordXMax;
				} 
				else if ((x < coordBB.left + coordXMax) && (x > coordBB.right)) 
				{
					// if two paths go through same point, then draw in the right one
					if ((onRightOrLeft != null) && (!onRightOrLeft)) 
					{
						left = left + coordXMax;
					}
				}
			}
			return new Point2D.Double((x - left) * pixelRatio, (y - coordBB.top) * pixelRatio);
		}

		/**
		 * Shifts x by one world width for the "right" and "left" copies; "normal" or any other
		 * value leaves it unchanged. The two checks are separate, so a box that wraps at both ends
		 * can apply either shift.
		 */
		protected Point2D.Double coordToPixelForFill(double x, double y, String side, BoundingBox coordBB) 
		{
			double left = coordBB.left;
			if (coordBB.right > coordXMax) 
			{
				// x is on the left
				if ("right".equals(side)) 
				{
					x = x + coordXMax;
				}
			} 
			if (coordBB.left < coordXMin) 
			{
				// x is on the right
				if ("left".equals(side)) 
				{
					x = x - coordXMax;
				}
			}
			return new Point2D.Double((x - left) * pixelRatio, (y - coordBB.top) * pixelRatio);
		}

		/**
		 * Draws level 0 first so higher levels sit on top, using style 0, the plain image. A
		 * selected node is held back and drawn last with style 2 so it overlaps the rest. Only the
		 * last selected node met is kept.
		 */
		protected void renderIndicators(Graphics2D ctx, BoundingBox coordBB) 
		{
			BBNode selectedView = null;
			for (int level = 0; level < 7; level++) 
			{
				List<BBNode> levelViews = bbNodes.get(level);
				for (Object levelView : levelViews)
				{
					BBNode bbView = (BBNode)levelView;
					if (bbView.selected) 
					{
						selectedView = bbView;
					} 
					else 
					{
						drawIndicator(ctx, bbView, 0, coordBB);
					}
				}
			}
			// draw selected view on top
			if (selectedView != null) 
			{
				drawIndicator(ctx, selectedView, 2, coordBB);
			}
		}

		/**
		 * Centres the image horizontally on the node's point, with its bottom edge 9 points below
		 * that point. Example: point (200, 150) with a 48 by 48 image draws at (176, 111) and
		 * spans y 111 to 159.
		 */
		protected void drawIndicator(Graphics2D ctx, BBNode bbView, int style, BoundingBox coordBB)
		{
			// draw pic
			Point2D.Double drawPoint = coordToPixel(bbView.coordX, bbView.coordY, null, coordBB);
			int level = mapNodes.get(bbView.index).level;

			Image indicator;
			// A level outside 0 to 6 falls back to the level 0 image.
			if(level >= 0 && level < indicators.length)
				indicator = indicators[level][style];
			else
				indicator = indicators[0][style];

			ctx.drawImage(indicator, (int)Math.round(drawPoint.x - bbView.pixelWidth/2), (int)Math.round(drawPoint.y - bbView.pixelHeight + 9), (int)bbView.pixelWidth, (int)bbView.pixelHeight, null, null);
		}

	}

}
