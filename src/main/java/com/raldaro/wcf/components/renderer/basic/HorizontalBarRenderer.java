/*
 * Renders a metric as a horizontal bar coloured by severity, in three forms: a static HTML table,
 * an HTML skeleton plus a SeverityBarRenderer script call for the AJAX path, and shapes drawn into
 * a PDF frame. Each form scales the evaluator's current value against its max value. The AJAX and
 * PDF forms also show the baseline and thresholds. The label and severity icon are added unless
 * barOnly is set. setPropertiesFromTreeConfigRoot stores the baseline thickness, which the AJAX
 * CSS class and the PDF line choice both read, so configuration has to run before any rendering.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class HorizontalBarRenderer extends BaseMetricRenderer
{
	// Properties specific to HorizontalBarRenderer
	protected static final String BASELINE_THICKNESS_PROPERTY = "baselineThickness";

	protected enum BaselineThickness
	{
		thin, medium
	}

	/**
	 * Holds the value read from the "baselineThickness" property; generateAJAX uses its name as a
	 * CSS class and generatePDF picks a 1 or 2 point baseline from it.
	 */
	private BaselineThickness baselineThickness;

	@Override
	protected void setPropertiesFromTreeConfigRoot(final @NotNull ComponentContext componentContext, final @NotNull ConfigDataObject rootConfig)
	{
		// Base-class properties are read first, then the thickness specific to this renderer.
		super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);

		baselineThickness = (BaselineThickness) rootConfig.getEnum(BASELINE_THICKNESS_PROPERTY);
	}

	@Override
	protected void generateHTML(final @NotNull RenderContext renderContext, final @NotNull RendererEvaluator<RenderContext> evaluator, final @NotNull Appendable out) throws IOException
	{
		// Determine percentage of current value against object's max
		final int bar_pct = evaluator.getMaxValue() > 0.0 ? (int) (evaluator.getCurrent() / evaluator.getMaxValue() * 100) : 0;

		// Severity determines the bar's CSS class and the status icon
		Severity severity = evaluator.getSeverity();

		// The bar cell takes bar_pct percent and the remainder cell the rest, so current 30
		// against max 120 gives 25% and 75%; the int cast truncates, so 1/3 gives 33% and 67%.
		out.append("<table class=\"hbargauge metricComponent\" style=\"width: 100%;\">")
			.append("<tr><td class=\"currentbar ").append(severity.name()).append("\" style=\"width: ")
			.append(String.valueOf(bar_pct))
			.append("%\">&nbsp;</td><td class=\"remainderbar\" style=\"width: ")
			.append(String.valueOf(100 - bar_pct))
			.append("%\">&nbsp;</td>");

		if (!barOnly)
		{
			out.append("<td style=\"width: 6em;\">").append(StringEscapeUtils.escapeHtml(evaluator.getLabel())).append("</td>");

			final String url = severity.getIconURL(renderContext);
			// Icon height and width
			final String size = String.valueOf("11");
			out.append("<td style=\"width: ").append(size).append("px\">").append("<img src=\"").append(url);
			// A none severity writes no alt attribute; the src value is closed by the width
			// attribute that follows.
			if (severity != Severity.none)
			{
				out.append("\" alt=\"").append(severity.getLocalizedName(renderContext.getLocale()));
			}
			out.append("\" width=\"")
				.append(size)
				.append("\" height=\"").append(size).append("\"/></td>");
		}

		out.append("</tr></table>");
	}

	@Override
	protected void generateAJAX(final @NotNull RenderContext renderContext, final @NotNull RendererEvaluator<RenderContext> evaluator) throws IOException
	{
		RenderConfig renderConfig = evaluator.getRenderConfig();
		String guid = generateGuid(renderContext, evaluator);
		Writer out = renderContext.getOut();
		// The opening tag is left unclosed so the optional onclick and onmouseover attributes can
		// be added before the ">" below.
		out.append("<div id=\"").append(guid).append("\" style=\"width: 100%\" ");
		ActionScriptRenderer selectionRenderer = null;
		ActionScriptRenderer dwellRenderer = null;

		// Without a render config, neither event handler is written.
		if (renderConfig != null)
		{
			selectionRenderer = renderConfig.getClickRenderer();
			dwellRenderer = renderConfig.getDwellRenderer();
		}

		if (selectionRenderer != null)
		{
			out.append(" onclick=\"");
			selectionRenderer.render(out);
			out.append("\"");
		}

		if (dwellRenderer != null)
		{
			out.append(" onmouseover=\"");
			dwellRenderer.render(out);
			out.append("\"");
		}

		out.append(">");
		// The inner container holds the baseline, gauge and thresholds divs, each with an id built
		// from the guid and a suffix.
		out.append("<div id=\"").append(guid).append("_c\" class=\"renderer\" style=\"position: relative\">");

		MetricBaseline baseline = evaluator.getBaseline();
		// Baseline markup is written only when a baseline is set; the script call below uses the
		// same test to pass either the baseline array or null.
		if (baseline != null && baseline.isSet())
		{
			out.append("<div class=\"baselines ").append(baselineThickness.name()).append("\" id=\"").append(guid).append("_baseline\">")
				.append("<div class=\"baseline\" id=\"").append(guid).append("_baselineMarker\"></div>")
				.append("<div class=\"baselineOuter\" id=\"").append(guid).append("_baselineLeft\"></div>")
				.append("<div class=\"baselineOuter\" id=\"").append(guid).append("_baselineRight\"></div>")
				.append("</div>");
		}

		double maxValue = evaluator.getMaxValue();
		double current = evaluator.getCurrent();
		// Unlike the HTML path this ratio is not truncated, so 30 against 120 gives a width of
		// 25.0%; a max of zero or below gives 0.
		double ratio =  maxValue > 0.0 ? current / maxValue : 0.0;

		out.append("<div id=\"").append(guid).append("_bg\" class=\"gauge\" style=\"width: 100%\">");
		Severity severity = evaluator.getSeverity();
		out.append("<div id=\"")
			.append(guid)
			.append("_bar\" class=\"")
			.append(severity.name())
			.append("\" style=\"width: ")
			.append(String.valueOf(ratio * 100))
			.append("%\"></div></div>");

		// The thresholds div is written empty; the threshold data goes to the script call through
		// buildThresholdsString.
		out.append("<div class=\"thresholds\" id=\"").append(guid).append("_thresholds\"></div>")
			.append("</div>");

		if (!barOnly)
		{
			// The none severity gets an empty alt text.
			String alt = severity == Severity.none ? "" : severity.getLocalizedName(renderContext.getLocale());

			String url = severity.getIconURL(renderContext);
			String icon_size = String.valueOf("11");
			out.append("<div id=\"").append(guid).append("_label\" class=\"value\"");
			// A fixed-width value gets a 6em box so labels of any length take the same space.
			if (evaluator.isFixedWidthValue())
			{
				out.append(" style=\"width: 6em;\"");
			}
			String label = evaluator.getLabel();
			out.append(">").append(StringEscapeUtils.escapeHtml(label)).append("</div>");

			out.append("<img id=\"").append(guid).append("_icon\" src=\"").append(url).append("\" alt=\"").append(alt).append("\" width=\"").append(icon_size).append("\" height=\"")
				.append(icon_size).append("\"/>");
		}

		out.append("</div>");

		Writer scriptOut = renderContext.getScriptOut();
		// The call is written to the separate script output with its arguments in this order:
		// guid, pulsing flag, current, max, baseline array or null, threshold array, and the
		// cooperative table flag.
		scriptOut.append("new SeverityBarRenderer('").append(guid).append("', ").append(String.valueOf(isPulsing(renderContext, severity)))
			.append(", ").append(String.valueOf(current))
			.append(", ").append(String.valueOf(maxValue));

		if (baseline != null && baseline.isSet())
		{
			// The baseline text is wrapped in brackets, and the threshold array's opening bracket
			// is written in the same step.
			scriptOut.append(", [").append(baseline.toString()).append("], [");
		}
		else
		{
			scriptOut.append(", null, [");
		}

		scriptOut.append(buildThresholdsString(evaluator.getThresholds()));

		scriptOut.append("], ").append(String.valueOf(cooperativeTableRender))
			.append(");\n");
	}

	@Override
	protected void generatePDF(final @NotNull RenderPDFContext pdfContext, final @NotNull RendererEvaluator<RenderPDFContext> evaluator)
	{
		JCFrame frame = pdfContext.getPDFCurrentFrame();

		JCDrawStyle baseDraw = pdfContext.getPDFDrawStyle();
		Theme theme = pdfContext.getTheme();

		// The 1-point baseline style is the base for the 2-point thick clone and the outer clone;
		// the outer clone is recoloured from the theme's bar-baseline background when one is
		// defined.
		JCDrawStyle baselineLine = pdfContext.getThemeDrawStyle(baseDraw, "bar-baseline");
		baselineLine.setLineWidth(new JCUnit.Measure(JCUnit.POINTS, 1.0));

		JCDrawStyle baselineThick = (JCDrawStyle) baselineLine.clone();
		baselineThick.setLineWidth(new JCUnit.Measure(JCUnit.POINTS, 2.0));

		JCDrawStyle baselineOuter = (JCDrawStyle) baselineLine.clone();
		String stylePath = "/theme/style[@name=\"bar-baseline\"]";
		ThemeObject th_obj = theme.get(null, stylePath);
		if (th_obj != null)
		{
			Color c = th_obj.getColor("background-color");
			if (c != null)
			{
				baselineOuter.setForegroundColor(c);
			}
		}

		// The bar background has zero line width and takes the severity-colours background colour;
		// barFG clones it and replaces the colour with the severity's colour.
		JCDrawStyle barBG = (JCDrawStyle) baseDraw.clone();
		barBG.setLineWidth(new JCUnit.Measure());
		stylePath = "/theme/public/style[@name=\"severity-colours\"]";
		th_obj = theme.get(null, stylePath);
		if (th_obj != null)
		{
			Color c = th_obj.getColor("background-color");
			if (c != null)
			{
				barBG.setForegroundColor(c);
			}
		}

		JCDrawStyle barFG = (JCDrawStyle) barBG.clone();
		Severity severity = evaluator.getSeverity();
		barFG.setForegroundColor(severity.getColor(pdfContext));

		String label = evaluator.getLabel();
		// For a fixed-width value the reserved width is measured on seven "m" characters, so the
		// bar length does not depend on the label text.
		Rectangle2D bounds = pdfContext.getStringBounds(evaluator.isFixedWidthValue() ? "mmmmmmm" : label);
		double text_width = bounds.getWidth();

		Image img = severity.getIcon(pdfContext);
		Icon temp_icon = new ImageIcon(img);
		int img_width = temp_icon.getIconWidth();

		// The bar gets the frame width less the text and icon widths; if that leaves zero or less,
		// only the label and icon are drawn.
		JCUnit.Measure frame_width = frame.getSize().getWidth();
		double width = frame_width.getAs(JCUnit.POINTS);
		if (!barOnly)
		{
			width -= (text_width + img_width);
		}

		double top = 3.0;
		if (width > 0.0)
		{
			// factor turns metric values into points: width 200 and max 50 give 4 points per unit.
			double max = evaluator.getMaxValue();

			// Draw widest object first
			double factor = width / max;

			MetricBaseline baseline = evaluator.getBaseline();

			if (baseline != null && baseline.isSet())
			{
				final boolean thickBaseline = (baselineThickness == BaselineThickness.medium);
				double bh = thickBaseline ? 2.0 : 1.0;
				// With a baseline, the bar starts 2 points below the baseline line, at 3 or 4
				// points; without one, top stays at 3.
				top = 2.0 + bh; // +2.0 padding

				// Baseline min 10 and max 30 with factor 4 map to x = 40 and x = 120.
				double bmin = baseline.getBaselineMin() * factor;
				double bmax = baseline.getBaselineMax() * factor;

				// The outer segment stops 1 point before bmin to leave a gap; a negative bmin is
				// clamped to 0 and no outer segment is drawn.
				if (bmin > 1.0)
				{
					frame.drawLine(baselineOuter, new JCUnit.Point(JCUnit.POINTS, 0, bh), new JCUnit.Point(JCUnit.POINTS, (bmin - 1.0), bh));
				}
				else if (bmin < 0.0)
				{
					bmin = 0.0;
				}

				// The right outer segment starts 1 point after bmax; a bmax beyond the bar is
				// clamped to width.
				if (bmax < (width - 1.0))
				{
					frame.drawLine(baselineOuter, new JCUnit.Point(JCUnit.POINTS, (bmax + 1.0), bh), new JCUnit.Point(JCUnit.POINTS, width, bh));
				}
				else if (bmax > width)
				{
					bmax = width;
				}

				// The thick form is drawn as three lines so the top edge can use the 2-point style
				// and the ticks the 1-point style; the thin form is a single polyline that makes
				// the same bracket shape.
				if (thickBaseline)
				{
					frame.drawLine(baselineLine, new JCUnit.Point(JCUnit.POINTS, bmin, bh), new JCUnit.Point(JCUnit.POINTS, bmin, 0.0));
					frame.drawLine(baselineThick, new JCUnit.Point(JCUnit.POINTS, bmin, 0.0), new JCUnit.Point(JCUnit.POINTS, bmax, 0.0));
					frame.drawLine(baselineLine, new JCUnit.Point(JCUnit.POINTS, bmax, 0.0), new JCUnit.Point(JCUnit.POINTS, bmax, bh));
				}
				else
				{
					List<JCUnit.Point> basePoints = new ArrayList<JCUnit.Point>(4);
					basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmin, bh));
					basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmin, 0.0));
					basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmax, 0.0));
					basePoints.add(new JCUnit.Point(JCUnit.POINTS, bmax, bh));
					frame.drawLine(baselineLine, basePoints);
				}
			}

			// Draw bar
			double bar_end = evaluator.getCurrent() * factor;
			// The bar end is clamped to [0, width], so current 60 with factor 4 and width 200
			// gives 240, which is cut to 200.
			if (bar_end < 0.0)
			{
				bar_end = 0.0;
			}
			if (bar_end > width)
			{
				bar_end = width;
			}
			// The background fills from the bar end to the right edge and the foreground from 0 to
			// the bar end, both 8 points high.
			frame.fillRectangle(barBG,
				new JCUnit.Point(JCUnit.POINTS, bar_end, top),
				new JCUnit.Dimension(JCUnit.POINTS, (width - bar_end), 8.0));
			frame.fillRectangle(barFG,
				new JCUnit.Point(JCUnit.POINTS, 0, top),
				new JCUnit.Dimension(JCUnit.POINTS, bar_end, 8.0));

			// Move down for thresholds
			top += 9.0;

			List<MetricThreshold> thresholds = evaluator.getThresholds();
			int numThresholds = thresholds.size();
			int count = 0;

			for (MetricThreshold mt : thresholds)
			{
				JCDrawStyle thresholdStyle = (JCDrawStyle) baselineLine.clone();
				thresholdStyle.setForegroundColor(mt.getSeverity().getColor(pdfContext));

				double x0 = mt.getLowerBound() * factor;
				double x1 = mt.getUpperBound() * factor;
				// count is raised before the skip test, so it tracks the position in the full
				// list; this keeps the last threshold from being shortened even when earlier ones
				// were skipped.
				++count;

				// Skip thresholds which are outside the current range
				if (x1 <= 0.0 || x0 >= width)
				{
					continue;
				}

				// Clip to available range
				if (x0 < 0.0)
				{
					x0 = 0.0;
				}

				// A threshold reaching the right edge is clipped to width; any other threshold
				// except the last that is longer than 1.5 points loses 1 point at its end, so a
				// span of 40 to 80 is drawn to 79.
				if (x1 >= width)
				{
					x1 = width;
				}
				else if (count < numThresholds && (x0 + 1.5) < x1) // Chop width by 1 to prevent overlaps on threshold drawing
				{
					x1 -= 1.0;
				}

				frame.drawLine(thresholdStyle, new JCUnit.Point(JCUnit.POINTS, x0, top),
					new JCUnit.Point(JCUnit.POINTS, x1, top));
			}

		}

		if (!barOnly)
		{
			// The label is printed just right of the bar space at the current top, and the icon is
			// pasted after it at the top of the frame.
			frame.print(pdfContext.getPDFTextStyle(),
				label,
				new JCUnit.Point(JCUnit.POINTS, width, top));
			width += text_width;

			frame.pasteImage(img, new JCUnit.Point(JCUnit.POINTS, width, 0.0));
			width += img_width;
		}

		// The insertion point moves to the right edge of what was drawn and 1 point below the last
		// drawn row.
		top += 1.0;
		frame.setInsertionPoint(new JCUnit.Point(JCUnit.POINTS, width, top));
	}
}
