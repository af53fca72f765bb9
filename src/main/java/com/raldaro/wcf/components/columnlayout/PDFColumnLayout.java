package com.raldaro.wcf.components.columnlayout;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.pdf.BasePDFContainer;
import com.raldaro.wcf.portal.pdf.ChildPDFComponent;
import com.raldaro.wcf.portal.pdf.PDFRenderUtils;
import com.raldaro.wcf.portal.util.TitleStyle;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * PDF column layout component.
 */
public class PDFColumnLayout extends BasePDFContainer<BaseContainerViewComponent> {

    /**
     * Extra space in points between the columns and views in the column.
     */
    protected int spacing = 0;

    /**
     * Class constructor.
     *
     * @param component view component
     * @param container the parent container
     */
    public PDFColumnLayout(@NotNull BaseContainerViewComponent component,
                           @NotNull ChildPDFComponent container) {
        super(component, container);
    }

    @Override
    public void renderComponent(@NotNull RenderPDFContext pdfContext)
        throws IOException, EndOfFrameException {
        ConfigDataObject config = viewComponent.getConfiguration();
        // Without a configuration, spacing keeps the value from an earlier render, or 0.
        if (config != null) {
            spacing = config.getInt("spacing");
        }
        ViewSummary summary = generateViewSummary(pdfContext);
        // Flow rendering breaks pages per view; frame rendering places every view inside the
        // current frame.
        if (pdfContext.isRenderingFlow()) {
            if (summary.getColumnCount() == 1) {
                renderSingleColumnToFlow(pdfContext, summary);
            }
            else {
                renderColumnsToFlow(pdfContext, summary);
            }
        }
        else {
            renderColumnsToFrame(pdfContext, summary);
        }
    }

    /**
     * Computes a summary of view component requirements.
     *
     * @param pdfContext The parent render context.
     * @return Returns the summary with assorted layout requirements.
     */
    private ViewSummary generateViewSummary(RenderPDFContext pdfContext) {
        JCFrame frame = pdfContext.getPDFCurrentFrame();
        // Determine the available height, just in case a dimension is needed.
        JCUnit.Measure width = frame.getSize().getWidth();
        JCUnit.Measure height = frame.getSize().getHeight();
        // In frame mode only the height below the insertion point is available; in flow mode the
        // full frame height is used.
        if (!pdfContext.isRenderingFlow()) {
            JCUnit.Point insertion = frame.getInsertionPoint();
            height.subtract(insertion.getY());
        }
        JCTextStyle style = pdfContext.getPDFTextStyle();
        return new ViewSummary(
            viewComponent.getComponents(),
            style, width, height
        );
    }

