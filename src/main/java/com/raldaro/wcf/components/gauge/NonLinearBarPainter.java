package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Painter for non-linear scale to make up the bar graph.
 */
public class NonLinearBarPainter implements BarPainter {

	/**
	 * @see com.raldaro.wcf.components.gauge.BarPainter#scaleFactor(double, double)
	 */
	@Override
	public double scaleFactor(double min, double max) {
		// Chosen so that scale() returns 0.7 at max: t = 7/3 and (7/3)/(10/3) = 0.7.
		return 7.0 / (3.0 * (max - min));
	}

	/**
	 * @see com.raldaro.wcf.components.gauge.BarPainter#scale(double, double, double)
	 */
	@Override
	public double scale(double x, double min, double scale_factor) {
		double t = (x - min) * scale_factor;
		// Maps min to 0, the midpoint to 7/13 (about 0.54) and max to 0.7, so the lower half of
		// the range takes most of the height.
		return t / (t + 1.0);
	}

	/**
	 * This method draws the same vertical bar graph as {@link LinearBarPainter#paintBar}, but in a non-linear fashion. Essentially it's the
	 * same, only the drawing height of the value bands are increased for lower values.
	 *
	 * @see com.raldaro.wcf.components.gauge.BarPainter#paintBar(java.awt.Graphics, int, int, int, java.awt.Color, java.awt.Color, java.awt.Color)
	 */
	@Override
	public void paintBar(
		Graphics g,
		int threshold,
		int width,
		int height,
		Color bar_colour,
		Color background_colour,
		Color threshold_colour) {
		int coveredHeight = 0;
		double biggest_step = 1.0;
		// Grows the step until bands of rising height cover the bar. For height 10 the sums are 2,
		// 5, 8 and 12, ending with biggest_step 3.0.
		while (coveredHeight < height) {
			coveredHeight += Math.round(biggest_step) + 1;
			biggest_step += 0.5;
		}

		g.setColor(background_colour);

		int y = height + 1;
		// Each step size is used twice, since i and i-1 share i >> 1, going from the largest at
		// the bottom down to 2. For height 10 the steps are 3, 3, 2, 2, each filling step - 1 rows
		// plus one gap row.
		for (int i = (int) (biggest_step * 2.0) + 1; i > 3; i--) {
			int step = i >> 1;

			if ((y - step) <= threshold && threshold < y) {
				final int height_threshold = y - threshold - 1;
				final int height_rest = step - height_threshold - 1;

				// Fills rows threshold + 1 to y - 2, keeping row y - 1 as the gap.
				if (height_threshold > 1) {
					g.fillRect(0, y - height_threshold, width, height_threshold - 1);
				}

				g.setColor(threshold_colour);
				g.drawLine(0, threshold, width, threshold);

				// This colour stays set, so everything above the threshold uses bar_colour.
				g.setColor(bar_colour);
				y -= step;
				if (height_rest > 0) {
					g.fillRect(0, y, width, height_rest);
				}
			} else {
				y -= step;
				g.fillRect(0, y, width, step - 1);
			}
		}

		// Rows left above the bands get a single line every second row, in the current colour.
		while (y > 1) {
			y -= 2;
			g.drawLine(0, y, width, y);
		}
	}

	/**
	 * Nonlinear bar graphs are returned with three localized labels (<code>high</code>, <code>medium</code>,
	 * <code>low</code>) and a grid consisting of three horizontal lines.
	 */
	@Override
	public void renderBoardLines(RenderContext renderContext, BarGauge viewComponent) throws IOException {
		I18n i18n = viewComponent.getI18n();
		Locale locale = renderContext.getLocale();

		Writer out = renderContext.getOut();
		out.append(
			"<div class=\"label\">" + i18n.getString(locale, "high") + "</div>" + "<div class=\"label\">" +
				i18n.getString(locale, "medium") + "</div>" + "<div class=\"label\">" + i18n.getString(locale, "low") +
				"</div>" + "<div class=\"line\"></div><div class=\"line\"></div><div class=\"line\"></div>");
	}
}
