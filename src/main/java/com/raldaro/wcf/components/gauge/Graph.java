/*
 * A history line graph that takes its styling from the theme and the component configuration, and
 * encodes itself as an image into the fragment cache. The constructor fixes a transparent
 * background and a minimum of 0. setProperties then applies the line color and direction.
 * renderToHTML encodes the graph through encodeGraph and stores the bytes under the given cache id
 * with a matching content type.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.legacy.sgauge.graph.JCServerGraph;
import com.raldaro.wcf.jclass.util.swing.encode.EncoderException;
import com.raldaro.wcf.jclass.util.swing.encode.JCEncodeComponent;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class Graph extends JCServerGraph
{
	private static final Log LOG = LogFactory.getLog(Graph.class);
	public static final String HISTORY_COLOR = "historyColor";

	public Graph()
	{
		//sets properties of the component
		this.setOpaque(false);
		this.setMinValue(0.0);
	}

	/**
	 * The theme's pulse style color is applied first and is replaced only when historyColor is set
	 * and holds a Color. An unrecognized direction value leaves the current direction unchanged.
	 */
	public void setProperties(ConfigDataObject dataObject, Theme theme)
	{
		ThemeObject pulseStyle = theme.get("wcf.gauge", "/theme/style[@name=\"pulse\"]");
		assert pulseStyle != null : "Missing \"pulse\" style";

		Color colour = pulseStyle.getColor();
		this.setLineColor(colour);

		this.setOpaque(false);

		if (dataObject.isSet(HISTORY_COLOR))
		{
			Color histLineColor = (Color) dataObject.get(HISTORY_COLOR);
			if (histLineColor == null)
			{
				LOG.warn("Could not convert specified color  for Gauge arrow color to a Color.");
			}
			else
			{
				this.setLineColor(histLineColor);
			}
		}

		if (dataObject.isSet("direction"))
		{
			ConfigDataObject cdo = dataObject.getDataObject("direction");
			if (cdo != null && cdo.isSet("value"))
			{
				// direction codes: 0 = left to right, 1 = right to left, 2 = bottom up, 3 = top down
				String dir = cdo.getString("value");
				if ("right".equals(dir))
				{
					setDirection(0);
				}
				else if ("left".equals(dir))
				{
					setDirection(1);
				}
				else if ("up".equals(dir))
				{
					setDirection(2);
				}
				else if ("down".equals(dir))
				{
					setDirection(3);
				}
			}
		}
	}

	public void renderToHTML(@NotNull FragmentObjectCache fragmentObjectCache, @NotNull String fragmentCacheId, @NotNull JCEncodeComponent.Encoding encoding) throws IOException
	{
		ByteArrayOutputStream gaugeOut = new ByteArrayOutputStream();
		encodeGraph(gaugeOut, encoding);

		// The content type is image/png only for the two PNG encodings, and every other encoding
		// is stored as image/gif. encodeGraph logs failures instead of throwing, so this store
		// still runs with whatever bytes were written.
		fragmentObjectCache.store(fragmentCacheId, gaugeOut.toByteArray(), encoding != JCEncodeComponent.PNG && encoding != JCEncodeComponent.PNG_JCLASS ? "image/gif" : "image/png");
	}

	/**
	 * Closes the given stream when done. Closing a ByteArrayOutputStream has no effect, so
	 * toByteArray still works afterwards.
	 */
	public void encodeGraph(@NotNull ByteArrayOutputStream graphBytes, @NotNull JCEncodeComponent.Encoding outputFormat)
	{
		try
		{
			this.encode(outputFormat, graphBytes);
		}
		catch (EncoderException e)
		{
			LOG.error("failed to encode graph", e);
		}
		catch (IOException e)
		{
			LOG.error("failed to encode graph", e);
		}

		try
		{
			graphBytes.flush();
			graphBytes.close();
		}
		catch (IOException ioe)
		{
			LOG.error("failed to encode graph", ioe);
		}
	}

}
