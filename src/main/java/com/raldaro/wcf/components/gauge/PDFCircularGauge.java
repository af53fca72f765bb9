/*
 * Places a circular gauge's display component into the current PDF frame. renderComponent has the
 * view component build its display, then picks a size. It uses the component's own size, falling
 * back to the configured preferred size, and caps that by the frame's free space less room for a
 * border. A line border taken from the theme is set on the component itself, which is why
 * renderPDFBorder draws nothing.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFDelegate;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.BorderFactory;

import org.jetbrains.annotations.NotNull;

public class PDFCircularGauge extends BasePDFDelegate<CircularGaugeComponent> {

	public PDFCircularGauge(@NotNull CircularGaugeComponent viewComponent, @NotNull ChildPDFComponent container) {
		super(viewComponent, container);
	}

	/** {@inheritDoc} */
	@Override
	public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
		// Must run before circularGauge is read below; its return value is not used.
		viewComponent.getGaugeDisplay(pdfContext);
		int width = (int)viewComponent.circularGauge.getSize().getWidth();
		int height = (int)viewComponent.circularGauge.getSize().getHeight();

		boolean adjust_size = false;
		// A width or height of zero or less means the component has no size yet. The configured
		// preferred size fills only the missing dimension. With no configuration, both stay as
		// they are and the clamp below sets them.
		if ((width <= 0) || (height <= 0)) {
			ConfigDataObject config = viewComponent.getConfiguration();
			if (config != null) {
				ComponentSizing sizing = (ComponentSizing)config.get("sizing");
				assert (sizing != null) : "The value of sizing should not be null";
				if (width <= 0) {
					width = sizing.getPreferredWidth();
					adjust_size = true;
				}
				if (height <= 0) {
					height = sizing.getPreferredHeight();
					adjust_size = true;
				}
			}
		}

		JCUnit.Dimension dim = pdfContext.getCurrentFreeSpace();

		int avail_width = (int)dim.getWidth().getAs(JCUnit.POINTS);
		int avail_height = (int)dim.getHeight().getAs(JCUnit.POINTS);

		// Make sure we can fit in a border
		final Rectangle2D bounds = pdfContext.getStringBounds("  ");
		// The free space shrinks by the bounds of two spaces in the current font, leaving margin
		// for the border; for example, 500x300 points free with 8x12 bounds leaves 492x288.
		avail_width = (int)(avail_width - bounds.getWidth());
		avail_height = (int)(avail_height - bounds.getHeight());

		// A size that is still zero or less, or larger than the room left, is set to the room
		// left, so a gauge 600 wide in 492 points of room becomes 492 wide.
		if ((width <= 0) || (width > avail_width)) {
			width = avail_width;
			adjust_size = true;
		}
		if ((height <= 0) || (height > avail_height)) {
			height = avail_height;
			adjust_size = true;
		}

		// Size and preferred size both get the new dimensions, but only when a step above changed
		// one.
		if (adjust_size) {
			viewComponent.circularGauge.setSize(new Dimension(width, height));
			viewComponent.circularGauge.setPreferredSize(new Dimension(width, height));
		}

		// The frame's border is switched off, and the theme's "border" style is drawn as a Swing
		// line border around the component instead, with its width truncated to whole points.
		if (pdfContext.shouldRenderPDFBorder()) {
			pdfContext.setRenderPDFBorder(false);

			final JCDrawStyle border = pdfContext.getPDFDrawStyle();

			final JCDrawStyle _border =
				pdfContext.getPublicThemeDrawStyle(border, "border");
			final Color line_colour = _border.getForegroundColor();
			final int line_width = (int)_border.getLineWidth().getAs(JCUnit.POINTS);

			viewComponent.circularGauge.setBorder(BorderFactory.createLineBorder(line_colour, line_width));
		}

		pdfContext.renderEmbedComponent(viewComponent.circularGauge);
	}

	/** {@inheritDoc} */
	@Override
	public void renderPDFBorder(RenderPDFContext pdfContext, JCFrame frame, JCUnit.Point origin, JCUnit.Dimension size) {
		// Do nothing, we do it in the render component method
	}

}
