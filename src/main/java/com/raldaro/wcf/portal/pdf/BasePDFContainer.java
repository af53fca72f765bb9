package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.util.TitleStyle;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base container for nested child components. Nested components are either contained by layouts or other views (eg viewgroup).
 * Provides common methods used by the sub-classes
 *
 */
public abstract class BasePDFContainer<T extends ViewComponent> extends BasePDFDelegate<T> {

    /**
     * Sentinel height for a child that should shrink to fit its content; layoutWindowInFrame
     * compares against it by equality and then lowers the height to what the content used.
     */
    protected static final JCUnit.Measure FLEXIBLE_SIZE = new JCUnit.Measure(JCUnit.INTERNAL, 10000.0);

    /**
     * Null means no title is present; getTitleStyle then gives the next titled child heading1.
     */
    protected TitleStyle titleStyle = null;

    /**
     * Constructor. Super type
     *
     * @param viewComponent the component rendered by this delegate
     * @param container     the container of this delegate
     */
    protected BasePDFContainer(@NotNull T viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    /**
     * Render the nested component - whether it is for a child layout component or is a view itself.
     *
     * @param pdfContext The render context with pdf context information
     * @param child      Nested component to be rendered
     * @param renderBorder Whether or not to render a border around the component
     */
    protected void renderNestedComponent(@NotNull RenderPDFContext pdfContext, @NotNull ViewComponent child, boolean renderBorder)
            throws IOException, EndOfFrameException {
        // The child stays the context's current component for the whole layout and is popped
        // afterwards, so every push is matched by one pop on normal return.
        pdfContext.pushViewComponent(child);
        if (pdfContext.isRenderingFlow()) {
            layoutWindowInFlow(pdfContext, child, renderBorder);
        } else {
            layoutWindowInFrame(pdfContext, child, renderBorder);
        }
        pdfContext.popViewComponent();
    }

    /**
     * Render the nested component within the flow document
     *
     * @param pdfContext The render context with pdf context information
     * @param child      Nested component to be rendered
     * @param renderBorder Whether or not to render a border around the component
     */
    protected void layoutWindowInFlow(@NotNull RenderPDFContext pdfContext, @NotNull ViewComponent child, boolean renderBorder)
            throws IOException, EndOfFrameException {
        JCUnit.Dimension size = PDFRenderUtils.getSizeFromWindow(child, pdfContext);
        JCUnit.Point border_origin = new JCUnit.Point();
        JCFrame current_frame = null;
        if (renderBorder) {
            current_frame = pdfContext.getPDFCurrentFrame();
            // A copy of the start point, so the border's top edge stays where the child began
            // while rendering moves the insertion point.
            border_origin = (JCUnit.Point) current_frame.getInsertionPoint().clone();
            // This container draws the border itself after the child renders, so the flag is
            // cleared first.
            pdfContext.setRenderPDFBorder(false);
        }
        // Without its own title, the child inherits this container's style rather than moving a
        // heading level deeper.
        TitleStyle childStyle = titleStyle;
        if (doesChildComponentHaveTitle(pdfContext, child)) {
            childStyle = getTitleStyle(child);
            setTitleFromChild(pdfContext, child);
            PDFRenderUtils.drawPDFFlowedTitle(pdfContext, childStyle);
        }

        PDFDelegate pdfView = PDFDelegateFactory.create(this, child);
        // Nested containers get the child's style, so their own children's titles are one level
        // below it.
        if (pdfView instanceof BasePDFContainer) {
            ((BasePDFContainer) pdfView).setTitleStyle(childStyle);
        }
        pdfView.render(pdfContext);
        if (renderBorder) {
            // Ends the last line so the insertion point lies below all of the child's output
            // before the height is measured.
            pdfContext.getPDFDocumentFlow().newLine();
            JCFrame end_frame = pdfContext.getPDFCurrentFrame();
            // A border is drawn only if the child stayed in the starting frame; if it flowed into
            // another frame, no border is drawn. Example: start y 100, end y 340 gives a border
            // height of 240.
            if (current_frame == end_frame) {
                JCUnit.Dimension border_size = (JCUnit.Dimension) size.clone();
                JCUnit.Point curr = current_frame.getInsertionPoint();
                JCUnit.Measure used_height = curr.getY();
                used_height.subtract(border_origin.getY());
                border_size.setHeight(used_height);
                pdfView.renderPDFBorder(pdfContext, current_frame, border_origin, border_size);
            }
        }
    }

    /**
     * Whether we should render the ViewComponent's title before rendering it within it's container (such as a subcomponent container)
     * Default implementation respects the component's own hasTitle.  Sub-classes can override.
     * @param pdfContext The render context with pdf context information
     * @param child      Nested component to be rendered
     */
    protected boolean doesChildComponentHaveTitle(@NotNull RenderPDFContext pdfContext, @NotNull ViewComponent child)
    {
        return child.hasTitle();
    }

    /**
     * Sets the pdfContext title from a child component, using the component's title text.
     *
     * @param pdfContext the context used to render the page
     * @param child The child component which may provide the title
     */
    protected void setTitleFromChild(@NotNull RenderPDFContext pdfContext, @NotNull ViewComponent child)
    {
        pdfContext.setPDFTitle(child.getTitleText(pdfContext));
    }


    /**
     * Get the title style to use for the nested component.
     * Defaults to heading1 style for the top most parent, child title styles for all other child titles.
     *
     * @param child the nested component
     * @return the title style for the nested component
     */
    @NotNull
    protected TitleStyle getTitleStyle(@NotNull ViewComponent child) {
        if (titleStyle == null) {
            return TitleStyle.heading1;
        } else {
            return TitleStyle.getChildStyle(titleStyle);
        }
    }

    /**
     * Allow users of this container to set the title style. This is used to correctly layout container's title styles.
     *
     * Use a null titleStyle to indicate no title is present.
     *
     * @param titleStyle the title style to render subcomponents {@link #renderNestedComponent(RenderPDFContext, ViewComponent, boolean)}
     */
    public void setTitleStyle(@Nullable TitleStyle titleStyle) {
        this.titleStyle = titleStyle;
    }

    /**
     * Render the nested component within a frame
     *
     * @param pdfContext The render context with pdf context information
     * @param child      Nested component to be rendered
     * @param renderBorder Whether or not to render a border around the component
     */
    protected void layoutWindowInFrame(@NotNull RenderPDFContext pdfContext, @NotNull ViewComponent child, boolean renderBorder)
            throws IOException, EndOfFrameException {
        JCUnit.Dimension size = PDFRenderUtils.getSizeFromWindow(child, pdfContext);

        JCFrame frame = pdfContext.getPDFCurrentFrame();
        int align = pdfContext.getPDFTextStyle().getAlignment();
        JCUnit.Measure x;
        // 4: centred, 3: right aligned
        if (align == 4) {
            x = frame.getSize().getWidth();
            x.subtract(size.getWidth());
            x.divide(2.0);
        } else if (align == 3) {
            x = frame.getSize().getWidth();
            x.subtract(size.getWidth());
        } else {
            x = new JCUnit.Measure(JCUnit.POINTS);
        }

        JCUnit.Point insertion = frame.getInsertionPoint();
        insertion.setX(x);
        frame.setInsertionPoint(insertion);
        JCUnit.Point border_origin = (JCUnit.Point) frame.getInsertionPoint().clone();
        pdfContext.setRenderPDFBorder(false);

        // Stays zero when the child has no title, so the border then covers only the content.
        JCUnit.Measure title_height = new JCUnit.Measure(JCUnit.POINTS);
        if (doesChildComponentHaveTitle(pdfContext, child)) {
            setTitleFromChild(pdfContext, child);
            JCUnit.Measure base = insertion.getY();
            renderPDFTitle(pdfContext, frame, child, renderBorder, size);
            insertion = frame.getInsertionPoint();

            // Title height is how far renderPDFTitle moved the insertion point down.
            title_height = insertion.getY();
            title_height.subtract(base);
        }

        // The content frame starts at the insertion point, which is below the title when there is
        // one.
        JCFrame content_frame = PDFRenderUtils.createFrame(frame, child.getGuid(), insertion, size);
        RenderPDFContext frame_context = pdfContext.create(content_frame);

        PDFDelegate pdfView = PDFDelegateFactory.create(this, child);
        pdfView.render(frame_context);
        // The frame is completed before its insertion point is read as the used height.
        content_frame.complete();

        JCUnit.Measure tmp_height = content_frame.getInsertionPoint().getY();
        // Only a flexible height shrinks, and only downwards. For example, content ending at y 220
        // sets the height to 220, but a fixed height is never changed.
        if (size.getHeight().equals(FLEXIBLE_SIZE) && tmp_height.lessThan(size.getHeight())) {
            size.setHeight(tmp_height);
        }

        // Moves the parent frame past the child so the next sibling starts below it.
        PDFRenderUtils.moveInsertionPoint(frame, 0, size.getHeight().getAs(JCUnit.POINTS));
        if (renderBorder) {
            JCUnit.Dimension border_size = (JCUnit.Dimension) size.clone();
            JCUnit.Measure border_height = border_size.getHeight();
            // The border origin was taken above the title, so the title height is added to the
            // content height.
            border_height.add(title_height);
            border_size.setHeight(border_height);

            pdfView.renderPDFBorder(pdfContext, frame, border_origin, border_size);
        }
    }

    /**
     * Draws the title in its own frame at the insertion point and moves the parent frame down by
     * the title height. When hasBorder is set, it also draws a line along the title's top edge.
     */
    protected static void renderPDFTitle(@NotNull RenderPDFContext pdfContext, @NotNull JCFrame frame, @NotNull ViewComponent viewComponent,
            boolean hasBorder, @NotNull JCUnit.Dimension size) {
        JCTextStyle title_style = pdfContext.getPublicThemeStyle(pdfContext.getPDFTextStyle(), "component-title");
        JCDrawStyle border = PDFRenderUtils.generateBorderStyle(pdfContext, hasBorder);
        String title = pdfContext.getPDFTitle();
        // Calculate height as font size plus two line leadings (above and below the font) and a line width for the border
        double title_height = title_style.getFont().getSize2D() + (2 * pdfContext.getFontLeading(title_style.getFont()))
                + border.getLineWidth()
                .getAs(JCUnit.POINTS);
        JCUnit.Dimension title_size = (JCUnit.Dimension) size.clone();
        // Font size 12, leading 2 and a border line width of 1 give 12 + 2*2 + 1 = 17 points.
        title_size.setHeight(new JCUnit.Measure(JCUnit.POINTS, title_height));

        JCUnit.Point insertion = frame.getInsertionPoint();
        // The "_title" suffix keeps this frame's name apart from the content frame, which uses the
        // bare guid.
        JCFrame title_frame = PDFRenderUtils.createFrame(frame, viewComponent.getGuid() + "_title", insertion, title_size);

        PDFRenderUtils.printTextAt(pdfContext, title_frame, title_style, title, new JCUnit.Point(JCUnit.POINTS));
        PDFRenderUtils.moveInsertionPoint(frame, 0, title_height);

        JCUnit.Margins clip = frame.getClipMask();

        // Extend the clip mask of the containing frame by the height of the title frame
        if (clip != null) {
            JCUnit.Measure bottom = clip.getBottom();
            bottom.add(title_size.getHeight());
            clip.setBottom(bottom);
            frame.setClipMask(clip);
        }
        if (hasBorder) {
            JCUnit.Point border_start = (JCUnit.Point) insertion.clone();
            JCUnit.Point border_end = (JCUnit.Point) border_start.clone();

            // The line runs horizontally at the title's starting y and ends at x equal to the
            // title width.
            border_end.setX(title_size.getWidth());
            frame.drawLine(border, border_start, border_end);
        }
    }

    @NotNull
    protected static Size getComponentSize(@NotNull ViewComponent childComponent) {
        Size win_size = childComponent.getSize();
        if (win_size.getWidth() == null || win_size.getHeight() == null) {
            ConfigDataObject config = childComponent.getConfiguration();
            if (config != null) {
                ComponentSizing sizing = (ComponentSizing) config.get("sizing");
                assert sizing != null : "The value of sizing should not be null";
                win_size = new Size(sizing.getPreferredWidth(), sizing.getPreferredHeight());
            }
        }
        return win_size;
    }
}
