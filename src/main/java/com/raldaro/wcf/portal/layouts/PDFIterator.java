/*
 * Renders an iterator layout into PDF, laying out its visible child components one after another
 * or in columns. renderComponent resolves the "objects" runtime value and passes the resulting
 * collection to replicateWindow before any children are walked. It then stores the alternate
 * background colour and the column count in fields that the three render methods read. When the
 * context is flowing, a single column is written with page-break checks, and several columns are
 * written through a page table. When it is not flowing, each child gets its own frame placed on a
 * grid. Child widths and heights come from the child's explicit size or, when that size is absent,
 * from its "sizing" configuration.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFDelegate;
import com.raldaro.wcf.portal.pdf.PDFDelegateFactory;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;
import com.raldaro.wcf.portal.pdf.PageTemplates;
import com.raldaro.wcf.portal.util.BackgroundImpl;
import com.raldaro.wcf.portal.util.TitleStyle;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * LayoutComponent PDF rendering class for {@link IteratorLayout}.
 *
 */

public class PDFIterator extends BasePDFContainer<IteratorLayout> {

    private static final Log LOG = LogFactory.getLog(PDFIterator.class);

    // number of columns used for rendering
    protected int columns = 1;

    // Cached pointer to a representative component, used in rendering
    protected ViewComponent representative = null;

    /**
     * Second background colour, used for even-numbered visible children; set in renderComponent
     * before any render method reads it.
     */
    protected Color altColour;

    /**
     * Constructor.
     *
     * @param viewComponent The View component we are rendering.
     * @param container     The PDF container of the component.
     */
    public PDFIterator(@NotNull IteratorLayout viewComponent, @NotNull ChildPDFComponent container) {
        super(viewComponent, container);
    }

    /**
     * initializePages :
     * Initialize the pdf component templates.
     *
     * @param container Templates object to add pages to.
     * @param topLevel  Flag indicates whether the calling component is in a header/footer
     */
    @Override
    public boolean initializePages(@NotNull PageTemplates container, boolean topLevel) {
        //get the template objects from the first view component.
        PDFDelegate firstView = PDFDelegateFactory.create(this, viewComponent.getFirstViewComponent());
        // Page templates come only from the delegate of the first view component, so the other
        // children add no templates of their own.
        return firstView.initializePages(container, topLevel);
    }

    /**
     * renderComponent :
     * Render the component.
     *
     * @param pdfContext Context holding the rendering location information.
     */
    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        ConfigDataObject config = viewComponent.getConfiguration();
        try {
            // get runtime value of objects and replicate window is called
            RuntimeValue objectsRV = (RuntimeValue) config.get("objects");
            assert objectsRV != null : "objects property should not be null";

            // only render children if objects set
            Object value = objectsRV.getValue(pdfContext);
            Collection<?> objects;
            // A missing or non-collection value becomes an empty set, so replicateWindow always
            // receives a non-null collection.
            if (value instanceof Collection) {
                objects = (Collection<?>) value;
            } else {
                objects = Collections.emptySet();
            }
            viewComponent.replicateWindow(pdfContext, objects);
        } catch (RuntimeValueException e) {
            // On failure the error is logged and rendering carries on with whatever children the
            // layout already holds, because replicateWindow is skipped.
            LOG.warn("Error getting value of objects property", e);
        }

        //determine the background colours
        altColour = viewComponent.alternateViewBgColor;
        // An explicit alternate colour wins; the theme's table-alternate background is looked up
        // only when alternation is enabled and no colour was configured.
        if (viewComponent.enableAlternateViewBgColor && altColour == null) {
            ThemeObject to = pdfContext.getTheme().get("/theme/public/style[@name=\"table-alternate\"]");
            assert to != null : "Standard theme definition for public/table-alternate is missing!";
            altColour = to.getColor("background-color");
        }

        // Computed once per render from the current frame; all three layout paths below depend on
        // this field.
        columns = computeColumns(pdfContext.getPDFCurrentFrame());