    /**
     * Renders the column layout by putting each view in its own nested frame and letting
     * the width and height be shrunk (or expanded) as necessary.
     *
     * @param pdfContext The parent rendering context (frame) from the parent component.
     * @param summary    For computing the summary and dimensions of the columns and views.
     */
    private void renderColumnsToFrame(RenderPDFContext pdfContext, ViewSummary summary)
        throws IOException, EndOfFrameException {
        JCFrame frame = pdfContext.getPDFCurrentFrame();
        JCUnit.Measure frame_width = frame.getSize().getWidth();
        JCUnit.Measure frame_height = frame.getSize().getHeight();

        // Starts a new line first if text is on the current one, so the insertion Y read below
        // marks clear space.
        resetInsertionPoint(pdfContext);
        // Calculate the available frame height and adjust to the top of the frame
        // for the nested frames.
        JCUnit.Point insertion = frame.getInsertionPoint();
        frame_height.subtract(insertion.getY());
        double top = insertion.getY().getAs(JCUnit.POINTS);
        // All columns are weighted against the full frame width as one group, since nothing here
        // breaks pages.
        summary.adjustWidthsForWeights(frame_width.getAs(JCUnit.POINTS), spacing);
        // Zero heights are then replaced by weighted heights, so the heights read per column below
        // are final.
        double avail_height = frame_height.getAs(JCUnit.POINTS);
        // Initially, adjust the view heights based on the weights.
        summary.computeWeightedViewHeights(avail_height);

        // top-left of next frame we create.
        double left = 0;
        double bottom = top;
        JCUnit.Point origin = new JCUnit.Point(JCUnit.POINTS, left, top);

        for (int i = 0; i < summary.getColumnCount(); i++) {
            List<ViewComponent> column = summary.viewsForColumn(i);
            // Empty columns are skipped without advancing x, so they take no width or spacing.
            if (column.isEmpty()) {
                continue;
            }
            List<Double> heights = summary.heightsForColumn(i);
            double w = summary.columnWidth(i);

            for (int j = 0; j < column.size(); j++) {
                double h = heights.get(j).doubleValue();
                // Create a nested frame inside the parent frame.
                JCUnit.Dimension size = new JCUnit.Dimension(JCUnit.POINTS, w, h);
                // Each view gets its own frame, named from its column and row, sized to the column
                // width and the view's computed height.
                JCFrame view_frame = PDFRenderUtils.createFrame(frame,
                    "vf_" + i + "_" + j, origin, size);
                // Note: we are NOT forcing 'flow' mode and, therefore, the view
                // is responsible for handling 'End of Frame" exceptions.
                RenderPDFContext view_context = pdfContext.create(view_frame);
                renderNestedComponent(view_context, column.get(j), false);
                // Move down the column by the view height and the spacing.
                origin.y += h + spacing;
            }
            // Move to the top of the next column.
            bottom = Math.max(bottom, origin.y);
            origin.y = top;
            origin.x += w + spacing;
        }
        // Set the insertion point below the tallest column.
        insertion.setY(new JCUnit.Measure(JCUnit.POINTS, bottom));
        frame.setInsertionPoint(insertion);
    }

    /**
     * Prepares for text rendering by making sure a new line is rendered if there is already text
     * on the frame.
     */
    private static void resetInsertionPoint(RenderPDFContext pdfContext) {
        JCUnit.Point insertion = pdfContext.getPDFCurrentFrame().getInsertionPoint();
        // An x above 0 means the current line already holds text.
        if (insertion.getX().getAs(JCUnit.POINTS) > 0.0) {
            pdfContext.renderNewLine();
        }
    }

    /**
     * Renders the single column scenario when rendering to the flow. Handles the page break logic.
     */
    private void renderSingleColumnToFlow(RenderPDFContext pdfContext, ViewSummary summary)
        throws IOException, EndOfFrameException {

        resetInsertionPoint(pdfContext);
        JCFrame current_frame = pdfContext.getPDFCurrentFrame();
        JCUnit.Measure frame_height = current_frame.getSize().getHeight();

        for (int i = 0; i < summary.getColumnCount(); i++) {
            List<ViewComponent> column = summary.viewsForColumn(i);
            double unitWeight = summary.computeColumnUnitWeight(i, frame_height.getAs(JCUnit.POINTS));

            for (int j = 0; j < column.size(); j++) {
                ViewComponent vc = column.get(j);
                double vh = summary.getEffectiveHeight(i, j, unitWeight);
                // The title height counts only toward the fit check below; vh is not passed on to
                // the rendering.
                if (vc.hasTitle()) {
                    TitleStyle heading_style = getTitleStyle(vc);
                    JCUnit.Measure title_height = PDFRenderUtils.getFlowedTitleHeight(
                        pdfContext, heading_style.name());
                    vh += title_height.getAs(JCUnit.POINTS);
                }
                // If the view's height is more than we have left and our frame has been used,
                // force a new page and hope it fits.
                JCUnit.Dimension space = pdfContext.getCurrentFreeSpace();
                JCUnit.Measure free_space = space.getHeight();
                // A page break is forced only when the view does not fit and the frame already
                // holds content, shown by free space below the full frame height. A view taller
                // than an empty frame is rendered anyway, which avoids an endless run of new
                // pages.
                if (vh > free_space.getAs(JCUnit.POINTS) && free_space.lessThan(frame_height)) {
                    pdfContext.getPDFDocumentFlow().newPage();
                    current_frame = pdfContext.getPDFCurrentFrame();
                    frame_height = current_frame.getSize().getHeight();
                    // The new page may have a different frame height, so the unit height is
                    // recomputed for it.
                    unitWeight = summary.computeColumnUnitWeight(i, frame_height.getAs(JCUnit.POINTS));
                }

                ConfigDataObject config = vc.getWindowConfiguration();
                // Views render straight into the flow rather than into nested frames, with a
                // border only when the window configuration sets "showBorder".
                renderNestedComponent(pdfContext, vc, config != null && config.getBoolean("showBorder"));
            }
        }
    }

