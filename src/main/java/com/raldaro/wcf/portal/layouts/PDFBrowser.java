/*
 * Renders a browser layout's navigator and current child component into a PDF. In flow mode with a
 * non-vertical direction, both are rendered one after the other in the current frame. Otherwise
 * the current frame is split at the configured divider position into two sub-frames. The navigator
 * gets the part before the divider and the current component gets the rest, each rendered through
 * a context created for its own sub-frame.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * PDF component for the Browser Layout.
 *
 */
public class PDFBrowser extends BasePDFContainer<BrowserLayout> {

	/**
	 * Initializes PDFBrowser.
	 * 
	 * @param viewComponent the browser layout.
	 * @param container     the PDF container.
	 */
	public PDFBrowser(@NotNull BrowserLayout viewComponent, @NotNull ChildPDFComponent container) {
		super(viewComponent, container);
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void renderComponent(@NotNull final RenderPDFContext pdfContext)
			throws IOException, EndOfFrameException {
		ConfigDataObject config = viewComponent.getConfiguration();

		// Any direction value other than "vertical", including a missing one, is handled as a
		// horizontal (stacked) layout.
		boolean vertical = "vertical".equals(config.getEnumValue("direction"));

		ViewComponent navigator = viewComponent.getNavigator();
		ViewComponent currentComponent = viewComponent.getCurrentComponent();

		// Only the horizontal layout stacks in flow mode; a vertical layout is still split side by
		// side even while flowing.
		if (pdfContext.isRenderingFlow() && !vertical) {
			// Render the components beneath each other
			if (navigator != null) {
				renderNestedComponent(pdfContext, navigator, false);
			}
			if (currentComponent != null) {
				renderNestedComponent(pdfContext, currentComponent, false);
			}
			return;
		}

		JCFrame frame = pdfContext.getPDFCurrentFrame();
		Length pos = Length.parseLength(config.getString("dividerPosition"));
		// The divider measures along the width for a vertical layout and along the height
		// otherwise, so that frame dimension is passed as the reference for converting the
		// configured position into points.
		JCUnit.Measure split_dim = vertical ? frame.getSize().getWidth() : frame.getSize().getHeight();
		double distance = PDFRenderUtils.getInPoints(pdfContext.getPDFTextStyle(), pos, split_dim);

		double frame_width = frame.getSize().getWidth().getAs(JCUnit.POINTS);
		double frame_height = frame.getSize().getHeight().getAs(JCUnit.POINTS);

		// The navigator always starts at the frame origin and the view starts right after the
		// divider.
		JCUnit.Point nav_loc = new JCUnit.Point(JCUnit.POINTS, 0.0, 0.0);
		JCUnit.Point view_loc;
		JCUnit.Dimension nav_size;
		JCUnit.Dimension view_size;
		// Example: a 500x700 point frame with distance 150 gives, when vertical, a 150x700
		// navigator and a 350x700 view at (150,0); when horizontal, a 500x150 navigator and a
		// 500x550 view at (0,150).
		if (vertical) {
			nav_size = new JCUnit.Dimension(JCUnit.POINTS, distance, frame_height);
			view_size = new JCUnit.Dimension(JCUnit.POINTS, frame_width - distance, frame_height);
			view_loc = new JCUnit.Point(JCUnit.POINTS, distance, 0.0);
		} else {
			nav_size = new JCUnit.Dimension(JCUnit.POINTS, frame_width, distance);
			view_size = new JCUnit.Dimension(JCUnit.POINTS, frame_width, frame_height - distance);
			view_loc = new JCUnit.Point(JCUnit.POINTS, 0.0, distance);
		}

		if (navigator != null) {
			// The sub-frame names are the component's guid plus "_nav" or "_view", so the two
			// frames of one layout get distinct names.
			JCFrame nav_frame = PDFRenderUtils.createFrame(frame, viewComponent.getGuid() + "_nav", nav_loc, nav_size);
			RenderPDFContext nav_context = pdfContext.create(nav_frame);
			renderNestedComponent(nav_context, navigator, false);
		}
		if (currentComponent != null) {
			JCFrame view_frame = PDFRenderUtils.createFrame(frame, viewComponent.getGuid() + "_view", view_loc,
					view_size);
			RenderPDFContext view_context = pdfContext.create(view_frame);
			renderNestedComponent(view_context, currentComponent, false);
		}

	}
}
