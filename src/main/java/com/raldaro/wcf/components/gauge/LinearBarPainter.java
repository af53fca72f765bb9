package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.RenderContext;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.Writer;

/**
 * Painter for linear scale to make up the bar graph.
 */
public class LinearBarPainter implements BarPainter {
	/**
	 * Return 1/(max - min).
	 *
	 * @see com.raldaro.wcf.components.gauge.BarPainter#scaleFactor(double, double)
	 */
	@Override
	public double scaleFactor(double _min, double _max) {
		// If _max equals _min the result is infinite. For a range of 0 to 200 it is 0.005.
		return 1.0 / (_max - _min);
	}

	/**
	 * Simply substracting minimum value from the parameter and multiplying the result with <code>scale_factor</code>
	 *
	 * @see com.raldaro.wcf.components.gauge.BarPainter#scale(double, double, double)
	 */
	@Override
	public double scale(double value, double _min, double scale_factor) {
		// Maps _min to 0 and _max to 1, e.g. 50 in 0..200 gives 0.25. Values outside the range
		// fall below 0 or above 1.
		return (value - _min) * scale_factor;
	}

	/**
	 * This method fills the bar in bands of two pixels every three pixels on the full width of the vertical bar.
	 * Bands above <code>threshold_pixel</code> are filled with <code>bar_colour</code>, the remaining pixels of the
	 * band containing the threshold are filled with <code>background_colour</code>, and a line in
	 * <code>threshold_colour</code> is drawn at <code>threshold_pixel</code>.
	 *
	 * @param g Graphics object with bar drawn onto it.
	 * @param bar_width Width of the bar in pixels.
	 * @param bar_height Height of the bar in pixels.
	 * @param bar_colour Colour to fill intermediate areas with.
	 * @param background_colour Colour used for the pixels following the threshold line.
	 * @param threshold_colour Colour used for drawing the threshold line.
	 * @param threshold_pixel Pixel to make theshold line from.
	 */
	@Override
	public void paintBar(
		Graphics g,
		int threshold_pixel,
		int bar_width,
		int bar_height,
		Color bar_colour,
		Color background_colour,
		Color threshold_colour) {
		g.setColor(bar_colour);
		// Starting at bar_height % 3 makes the last band end on the bottom row. For a height of
		// 10, y is 1, 4 and 7, the bands cover rows 2-3, 5-6 and 8-9, and row y stays as the gap.
		for (int y = bar_height % 3; y < bar_height; y += 3) {
			if ((y <= threshold_pixel) && (threshold_pixel < (y + 3))) {
				// h0 is the band rows above the line (-1, 0 or 1) and h1 the rows below it (2, 1
				// or 0).
				int h0 = threshold_pixel - y - 1;
				int h1 = 1 - h0;
				if (h0 > 0) {
					g.fillRect(0, y + 1, bar_width, h0);
				}

				g.setColor(threshold_colour);
				g.drawLine(0, threshold_pixel, bar_width, threshold_pixel);

				// This colour stays set, so every later band below the threshold is painted in
				// background_colour. If no band holds threshold_pixel, no line is drawn and the
				// whole bar uses bar_colour.
				g.setColor(background_colour);
				if (h1 > 0) {
					g.fillRect(0, threshold_pixel + 1, bar_width, h1);
				}
			} else {
				g.fillRect(0, y + 1, bar_width, 2);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void renderBoardLines(RenderContext renderContext, BarGauge viewComponent) throws IOException {
		final Writer out = renderContext.getOut();
		// The labels are fixed and viewComponent is not used.
		out.append(
			"<div class=\"label\">100</div><div class=\"label\">50</div><div class=\"label\">0</div>" +
				"<div class=\"line\"></div><div class=\"line\"></div><div class=\"line\"></div>");
	}
}