    /**
     * Renders the column layout when the content is being flowed (text). The views are broken
     * up into approximate column widths and each component is placed in a frame that is the
     * width of that column, but of the height required for that component, taking page breaks
     * into account.
     *
     * @param pdfContext The parent rendering context.
     * @param summary A summary of the layout of this component.
     */
    private void renderColumnsToFlow(RenderPDFContext pdfContext, ViewSummary summary)
        throws IOException, EndOfFrameException {

        int columns = summary.getColumnCount();
        FrameLayoutState state = new FrameLayoutState(pdfContext, columns, spacing);

        resetInsertionPoint(pdfContext);
        int last_col = 0;
        int end_col = 0;

        while (end_col < columns) {
            double frame_width = state.getFrameWidth();
            end_col = summary.getNextGroupEnd(last_col, spacing, frame_width);
            // Given the sequence of columns, adjust their widths to accommodate the weights. This
            // varies the widths in that range for each group.
            summary.adjustWidthsForWeights(frame_width, spacing, last_col, end_col);

            /* For each set of columns that must have the same page break and widths, then
             * iterate over the columns in that range, placing each view component frame
             * (column in the column layout). When the end of the column widths is reached,
             * force a page break and restart at the first column in the current set of
             * columns of the same width.
             */
            boolean done = false;
            // Each pass places as many further views as fit on the current page in every column of
            // the group. Progress per column is kept in state, so after a page break each column
            // resumes with its next unplaced view.
            while (!done) {
                for (int col = last_col; col < end_col; col++) {
                    List<ViewComponent> column = summary.viewsForColumn(col);
                    if (column.isEmpty()) {
                        continue;
                    }
                    // The next unplaced row in the column...
                    int row = state.nextView(col);
                    // The unit height comes from the full frame height, not from the space left in
                    // the column.
                    double unitWeight = summary.computeColumnUnitWeight(col, state.getFrameHeight());
                    double w = summary.columnWidth(col);

                    while (row < column.size()) {
                        double h = summary.getEffectiveHeight(col, row, unitWeight);
                        // doesHeightFit clears the column's at-top flag whenever it reports a fit,
                        // so it is called only right before placing a view. The first view at the
                        // top of a frame always fits, so a view taller than a whole page is still
                        // placed rather than breaking pages without end.
                        if (!state.doesHeightFit(col, h)) {
                            // No more room.
                            break;
                        }

                        // We can fit the view height into the available space, so place it
                        // on this frame.
                        JCFrame view_frame = PDFRenderUtils.createFrame(
                            state.currentFrame(),
                            "vf_" + col + "_" + row,
                            state.getOrigin(),
                            new JCUnit.Dimension(JCUnit.POINTS, w, h)
                        );
                        RenderPDFContext view_context = pdfContext.create(view_frame);
                        renderNestedComponent(view_context, column.get(row), false);

                        // We placed this view, so reduce the available height.
                        state.placeViewAndConsumeSpace(col, h);
                        row = state.nextView(col);
                    }
                    // Next column and adjust the origin & available space.
                    state.nextColumn(w);
                }
                // Check if we are done with the sequence of columns at this same width.
                done = areColumnsComplete(summary, state, last_col, end_col);
                if (!done) {
                    pdfContext.getPDFDocumentFlow().newPage();
                    state.startNewFrame(pdfContext);
                }
            }
            // If there are more columns left in the layout, then force a page, restart
            // with new origin and adjust for the next group of columns of the same
            // width.
            if (end_col < columns) {
                // Each further group of columns starts on a new page.
                pdfContext.getPDFDocumentFlow().newPage();
                state.startNewFrame(pdfContext);
                last_col = end_col;
            }
        } // end while

        state.setFinalInsertionPoint();
    }

