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
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * LayoutComponent PDF rendering class for {@link SplitterLayout}.
 *
 */
public class PDFSplitter extends BasePDFContainer<SplitterLayout> {

    /**
     * Constructor.
     *
     * @param viewComponent The View component we are rendering.
     * @param container     The PDF container of the component.
     */
    public PDFSplitter(@NotNull SplitterLayout viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    /**
     * renderComponent :
     * Render the component.
     *
     * @param pdfContext Context holding the rendering location information.
     */
    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        // Only the first two children are rendered; with fewer than two, it.next() throws
        // NoSuchElementException.
        ConfigDataObject config = viewComponent.getConfiguration();
        // Any direction other than "vertical" is handled as a horizontal split.
        boolean vertical = "vertical".equals(config.getEnumValue("direction"));

        Iterator<ViewComponent> it = viewComponent.getComponents().iterator();
        ViewComponent window0 = it.next();
        ViewComponent window1 = it.next();

        // if we are in flow, we do not need to care about the split in the report,
        // just render each window as-is
        if (pdfContext.isRenderingFlow() && !vertical) {
            // A horizontal split in flow ignores the position and renders both windows one after
            // the other; a vertical split always uses frames.
            renderNestedComponent(pdfContext, window0, false);
            renderNestedComponent(pdfContext, window1, false);
        } else {
            JCFrame frame = pdfContext.getPDFCurrentFrame();
            Length pos = Length.parseLength(viewComponent.position);
            JCUnit.Measure split_dim = vertical ? frame.getSize().getWidth() : frame.getSize().getHeight();
            // The position resolves against the width for a vertical split and the height
            // otherwise.
            double distance = PDFRenderUtils.getInPoints(pdfContext.getPDFTextStyle(), pos, split_dim);

            double frame_width = frame.getSize().getWidth().getAs(JCUnit.POINTS);
            double frame_height = frame.getSize().getHeight().getAs(JCUnit.POINTS);

            // define the layout for the left/top hand side (window0) and right/bottom hand side (window1)
            // look to render into the new frames
            JCUnit.Point win0_loc = new JCUnit.Point(JCUnit.POINTS, 0.0, 0.0);
            JCUnit.Dimension win0_size;
            JCUnit.Dimension win1_size;
            JCUnit.Point win1_loc;

            // window1 gets the remainder. Example: frame 500 wide, distance 200: window0 is 200
            // wide at x 0, window1 is 300 wide at x 200.
            if (vertical) {
                win0_size = new JCUnit.Dimension(JCUnit.POINTS, distance, frame_height);
                win1_size = new JCUnit.Dimension(JCUnit.POINTS, frame_width - distance, frame_height);
                win1_loc = new JCUnit.Point(JCUnit.POINTS, distance, 0.0);
            } else {
                win0_size = new JCUnit.Dimension(JCUnit.POINTS, frame_width, distance);
                win1_size = new JCUnit.Dimension(JCUnit.POINTS, frame_width, frame_height - distance);
                win1_loc = new JCUnit.Point(JCUnit.POINTS, 0.0, distance);
            }

            String guid = viewComponent.getGuid();
            // Frame names end in _win1 for window0 and _win2 for window1.
            JCFrame win0_frame = PDFRenderUtils.createFrame(frame, guid + "_win1", win0_loc, win0_size);
            RenderPDFContext win0_context = pdfContext.create(win0_frame);
            renderNestedComponent(win0_context, window0, false);

            JCFrame win1_frame = PDFRenderUtils.createFrame(frame, guid + "_win2", win1_loc, win1_size);
            RenderPDFContext win1_context = pdfContext.create(win1_frame);
            renderNestedComponent(win1_context, window1, false);
        }
    }
}
