/*
 * Renders a fixed layout into a PDF, placing each visible child window at its configured left/top
 * offset with its configured size. It first works out the height still free below the insertion
 * point and the bounding box of all visible windows. In flow mode it starts a new frame when that
 * box is taller than the free space. Each window is drawn in its own sub-frame, clipped to the
 * window size. If a window overflows its frame, the error is logged and a localized message is
 * rendered instead.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * A PDF component for the Fixed layout.
 *
 */
public class PDFFixed extends BasePDFContainer<BaseContainerViewComponent> {

	private static final Log LOG = LogFactory.getLog(PDFFixed.class);

	/**
	 * Initializes PDFFixed.
	 * 
	 * @param viewComponent the container view component.
	 * @param container     the PDF container.
	 */
	public PDFFixed(@NotNull BaseContainerViewComponent viewComponent, @NotNull ChildPDFComponent container) {
		super(viewComponent, container);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("ConstantConditions")
	public void renderComponent(@NotNull final RenderPDFContext pdfContext)
			throws IOException, EndOfFrameException {
		JCFrame frame = pdfContext.getPDFCurrentFrame();
		JCUnit.Dimension frame_size = frame.getSize();

		JCUnit.Measure frame_height = frame_size.getHeight();
		JCUnit.Point insertion_point = frame.getInsertionPoint();
		JCUnit.Measure insert_y = insertion_point.getY();
		// Zero in the insertion point's own units, used as the lower bound when checking the
		// adjusted Y.
		JCUnit.Measure zero = new JCUnit.Measure(insert_y.units);
		insert_y.subtract(frame.getFlowInfo().topOfFirstLine);

		// When the insertion point is not below the first line's top, Y is reset to zero so the
		// layout starts at the frame top.
		if (!insert_y.greaterThan(zero)) {
			insertion_point.setY(new JCUnit.Measure(insertion_point.units));
		}
		// frame_height now holds only the height left below the insertion point.
		frame_height.subtract(insertion_point.getY());

		double free_space = frame_height.getAs(JCUnit.POINTS);
		JCUnit.Dimension required = getMaxRequiredSize(frame_size);
		double max_y = required.getHeight().getAs(JCUnit.POINTS);

		// A new frame is requested only when flowing, when the bounding height exceeds the free
		// space, and when the free space is less than the frame height. For example, 300 points
		// free with 450 required triggers the break.
		if (pdfContext.isRenderingFlow() && max_y > free_space && free_space < frame_size.getHeight()
				.getAs(JCUnit.POINTS)) {
			pdfContext.getPDFDocumentFlow().newFrame();
			frame = pdfContext.getPDFCurrentFrame();
			frame_size = frame.getSize();
			frame_height = frame_size.getHeight();
			insertion_point = frame.getInsertionPoint();
			insertion_point.getY().subtract(frame.getFlowInfo().topOfFirstLine);

			if (!insertion_point.getY().greaterThan(zero)) {
				insertion_point.setY(new JCUnit.Measure(insertion_point.units));
			}

			frame_height.subtract(insertion_point.getY());
		}
		frame_size.setHeight(frame_height);

		try {
			double top_offset = insertion_point.getY().getAs(JCUnit.POINTS);
			double left_offset = insertion_point.getX().getAs(JCUnit.POINTS);

			// The border wraps the whole bounding box once, and the flag is then cleared so the
			// same context does not draw it again.
			if (pdfContext.isRenderingFlow() && pdfContext.shouldRenderPDFBorder()) {
				JCUnit.Point loc = new JCUnit.Point(JCUnit.POINTS, left_offset, top_offset);
				frame.drawRectangle(pdfContext.getPDFDrawStyle(), loc, required);
				pdfContext.setRenderPDFBorder(false);
			}
			for (ViewComponent vc : viewComponent.getComponents()) {
				if (vc.isHidden()) {
					continue;
				}
				JCUnit.Dimension win_size = getWindowSize(vc, frame_size);

				double left = 0.0;
				double top = 0.0;
				ConfigDataObject config = vc.getWindowConfiguration();
				if (config != null) {
					// Offsets are whole numbers used as points and shifted by the insertion point.
					// For example, left 20 with an insertion X of 10 places the window at x 30.
					left = config.getInt("left");
					top = config.getInt("top");
				}

				left += left_offset;
				top += top_offset;
				JCUnit.Point location = new JCUnit.Point(JCUnit.POINTS, left, top);

				// The frame gets twice the window height; the clip mask below
				// limits the output to the window size.
				double width = win_size.getWidth().getAs(JCUnit.POINTS);
				// Width is used as configured; only the height is doubled before clipping.
				double height = win_size.getHeight().getAs(JCUnit.POINTS) * 2.0;
				JCUnit.Dimension extents = new JCUnit.Dimension(JCUnit.POINTS, width, height);

				JCFrame window_frame = PDFRenderUtils.createFrame(frame, vc.getGuid(), location, extents);

				JCUnit.Margins clip = new JCUnit.Margins(JCUnit.POINTS);
				clip.setRight(win_size.getWidth());
				clip.setBottom(win_size.getHeight());
				window_frame.setClipMask(clip);
				window_frame.setInsertionPoint(new JCUnit.Point(JCUnit.POINTS));

				RenderPDFContext window_context = pdfContext.create(window_frame);
				// A per-window border is drawn only when the window configuration sets showBorder;
				// a window without a configuration gets none.
				renderNestedComponent(window_context, vc, (config != null && config.getBoolean("showBorder")));
			}
		} catch (EndOfFrameException eofe) {
			// An EndOfFrameException stops rendering of the remaining windows and is replaced by
			// an error message naming the view, so it never leaves this method.
			Locale locale = pdfContext.getLocale();
			String displayName = viewComponent.getView().getDisplayName(locale);
			LOG.warn("Error rendering view: " + displayName, eofe);
			String msg = Constants.I18N.getString(locale, "viewDoesNotFitPDF", new Object[] { displayName });
			pdfContext.renderError(msg);
		}

		// Moves the insertion point down by the free height, so flow content after the layout
		// starts below the space it reserved.
		JCUnit.Measure insert_height = insertion_point.getY();
		insert_height.add(frame_height);
		insertion_point.setY(insert_height);
		frame.setInsertionPoint(insertion_point);
	}

	@NotNull
	protected JCUnit.Dimension getMaxRequiredSize(@NotNull final JCUnit.Dimension frameSize) {

		// Returns the bottom-right corner of all visible windows, or 0x0 when none are visible.
		// For example, windows at top 10 with height 100 and at top 200 with height 50 give a
		// height of 250.
		double max_x = 0.0;
		double max_y = 0.0;
		for (ViewComponent window : viewComponent.getComponents()) {
			if (window.isHidden()) {
				continue;
			}
			Size size = window.getSize();

			Length height = size.getHeight();
			double height_val = 0.0;
			// A missing width or height counts as zero, so that window adds only its offset to the
			// box.
			if (height != null) {
				height_val = height.getValue();
			}

			Length width = size.getWidth();
			double width_val = 0.0;
			if (width != null) {
				width_val = width.getValue();
			}

			double top = 0.0;
			double left = 0.0;
			ConfigDataObject config = window.getWindowConfiguration();
			if (config != null) {
				top = config.getInt("top");
				left = config.getInt("left");
			}
			if (max_y < (height_val + top)) {
				max_y = height_val + top;
			}
			if (max_x < (width_val + left)) {
				max_x = width_val + left;
			}
		}

		return new JCUnit.Dimension(JCUnit.POINTS, max_x, max_y);
	}

	/**
	 * Get the size configured for the window, in points.
	 *
	 * @param window the window.
	 * @param frameSize the frame size.
	 * @return the computed size.
	 */
	@NotNull
	protected JCUnit.Dimension getWindowSize(@NotNull final ViewComponent window,
			@NotNull final JCUnit.Dimension frameSize) {
		// The numeric values of the configured lengths become point dimensions directly.
		Size size = window.getSize();

		Length width = size.getWidth();
		double width_val = width.getValue();
		Length height = size.getHeight();
		double height_val = height.getValue();

		return new JCUnit.Dimension(JCUnit.POINTS, width_val, height_val);
	}
}