    /**
     * Calculate if all of the views in the columns have been placed.
     *
     * @return true if the required columns are complete.
     */
    private static boolean areColumnsComplete(ViewSummary summary, FrameLayoutState state, int firstColumn, int lastColumn) {
        for (int col = firstColumn; col < lastColumn; col++) {
            // A group is complete only when every column has placed all its views; empty columns
            // pass at once.
            if (state.nextView(col) < summary.columnViewCount(col)) {
                // at least one of the columns has at least one more view to do.
                return false;
            }
        }
        // Nothing to do.
        return true;
    }

    //--Helper classes-----------------------------------------------------------------------------

    /** Manages the layout progress for multiple column scenario. */
    private static class FrameLayoutState {
        /**
         * Available space in each column.
         */
        private double[] availSpace;
        /**
         * Index of the next un-placed view in each column.
         */
        private int[] nextView;
        /**
         * Spacing between views in the flow/column mode.
         */
        private double viewSpacing;
        /**
         * Indicates if we are at the top of the frame, thus we do not need to examine
         * available space before placing a view. This is necessary in the event the view
         * height is more than the frame.
         */
        private boolean[] atTop;
        /**
         * Column count for this layout.
         */
        private int columns;
        /**
         * Y position of the top of the layout in the current frame.
         */
        private double frameTop;
        /**
         * Maximum Y location of any of the columns. Initially zero, updated when a view is placed.
         */
        private double maxY;
        /**
         * Current rendering frame, which will vary whenever we hit a page break.
         */
        private JCFrame currentFrame;
        /** The location of the top-left of the next frame. */
        private JCUnit.Point origin;
        /** The current insertion point, which holds the Y value. */
        private JCUnit.Point insertion;

        /**
         * Class constructor.
         *
         * @param pdfContext The parent rendering context.
         * @param columnCount The number of columns in the layout.
         * @param spacing The spacing used between views.
         */
        public FrameLayoutState(RenderPDFContext pdfContext, int columnCount, double spacing) {
            maxY = 0;
            viewSpacing = spacing;
            availSpace = new double[columnCount];
            atTop = new boolean[columnCount];
            nextView = new int[columnCount];
            columns = columnCount;
            // Note: This initializes the frame-related instance variables.
            startNewFrame(pdfContext);

            // Must run after startNewFrame, which sets insertion and currentFrame. A frame whose
            // insertion point is already below the first line counts as used, so the first views
            // must fit in the remaining space. Later frames from startNewFrame always start with
            // every column at the top.
            boolean isClear = insertion.getY().equals(currentFrame.getFlowInfo().topOfFirstLine);
            for (int col = 0; col < columns; col++) {
                atTop[col] = isClear;
                nextView[col] = 0;
            }
        }

        public JCUnit.Point getOrigin() {
            return origin;
        }

        /** Returns the row index for the next unplaced view in the column. */
        public int nextView(int col) {
            return nextView[col];
        }

        public JCFrame currentFrame() {
            return currentFrame;
        }

        /**
         * Returns the current frame width in points.
         */
        public double getFrameWidth() {
            return currentFrame.getSize().getWidth().getAs(JCUnit.POINTS);
        }

        /**
         * Returns the current frame height in points.
         */
        public double getFrameHeight() {
            return currentFrame.getSize().getHeight().getAs(JCUnit.POINTS);
        }

        /**
         * Whenever a new page is initiated, this method updates internal tracking for the current frame.
         *
         * @param pdfContext The parent rendering context.
         */
        public void startNewFrame(RenderPDFContext pdfContext) {
            // Called for each new page. nextView is kept, so each column continues where it
            // stopped.
            currentFrame = pdfContext.getPDFCurrentFrame();
            insertion = currentFrame.getInsertionPoint();
            // The layout starts at the current insertion Y, and every column gets the frame height
            // below it.
            frameTop = insertion.getY().getAs(JCUnit.POINTS);
            double space = getFrameHeight();
            space -= frameTop;
            origin = new JCUnit.Point(JCUnit.POINTS, 0, frameTop);
            // maxY is reset here, so the final insertion point reflects only the last frame.
            maxY = frameTop;
            for (int col = 0; col < columns; col++) {
                availSpace[col] = space;
                atTop[col] = true;
            }
        }

