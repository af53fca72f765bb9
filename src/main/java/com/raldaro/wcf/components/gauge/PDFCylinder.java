/*
 * Places a cylinder component into the current PDF frame by building it, sizing it, giving it a
 * border and embedding it. If building fails with a RuntimeValueException, the error renderer's
 * text is written in its place, followed by a new line; the error is logged and nothing is
 * embedded. The size falls back from the component's own size to the configured preferred size and
 * is capped by the frame's free space less border room. The theme border is drawn on the
 * component, so renderPDFBorder draws nothing.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFCylinder extends BasePDFDelegate<CylinderComponent> {
	private static final Log LOG = LogFactory.getLog(PDFCylinder.class);

	public PDFCylinder(@NotNull CylinderComponent viewComponent, @NotNull ChildPDFComponent container) {
		super(viewComponent, container);
	}

	/** {@inheritDoc} */
	@Override
	public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
		try {
			// Must succeed before cylinder is read below; its return value is not used.
			viewComponent.getCylinder(pdfContext);
		} catch (RuntimeValueException e) {
			// The rendered text for the exception takes the component's place in the frame. The
			// new line in the text style keeps any following output off that line.
			final DataRenderer errorRenderer = RendererManager.getErrorRenderer(pdfContext, null, false);
			pdfContext.renderText(errorRenderer.getRenderedText(pdfContext, e));
			pdfContext.getPDFCurrentFrame().newLine(pdfContext.getPDFTextStyle());
			LOG.error(e);
			return;
		}
		int width = (int)viewComponent.cylinder.getSize().getWidth();
		int height = (int)viewComponent.cylinder.getSize().getHeight();

		boolean adjust_size = false;
		// Only a dimension of zero or less takes the configured preferred value. Without a
		// configuration, the clamp below supplies both.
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
		// Room for the border is the bounds of two spaces in the current font; for example,
		// 400x250 points free with 8x12 bounds leaves 392x238.
		avail_width = (int)(avail_width - bounds.getWidth());
		avail_height = (int)(avail_height - bounds.getHeight());

		// A size that is still zero or less, or one that does not fit, becomes the room left, so a
		// height of 300 in 238 points of room becomes 238.
		if ((width <= 0) || (width > avail_width)) {
			width = avail_width;
			adjust_size = true;
		}
		if ((height <= 0) || (height > avail_height)) {
			height = avail_height;
			adjust_size = true;
		}

		// The size and the preferred size are set together, and only when a step above changed a
		// dimension.
		if (adjust_size) {
			viewComponent.cylinder.setSize(new Dimension(width, height));
			viewComponent.cylinder.setPreferredSize(new Dimension(width, height));
		}

		// The frame's border is turned off, and the theme's "border" style becomes a Swing line
		// border on the cylinder, with its width truncated to whole points.
		if (pdfContext.shouldRenderPDFBorder()) {
			pdfContext.setRenderPDFBorder(false);

			final JCDrawStyle border = pdfContext.getPDFDrawStyle();

			final JCDrawStyle _border =
				pdfContext.getPublicThemeDrawStyle(border, "border");
			final Color line_colour = _border.getForegroundColor();
			final int line_width = (int)_border.getLineWidth().getAs(JCUnit.POINTS);

			viewComponent.cylinder.setBorder(BorderFactory.createLineBorder(line_colour, line_width));
		}

		pdfContext.renderEmbedComponent(viewComponent.cylinder);
	}

	/** {@inheritDoc} */
	@Override
	public void renderPDFBorder(RenderPDFContext pdfContext, JCFrame frame, JCUnit.Point origin, JCUnit.Dimension size) {
		// Do nothing, we do it in the render component method
	}

}