        //check if we are rendering just one column, or multiple columns
        if (pdfContext.isRenderingFlow()) {
            if (columns == 1) {
                renderSingleColumnToFlow(pdfContext);
            } else {
                renderGridToFlow(pdfContext);
            }
        } else {
            renderIteratorToFrame(pdfContext);
        }
    }

    protected void renderSingleColumnToFlow(RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        JCFrame current_frame = pdfContext.getPDFDocumentFlow().getCurrentFrame();
        JCUnit.Dimension win_size = getWindowSizeForFrame(current_frame);
        boolean showBorder = viewComponent.getWindowHasBorder();

        boolean new_page = false;

        ConfigDataObject config = viewComponent.getConfiguration();
        if (config != null) {
            ConfigDataObject layout = config.getDataObject("layout");
            // Both a null configuration and a missing layout object leave new_page false.
            new_page = layout != null && layout.getBoolean("newPage");
        }

        boolean firstView = true;
        int index = 1;
        for (ViewComponent vc : viewComponent.getComponents()) {
            if (vc.isHidden()) {
                continue;
            }
            if (viewComponent.enableAlternateViewBgColor) {
                // The index grows only for visible children, so colours alternate by visible
                // position: the first visible child (index 1) gets viewBgColor, the second gets
                // altColour, and so on. A null colour leaves the child's background unchanged.
                Color bg_colour = (index % 2 != 0 ? viewComponent.viewBgColor : altColour);
                if (bg_colour != null) {
                    BackgroundImpl iterator_bg = new BackgroundImpl(null, null, bg_colour, null);
                    vc.setBackground(iterator_bg);
                }
            }

            // check we have enough vertical space for this iterator (and the title, if any)
            JCFlow flow = pdfContext.getPDFDocumentFlow();

            // With newPage set, every child after the first starts a new page. For report children
            // the break is only flagged as pending, leaving the child to act on it; other children
            // break the page at once and clear the flag.
            if (new_page && !firstView) {
                if (PDFRenderUtils.isReport(vc)) {
                    pdfContext.setPendingNewPage(true);
                } else {
                    flow.newPage();
                    pdfContext.setPendingNewPage(false);
                }
            } else {
                // A non-zero insertion X means the flow is partway along a line, so a new line is
                // started to put the next child at the left edge.
                if (!flow.getCurrentFrame().getFlowInfo().insertion.getX().isZero()) {
                    flow.newLine();
                }
            }

            JCUnit.Dimension space = pdfContext.getCurrentFreeSpace();
            JCUnit.Measure free_space = space.getHeight();
            JCUnit.Measure frame_height = current_frame.getSize().getHeight();
            JCUnit.Measure req_height = win_size.getHeight();
            if (vc.hasTitle()) {
                TitleStyle heading_style = getTitleStyle(vc);
                JCUnit.Measure title_height = PDFRenderUtils.getFlowedTitleHeight(pdfContext, heading_style.name());
                // The title's flowed height counts toward the space the child needs, so the
                // page-break test below covers the title and its content together.
                req_height.add(title_height);
            }

            // only start a new page if the next component is going to fit on a page and there is not already
            // a newPage break at the start of the child component
            if (req_height.greaterThan(free_space) && free_space.lessThan(frame_height) && !new_page) {
                pdfContext.getPDFDocumentFlow().newPage();
                pdfContext.setPendingNewPage(false);

                // After the page break the frame and window size are read again, because later
                // children are measured against the new page.
                current_frame = pdfContext.getPDFCurrentFrame();
                win_size = getWindowSizeForFrame(current_frame);
            }

            renderNestedComponent(pdfContext, vc, showBorder);
            firstView = false;
            index++;
        }
    }

    protected void renderGridToFlow(RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        ConfigDataObject config = viewComponent.getConfiguration();
        double spacing = config.getInt("spacing");  // gutter width between items
        String fitColumns = config.getEnumValue("fitColumns");
        boolean showBorder = viewComponent.getWindowHasBorder();

        double frame_width = pdfContext.getPDFCurrentFrame().getSize().getWidth().getAs(JCUnit.POINTS);
        // This is -1 when no child reports a width, which makes the table columns negative in
        // width unless stretch recomputes them.
        double max_width = getMaxWidth();

        // Stretch shrinks the columns only when they would overflow. Example: 3 columns, max_width
        // 200, spacing 10, frame 500 gives 3*210-20 = 610 > 500, so max_width = 510/3 - 20 = 150.
        if ((columns * (max_width + spacing) - 2 * spacing > frame_width) && "stretch".equals(fitColumns)) {
            max_width = (frame_width + spacing) / columns - 2 * spacing; // width now populates frame
        }

        JCUnit.Measure column_width = new JCUnit.Measure(JCUnit.POINTS, max_width);
        JCPageTable table = new JCPageTable(pdfContext.getPDFOut(), columns, column_width);
        if (spacing > 0) {
            // set padding between each column
            JCDrawStyle border = (JCDrawStyle) JCDrawStyle.BLANK.clone();
            // Blank column and row borders as wide as the spacing act as gutters between cells,
            // without drawing any line.
            border.setLineWidth(new JCUnit.Measure(JCUnit.POINTS, spacing));
            table.setColumnBorder(border);
            table.setRowBorder(border);

            // add blank border around rest of table
            border.setLineWidth(new JCUnit.Measure(JCUnit.POINTS));
            table.setLeftBorder(border);
            table.setRightBorder(border);
            table.setTopBorder(border);
            table.setBottomBorder(border);
        }

        int row = 0;
        int col = 0;
        int index = 1;
        for (ViewComponent vc : viewComponent.getComponents()) {
            if (vc.isHidden()) {
                continue;
            }
            if (viewComponent.enableAlternateViewBgColor) {
                Color bg_colour = (index % 2 != 0 ? viewComponent.viewBgColor : altColour);
                if (bg_colour != null) {
                    BackgroundImpl iterator_bg = new BackgroundImpl(null, null, bg_colour, null);
                    vc.setBackground(iterator_bg);
                }
            }

            // Cells fill row by row: with 2 columns, successive visible children go to (0,0),
            // (0,1), (1,0), and so on.
            JCFrame cell_frame = table.getCellFrame(row, col);
            // Each child renders into its own cell frame through a derived context; the table is
            // written to the flow only after every cell is filled.
            RenderPDFContext child_context = pdfContext.create(cell_frame);

            renderNestedComponent(child_context, vc, showBorder);

            // step through columns
            col++;
            if (col >= columns) {
                col = 0;
                row++;
            }
            index++;
        }
        // set up the pdf style for the table
        JCTextStyle old_style = pdfContext.getPDFTextStyle();
        // Only "center" changes the text style, through a clone, so the context's original style
        // object is never changed.
        if ("center".equals(fitColumns)) {
            JCTextStyle table_style = (JCTextStyle) old_style.clone();
            table_style.setAlignment(4);
            pdfContext.setPDFTextStyle(table_style);
        }
        try {
            pdfContext.renderTable(table);
        } finally {
            // The original text style is restored even when renderTable throws, for example with
            // EndOfFrameException.
            pdfContext.setPDFTextStyle(old_style);
        }
    }

    protected void renderIteratorToFrame(RenderPDFContext pdfContext) throws IOException, EndOfFrameException {
        // set up column layout
        ConfigDataObject config = viewComponent.getConfiguration();
        double margin_width = config.getInt("spacing");  // gutter width between items
        String fitColumns = config.getEnumValue("fitColumns");
        boolean showBorder = viewComponent.getWindowHasBorder();

        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCUnit.Dimension frame_size = frame.getSize();

        // calculate item width and window size
        int max_width = getMaxWidth();
        double frame_width = frame_size.getWidth().getAs(JCUnit.POINTS);
        double item_width = frame_width;
        // A negative max width means no child reported a width, so each item keeps the full frame
        // width.
        if (max_width >= 0) {
            double column_max = item_width / columns;
            // Example: frame 600, 2 columns, spacing 10, max 200, not stretch: column_max is 300
            // and 200 is not greater than 290, so item_width is 200; with stretch it would be 290.
            if ((max_width > column_max - margin_width) || "stretch".equals(fitColumns)) {
                item_width = column_max - margin_width;
            } else {
                item_width = max_width;
            }
        }
        double item_height = frame_size.getHeight().getAs(JCUnit.POINTS);
        JCUnit.Dimension win_size = new JCUnit.Dimension(JCUnit.POINTS, item_width, item_height);

        // initialise item layout variables
        double centre_width = 0.0;
        // Centering with the same example: 600 > 2*(10+200) = 420, so centre_width = (600-420)/2 =
        // 90 and the first item starts at left 95, top 5.
        if ((frame_width > columns * (margin_width + max_width)) && "center".equals(fitColumns)) {
            centre_width = (frame_width - (columns * (margin_width + max_width))) / 2.0;
        }
        double left = centre_width + margin_width / 2;
        double top = margin_width / 2;

        int col = 1;
        int index = 1;

        for (ViewComponent vc : viewComponent.getComponents()) {
            if (vc.isHidden()) {
                continue;
            }

            if (viewComponent.enableAlternateViewBgColor) {
                Color bg_colour = (index % 2 != 0 ? viewComponent.viewBgColor : altColour);
                if (bg_colour != null) {
                    BackgroundImpl iterator_bg = new BackgroundImpl(null, null, bg_colour, null);
                    vc.setBackground(iterator_bg);
                }
            }

            // layout the next item at its location within the frame
            JCUnit.Point location = new JCUnit.Point(JCUnit.POINTS, left, top);
            JCUnit.Dimension size = (JCUnit.Dimension) win_size.clone();
            Length h = vc.getSize().getHeight();
            // The height is the explicit size if set, otherwise the preferred height from sizing,
            // and 0 when the child has no configuration.
            int height = 0;
            if (h != null) {
                height = h.getValue();
            } else {
                ConfigDataObject c = vc.getConfiguration();
                if (c != null) {
                    ComponentSizing sizing = (ComponentSizing) c.get("sizing");
                    assert sizing != null : "The value of sizing should not be null";
                    height = sizing.getPreferredHeight();
                }
            }

            // item_height is overwritten for each item, so when a row wraps, top advances by the
            // height of the last item placed in that row plus the spacing.
            if (height >= 0) {
                item_height = height;
                size.setHeight(new JCUnit.Measure(JCUnit.POINTS, height));
            }
            JCFrame window_frame = PDFRenderUtils.createFrame(frame, vc.getGuid(), location, size);
            RenderPDFContext child_context = pdfContext.create(window_frame);
            renderNestedComponent(child_context, vc, showBorder);

            // The parent frame's insertion point is moved using the child frame's insertion Y, so
            // that content flowing after the iterator reflects what the child rendered.
            PDFRenderUtils.moveInsertionPoint(frame, 0.0, window_frame.getInsertionPoint().getY().getAs(JCUnit.POINTS));

            //step through the columns, adjust location and potentially rows
            if (col >= columns) {
                // When the last column is filled, the position resets to the first column's left
                // edge and moves down one row; otherwise it moves right by one item width plus the
                // spacing.
                col = 1;
                left = centre_width + margin_width / 2;
                top += (item_height + margin_width);
            } else {
                left += item_width + margin_width;
                col++;
            }
            index++;
        }
    }

    /**
     * Width and height come from the first child's view sizing, or from the full frame size when
     * that view has no configuration.
     */
    protected JCUnit.Dimension getWindowSizeForFrame(JCFrame frame) {
        View view = getRepresentativeComponent().getView();
        double width;
        double height;
        ConfigDataObject config = view.getConfiguration();
        if (config == null) {
            width = frame.getSize().getWidth().getAs(JCUnit.POINTS);
            height = frame.getSize().getHeight().getAs(JCUnit.POINTS);
        } else {
            ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            assert sizing != null : "The value of sizing should not be null";
            width = sizing.getPreferredWidth().intValue();
            height = sizing.getPreferredHeight().intValue();
        }
        return new JCUnit.Dimension(JCUnit.POINTS, width, height);
    }

    /**
     * Returns the largest height plus configured "top" offset among the visible children; 0.0 when
     * every child is hidden. Each visible child must have a height.
     */
    protected double getMaxRequiredHeight(JCUnit.Dimension frameSize) {
        double max_y = 0.0;

        for (ViewComponent vc : viewComponent.getComponents()) {
            if (vc.isHidden()) {
                continue;
            }
            Size size = vc.getSize();
            Length height = size.getHeight();
            double height_val = height.getValue();
            double top = 0.0D;
            ConfigDataObject config = vc.getWindowConfiguration();
            if (config != null) {
                top = config.getInt("top");
            }

            // Example: a child 100 high at top 40 and another 120 high at top 0 give max_y 140.
            if (max_y < (height_val + top)) {
                max_y = (height_val + top);
            }
        }

        return max_y;
    }

    protected int computeColumns(JCFrame targetFrame) {
        ConfigDataObject config = viewComponent.getConfiguration();

        // The Boolean is unboxed here, so the configuration must supply a value for autoColumns.
        Boolean autoColumns = config.getBoolean("autoColumns");
        if (!autoColumns) {
            int cols = config.getInt("columns");
            // A configured column count of zero or less falls back to a single column.
            return cols <= 0 ? 1 : cols;
        }

        // auto-determine the number of columns to use for this report

        int width = getMaxWidth();
        // With no child width available, auto mode uses one column.
        if (width <= 0) {
            return 1;
        }

        // count the columns needed for each view
        int frame_pixels = (int) targetFrame.getEffectiveSize().getWidth().getAs(JCUnit.POINTS);
        // Integer division rounds down: a 500-point frame with 200-point items gives 2 columns,
        // and a frame no wider than one item gives 1.
        return (frame_pixels <= width) ? 1 : (frame_pixels / width);
    }

    /**
     * Hidden children are included as well. The result is the largest explicit width or preferred
     * width among them, and -1 when no child has either.
     */
    protected int getMaxWidth() {
        int width = -1;
        for (ViewComponent vc : viewComponent.getComponents()) {
            Length view_width = vc.getSize().getWidth();
            if (view_width == null) {
                ConfigDataObject config = vc.getConfiguration();
                if (config != null) {
                    ComponentSizing sizing = (ComponentSizing) config.get("sizing");
                    assert sizing != null : "The value of sizing should not be null";
                    Integer preferredWidth = sizing.getPreferredWidth();
                    if (preferredWidth > width) {
                        width = preferredWidth;
                    }
                }

            } else if (view_width.getValue() > width) {
                width = view_width.getValue();
            }
        }
        return width;
    }

    protected ViewComponent getRepresentativeComponent() {
        if (representative == null) {
            // The first child is cached on first use; with no children, next() throws
            // NoSuchElementException.
            representative = viewComponent.getComponents().iterator().next();
        }
        return representative;
    }
}