        /**
         * Called when a view is placed in the given column.
         *
         * @param col The column key.
         * @param space The space used by the view. Will be incremented by the spacing value.
         */
        public void placeViewAndConsumeSpace(int col, double space) {
            nextView[col]++;
            // Move down from the top by the height plus the spacing between views.
            origin.y += space + viewSpacing;
            // The spacing after each view is also consumed, including after the last view in a
            // column, so maxY includes a trailing spacing.
            availSpace[col] -= space + viewSpacing;
            if (origin.y > maxY) {
                maxY = origin.y;
            }
        }

        /** Advances to the top of the next column, which is after the width of the previous column. */
        public void nextColumn(double columnWidth) {
            // Each column starts at the top of the layout; its available space is tracked
            // separately in availSpace.
            origin.y = frameTop;
            origin.x += columnWidth + viewSpacing;
        }

        /**
         * Determines if the given view/column height will fit in the remaining space.
         *
         * @param col The column's numeric key.
         * @param height The height of the next view in that column.
         *
         * @return Returns true if the height fits in the frame or we are at the top of the frame,
         * otherwise false.
         */
        public boolean doesHeightFit(int col, double height) {
            boolean fits = atTop[col] || height <= availSpace[col];
            if (fits) {
                atTop[col] = false;
            }
            return fits;
        }

        /** Used after all the columns have been rendered to set the ending insertion point. */
        public void setFinalInsertionPoint() {
            insertion = currentFrame.getInsertionPoint();
            // The insertion point ends below the tallest column on the last frame.
            insertion.setY(new JCUnit.Measure(JCUnit.POINTS, maxY));
            currentFrame.setInsertionPoint(insertion);
        }
    }

    /**
     * Examines the view components for the column layout, recording each in the correct column,
     * in order and keeping track of the width and height.
     */
    private static class ViewSummary {
        private List<List<ViewComponent>> columnList;
        private List<List<Double>> viewHeights;
        private List<List<Integer>> viewWeights;
        private List<Double> columnWidths;
        private List<Integer> columnWeights;

        private List<Integer> totalWeights;
        private int columnCount;

        /**
         * Class constructor.
         *
         * @param viewComponents The collection of components to be partitioned into columns.
         * @param style          The preferred text style for computing heights and widths.
         * @param frameWidth     The frame width.
         * @param frameHeight    The frame height.
         */
        public ViewSummary(Collection<ViewComponent> viewComponents, JCTextStyle style,
                           JCUnit.Measure frameWidth, JCUnit.Measure frameHeight) {
            columnList = new ArrayList<List<ViewComponent>>();
            viewHeights = new ArrayList<List<Double>>();
            viewWeights = new ArrayList<List<Integer>>();
            columnWidths = new ArrayList<Double>();
            columnWeights = new ArrayList<Integer>();
            totalWeights = null;

            for (ViewComponent vc : viewComponents) {
                // Hidden views and views without a window configuration take no column.
                if (vc.isHidden()) {
                    continue;
                }

                ConfigDataObject win_config = vc.getWindowConfiguration();
                if (win_config == null) {
                    continue;
                }

                // Columns are indexed by this value. Missing indices below it are filled with
                // empty columns of width 0 and weight 0. A negative value makes get throw
                // IndexOutOfBoundsException.
                int column = win_config.getInt("column");
                while (columnList.size() <= column) {
                    columnList.add(new ArrayList<ViewComponent>());
                    viewHeights.add(new ArrayList<Double>());
                    viewWeights.add(new ArrayList<Integer>());
                    columnWidths.add(0.0);
                    columnWeights.add(0);
                }

                columnList.get(column).add(vc);

                int weight = win_config.getInt("vweight");
                Size win_size = vc.getSize();

                ConfigDataObject config = vc.getConfiguration();
                Size pref_size = null;
                if (config == null) {
                    pref_size = win_size;
                }
                else {
                    // A view configuration must carry a "sizing" entry; the assert checks this
                    // only when assertions are enabled.
                    ComponentSizing sizing = (ComponentSizing) config.get("sizing");
                    assert (sizing != null) : "The value of sizing should not be null";
                    pref_size = new Size(
                        sizing.getPreferredWidth(),
                        sizing.getPreferredHeight()
                    );
                }

                // The window height is used when it is set, otherwise the preferred size. The
                // width below follows the same choice.
                double height = PDFRenderUtils.getHeightPoints(style,
                    win_size.getHeight() == null ? pref_size : win_size,
                    frameHeight
                );
                viewHeights.get(column).add(height);
                // A view with no height and no positive weight gets weight 1, so it still receives
                // one unit of the flexible height.
                if (height == 0 && weight <= 0) {
                    weight = 1;
                }
                viewWeights.get(column).add(weight);

                int hweight = win_config.getInt("hweight");
                double width = PDFRenderUtils.getWidthPoints(style,
                    win_size.getWidth() == null ? pref_size : win_size,
                    frameWidth
                );
                // If the width was defined for the view itself or the horizontal weight is zero,
                // then update the column width if greater. Note that a weight
                // of zero does not mean it is a fixed width (it's just not weighting).
                if ((hweight == 0 || win_size.getWidth() != null) &&
                    width > columnWidths.get(column)) {
                    columnWidths.set(column, width);
                }
                // The largest hweight of the components in a column becomes the hweight
                // of the entire column.
                if (hweight > columnWeights.get(column)) {
                    columnWeights.set(column, hweight);
                }
            }
            // One more than the highest column index used, and zero when no view is placed.
            columnCount = columnList.size();
        }

        /**
         * Returns the count of columns.
         *
         * @return The number of available columns.
         */
        public int getColumnCount() {
            return columnCount;
        }

        /**
         * Returns a list of components for the given column, which might be empty if nothing is
         * in that column.
         *
         * @param column The column key.
         * @return The list of view components in the column.
         */
        public List<ViewComponent> viewsForColumn(int column) {
            return columnList.get(column);
        }

        /** Returns the view count for the given column. */
        public int columnViewCount(int column) {
            return columnList.get(column).size();
        }

        /**
         * Returns the list of view heights for the given column.
         *
         * @param column The column key.
         * @return The list of view heights in the column.
         */
        public List<Double> heightsForColumn(int column) {
            return viewHeights.get(column);
        }

        /**
         * Returns the list of weights for the given column.
         *
         * @param column The column key.
         * @return The list of view weights in the column.
         */
        public List<Integer> weightsForColumn(int column) {
            return viewWeights.get(column);
        }

        /**
         * Sums the view weights for the given column.
         *
         * @param column The column key.
         * @return The total weight score, which may be 0 indicating no views had weights.
         */
        public int columnTotalWeight(int column) {
            // Totals are computed on the first call and cached; later changes to heights or
            // weights are not reflected. Each total also includes the weights of views with a
            // fixed height.
            if (totalWeights == null) {
                totalWeights = new ArrayList<Integer>();
                for (int i = 0; i < columnList.size(); i++) {
                    List<Double> heights = viewHeights.get(i);
                    List<Integer> weights = viewWeights.get(i);

                    int tw = 0;
                    for (int j = 0; j < weights.size(); j++) {
                        int w = weights.get(j);
                        tw += w;
                        if (w == 0 && heights.get(j) == 0) {
                            tw++;
                        }
                    }
                    totalWeights.add(tw);
                }
            }
            return totalWeights.get(column);
        }

        /**
         * Returns the horizontal weight for the given column.
         *
         * @param column The column key.
         *
         * @return The horizontal weight assigned to the column's components or zero if the
         * components had no weights.
         */
        public int columnWeight(int column) {
            return columnWeights.get(column);
        }

        /**
         * Returns the required width for the given column.
         *
         * @param column The column key.
         *
         * @return The required width for the widest view on the column.
         */
        public double columnWidth(int column) {
            return columnWidths.get(column);
        }

        /**
         * Gets the per-unit height for the given column. A 'unit' is the weighted value for the
         * column. For example, if the columns amount to 100 and the frame height was 500 points,
         * the unit height would be 5.
         *
         * @param column The column key.
         *
         * @param frameHeight The frame/view height as a number of points.
         * @return The per-unit height, which defaults to 1 if there are no weights for the column.
         */
        public double computeColumnUnitWeight(int column, double frameHeight) {
            double unitWeight = 1;
            int totalWeight = columnTotalWeight(column);
            if (totalWeight > 0) {
                // Example: a total weight of 4 and a frame of 500 points give 125 points per unit.
                // With no positive total the unit is 1 point.
                unitWeight = frameHeight / totalWeight;
            }
            return unitWeight;
        }

        /**
         * Adjusts the widths of all columns; see
         * {@link #adjustWidthsForWeights(double,double,int,int)}, which allows only a subset of
         * the columns to be adjusted.
         * @param overall The overall  width to accommodate.
         * @param spacing The spacing between each view.
         */
        public void adjustWidthsForWeights(double overall, double spacing) {
            adjustWidthsForWeights(overall, spacing, 0, columnWidths.size());
        }

        /**
         * Adjusts the column widths according to their relative weight. This will widen or
         * shrink the columns.
         *
         * @param overall The overall available width to accommodate.
         * @param spacing The spacing between each view.
         * @param first The numeric index of the first column to adjust.
         * @param last The numeric index of the last column &mdash; exclusive.
         */
        public void adjustWidthsForWeights(double overall, double spacing, int first, int last) {
            // Starts at minus one spacing so that n columns count n - 1 gaps. Example: widths 100
            // and 150 with spacing 10 give 260.
            double total_width = -spacing;
            double width_in_cols_with_weight = 0.0;
            int total_weight = 0;
            int weighted_cols = 0;
            int numCols = last - first;

            int[] tmp_weights = new int[numCols];
            for (int col = first; col < last; col++) {
                total_width += columnWidths.get(col) + spacing;
                total_weight += columnWeights.get(col);
                tmp_weights[col - first] = columnWeights.get(col);
                if (columnWeights.get(col) > 0) {
                    width_in_cols_with_weight += columnWidths.get(col);
                    weighted_cols++;
                }
            }

            double remain_space = overall - total_width;
            // Widths stay unchanged when no column has a horizontal weight, or when the columns
            // already fill or exceed the overall width.
            if ((total_weight == 0) || (remain_space <= 0)) {
                return;
            }
            // With only one weighted column, all of the remaining width goes to it and no
            // proportional pass is run.
            if (weighted_cols == 1) {
                // Special case where only one column has weight--it gets the extra space.
                for (int col = first; col < last; col++) {
                    if (columnWeights.get(col) > 0) {
                        columnWidths.set(col, columnWidths.get(col) + remain_space);
                    }
                }
                return;
            }

            boolean success = false;
            double[] tmp_widths = new double[numCols];
            // Each pass shares the free width, plus the current widths of the still-weighted
            // columns, in proportion to weight. A column whose share would be below its required
            // width is dropped from weighting and keeps its own width, and the pass restarts. The
            // shares always add up to more than the widths of the weighted columns, so at least
            // one column fits and the loop ends. Example: widths 200 (weight 1) and 50 (weight 3),
            // overall 400, no spacing. The first pass gives 400 / 4 = 100 to the first column,
            // which is below 200, so that column is dropped. The second column then gets 150 + 50
            // = 200, for 400 in total.
            while (!success) {
                success = true;
                double avail_space = remain_space + width_in_cols_with_weight;
                double space_per_unit = avail_space / total_weight;

                for (int col = first; col < last; col++) {
                    int index = col - first;
                    if (tmp_weights[index] > 0) {
                        double test_width = space_per_unit * tmp_weights[index];
                        if (test_width < columnWidths.get(col)) {
                            width_in_cols_with_weight -= columnWidths.get(col);
                            total_weight -= columnWeights.get(col);
                            tmp_weights[index] = 0;
                            success = false;
                            break;
                        }
                        tmp_widths[index] = test_width;
                    }
                    else {
                        tmp_widths[index] = columnWidths.get(col);
                    }
                }
            }
            for (int col = first; col < last; col++) {
                columnWidths.set(col, tmp_widths[col - first]);
            }
        }

        /**
         * After columns and views are summarized, this method examines the total height for
         * all columns and then makes an initial adjustment to each columns height according
         * to its weights.
         *
         * @param availHeight The vertical height of the frame used. This is the frame height,
         *                    less any offset from the top of the page.
         */
        protected void computeWeightedViewHeights(double availHeight) {
            double maxHeight = 0;
            for (int col = 0; col < columnCount; col++) {
                List<Double> col_heights = viewHeights.get(col);
                List<Integer> col_weights = viewWeights.get(col);
                double total_height = 0;
                boolean hasWeights = false;
                // If a component has zero fixed height for its view, but has a weight, then
                // we defer to the available height from the parent component.
                for (int j = 0; j < col_heights.size(); j++) {
                    double w = col_heights.get(j);
                    // A zero-height view with a weight adds no height here; it only marks the
                    // column as flexible.
                    if (w == 0 && col_weights.get(j) > 0) {
                        hasWeights = true;
                    }
                    else {
                        total_height += w;
                    }
                }
                // A column with weighted views fills at least the available height.
                if (hasWeights && total_height < availHeight) {
                    total_height = availHeight;
                }
                if (total_height > maxHeight) {
                    maxHeight = total_height;
                }
            }

            // Now that we know the biggest height of all the columns, adjust the view heights
            // but only with zero'ed heights. The heights with vertical weight are entirely
            // flexible relative to the space used by other views (the fixed height ones).
            for (int col = 0; col < columnCount; col++) {
                List<Double> col_heights = viewHeights.get(col);
                List<Integer> col_weights = viewWeights.get(col);
                // The space left for weighted views is the tallest column's height minus the fixed
                // heights in this column.
                double remain_height = maxHeight;
                int total_weight = 0;
                for (int i = 0; i < col_heights.size(); i++) {
                    double h = col_heights.get(i);
                    remain_height -= h;
                    if (h == 0) {
                        total_weight += col_weights.get(i);
                    }
                }

                if (total_weight > 0) {
                    double unit_height = remain_height / total_weight;
                    // Each unit is at least 10 points, so weighted views can push a column past
                    // maxHeight when the fixed views leave too little room. Example: maxHeight
                    // 600, fixed views totalling 200, weights 1 and 3 give 400 / 4 = 100, so the
                    // views get 100 and 300.
                    if (unit_height < 10) {
                        unit_height = 10;
                    }

                    for (int i = 0; i < col_heights.size(); i++) {
                        if (col_heights.get(i) == 0) {
                            double h = col_weights.get(i) * unit_height;
                            // Heights are replaced in place, so later calls of getEffectiveHeight
                            // return these values instead of deriving them from a unit height.
                            col_heights.set(i, h);
                        }
                    }
                }
            }

        }

        /**
         * Returns the height of the given view, which might be calculated (if the height value is
         * zero) or the actual height.
         *
         * @param col The 0-based column index.
         * @param row The 0-based row index.
         * @param perUnit The weighted unit height for the column; only applied to variable/zero
         * height views.
         * @return The effective height in points for the given view.
         */
        public double getEffectiveHeight(int col, int row, double perUnit) {
            double vh = viewHeights.get(col).get(row);
            if (vh == 0) {
                int vw = viewWeights.get(col).get(row);
                // A weight of zero counts as one unit. Example: weight 2 at 125 points per unit
                // gives 250. Non-zero heights are returned as they are.
                vh = vw == 0 ? perUnit : perUnit * vw;
            }
            return vh;
        }

        /**
         * Computes the end column for the next group of columns that fit in the given width.
         *
         * @param first The first column in the next group. For the first group of columns, this
         * should be zero.
         * @param spacing The spacing between columns.
         * @param width The overall frame width.
         * @return The column index to the next group.
         */
        public int getNextGroupEnd(int first, double spacing, double width) {
            // Compute the number of columns, including spacing, that fit in the given width.
            int last = first;
            double group_width = -spacing;

            // Adds columns while the running width, with one spacing between columns, stays within
            // the given width. The next width is read only after last is checked against
            // columnCount, so it never reads past the end. Example: widths 100, 150 and 200,
            // spacing 10, width 300. The running widths 100 and 260 fit but 470 does not, so 2 is
            // returned. When column first alone is wider than width, it forms a group by itself.
            for (double w = columnWidth(first); group_width + spacing + w <= width; w = columnWidth(last)) {
                group_width += spacing + w;
                last++;
                if (last == columnCount) {
                    break;
                }
            }
            return last == first ? first + 1 : last;
        }
    }



}
