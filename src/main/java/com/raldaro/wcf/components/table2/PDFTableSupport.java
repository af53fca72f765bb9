/*
 * Renders a table component's state into a PDF page table: it builds a table style from the theme
 * and the grid and border flags, works out column widths, fills header cells from the model's
 * nested column elements, and then fills body rows, which may be plain, summary, empty or stacked.
 * Fixed widths are used as given, while percentage and blank widths share the frame's leftover
 * space. With two or more blank columns, headers and rows are first rendered into a throwaway
 * table to measure their text. Every cell value passes through cellRenderPDF, which picks an
 * error, null or data renderer.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.jclass.sreport.AbstractPageTable;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFlowInfo;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCPageTable;
import com.raldaro.wcf.jclass.sreport.JCTableStyle;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.jclass.sreport.JCUnit.Measure;
import com.raldaro.wcf.portal.components.table.CellValueRenderHelper;
import com.raldaro.wcf.portal.components.table.ColumnMaxModel;
import com.raldaro.wcf.portal.components.table.ConfigColumnComponent;
import com.raldaro.wcf.portal.components.table.StackedTableModel;
import com.raldaro.wcf.portal.components.table.SummaryRowPosition;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableFont;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.pdf.SReportUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Besides the table state, instance fields hold per-column styles and a cell helper that are
 * rebuilt on every rows pass, so the width-measuring pass and the real pass on one instance each
 * overwrite them in turn.
 */
public class PDFTableSupport {
  private static final Log LOG = LogFactory.getLog(PDFTableSupport.class);

  /**
   * Floor of 12 points for any column whose width is derived rather than given, both for equal
   * shares and for percentage shares.
   */
  private static final JCUnit.Measure MIN_SPACE = new JCUnit.Measure(JCUnit.POINTS, 12);

  protected TableState tableState;
  /**
   * With the default rendererDependent policy, cellRenderPDF and the helper leave renderNumberBar
   * unset; only onlySortedColumn changes it.
   */
  protected BarRendererPolicy barRendererPolicy = BarRendererPolicy.rendererDependent;
  /**
   * These three lists are indexed by visible column position (tableCol), not by model column
   * index, and are filled together by createColumnStyles.
   */
  protected List<JCTextStyle> columnStyles = new ArrayList<JCTextStyle>();
  protected List<Integer> columnAlignments = new ArrayList<Integer>();
  protected List<Boolean> columnNoBorders = new ArrayList<Boolean>();
  /**
   * Theme path for the alternate row background, used only when the table state supplies no
   * alternate color.
   */
  private static final String TABLE_ALTERNATE = "/theme/public/style[@name=\"table-alternate\"]";
  /**
   * Theme path for the header background and, when the grid is off, the header border color.
   */
  public static final String TABLE_HEADER = "/theme/public/style[@name=\"table-header\"]";

  /**
   * It is created only when the model has rows, and it is passed to setLastRow and getSpanRowCount
   * so those calls can obtain rendered cell text.
   */
  private PDFCellValueRenderHelper cellValueHelper; //created in renderRowsPDF

  public PDFTableSupport(@NotNull TableState tableState) {
    this.tableState = tableState;
  }

  public void setBarRendererPolicy(BarRendererPolicy barRendererPolicy) {
    this.barRendererPolicy = barRendererPolicy;
  }

  public TableState getTableState() {
    return tableState;
  }

  /**
   * The order matters: the style is needed to measure widths, the widths are needed to build the
   * page table, and headers go in before rows.
   */
  public void renderTable(@NotNull RenderPDFContext pdfContext)
    throws IOException {
    JCDocument doc = pdfContext.getPDFOut();

    JCTableStyle style = generateTableStyle(pdfContext);

    // This call may itself render headers and rows into a throwaway table, which also rebuilds the
    // column style lists before renderRowsPDF rebuilds them again for this table.
    JCUnit.Measure[] column_widths = computeColumnWidths(pdfContext, style);
    JCPageTable page_table = new JCPageTable(doc, column_widths, style);
    renderPDFHeaders(pdfContext, page_table);
    renderRowsPDF(pdfContext, page_table);
    try {
      pdfContext.renderTable(page_table);
    }
    catch (EndOfFrameException e) {
      // Running out of frame space while placing the table surfaces to callers as an IOException
      // whose cause is the original exception.
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Reads the grid and border flags from the table state and delegates to the static variant.
   */
  protected JCTableStyle generateTableStyle(@NotNull RenderPDFContext pdfContext) {
    return generateTableStyle(pdfContext, tableState.isShowGrid(), tableState.isShowBorder());
  }

  @NotNull
  public static JCTableStyle generateTableStyle(@NotNull RenderPDFContext pdfContext, boolean showGrid,
                                                boolean showBorder) {
    // Starts from a clone of the base style STYLE_0; the header style below is taken from that
    // clone.
    JCTableStyle style = (JCTableStyle) JCTableStyle.STYLE_0.clone();
    JCTableStyle headerStyle = style.getHeaderStyle();
    // The theme may have no table-header style; in that case the header keeps the base style's
    // background and borders.
    ThemeObject headerTheme = pdfContext.getTheme().get(null, TABLE_HEADER);

    if (headerTheme != null) {
      Color bg = headerTheme.getColor("background-color");
      headerStyle.setBackground(bg);
    }

    // border starts as the context's draw style; the grid and border branches each replace it with
    // a themed variant. When both flags are on, the border branch derives from the grid-themed
    // style and overrides only the four outer edges, so inner lines keep the table-grid theme.
    JCDrawStyle border = pdfContext.getPDFDrawStyle();

    if (showGrid) {
      border = pdfContext.getPublicThemeDrawStyle(border, "table-grid");
      border.setLineType(2);
      style.setTopBorder(border);
      style.setBottomBorder(border);
      style.setLeftBorder(border);
      style.setRightBorder(border);
      style.setColumnBorder(border);
      style.setRowBorder(border);
      style.setHeaderBorder(border);
    }
    else if (headerTheme != null) {
      Color border_col = headerTheme.getColor("border-right-color");
      JCDrawStyle headerBorder = (JCDrawStyle) border.clone();
      headerBorder.setForegroundColor(border_col);
      headerStyle.setTopBorder(headerBorder);
      headerStyle.setBottomBorder(headerBorder);
      headerStyle.setLeftBorder(headerBorder);
      headerStyle.setRightBorder(headerBorder);
      headerStyle.setColumnBorder(headerBorder);
      headerStyle.setRowBorder(headerBorder);
    }

    if (showBorder) {
      border = pdfContext.getPublicThemeDrawStyle(border, "table-border");
      border.setLineType(2);
      style.setTopBorder(border);
      style.setBottomBorder(border);
      style.setLeftBorder(border);
      style.setRightBorder(border);
    }
    return style;
  }

  /**
   * Gathers one width string per visible column and allows content measuring. In stack mode the
   * single "100%" entry is one weighted column with weight 1.0, so it receives the whole fitted
   * frame width.
   */
  @NotNull
  private JCUnit.Measure[] computeColumnWidths(@NotNull RenderPDFContext pdfContext, @NotNull JCTableStyle style)
    throws IOException {
    List<String> visibleColumnWidth = new ArrayList<String>();
    if (tableState.isInStackMode()) {
      // In stack mode each row holds its own sub-table, so the outer
      //  table is a single column using the full width
      visibleColumnWidth.add("100%");
    }
    else {
      List<TableColumn> columns = tableState.getVisibleColumns(OutputType.pdf, pdfContext);
      for (TableColumn column : columns) {
        visibleColumnWidth.add(column.getWidth(pdfContext));
      }
    }
    return computeColumnWidths(pdfContext, style, visibleColumnWidth, true);
  }

  /**
   * Used once per stacked row, with that row's cell context, so the fitting step uses the outer
   * cell's frame. The original model must be a StackedTableModel. Widths come from each top stack
   * column's stacking width, and content is never measured here.
   */
  @NotNull
  private JCUnit.Measure[] computeStackColumnWidths(@NotNull RenderPDFContext pdfContext, @NotNull JCTableStyle style)
    throws IOException {

    List<String> visibleColumnWidth = new ArrayList<String>();

    TableModel tableModel = tableState.getOriginalModel();
    StackedTableModel stackedTableModel = (StackedTableModel) tableModel;

    List<?> stackColumns = stackedTableModel.getTopStackColumns();

    for (Object stackColumn : stackColumns) {
      String colId = tableModel.getColumnElementId(stackColumn);
      int index = tableState.getColumnIndex(colId);
      TableColumn column = tableState.getColumns().get(index);
      visibleColumnWidth.add(column.getStackingWidth());
    }

    return computeColumnWidths(pdfContext, style, visibleColumnWidth, false);
  }

  /**
   * Each width string is classified in one of four ways. A blank string means an equal share of
   * the leftover space. Points, px, or a number without a unit means a fixed width. em means a
   * fixed width of value times the font point size. A percentage means a weighted share. For
   * example, with a 500pt frame and ["100pt", "", ""], 400pt is left over, so the two blank
   * columns get 200pt each.
   */
  @NotNull
  private JCUnit.Measure[] computeColumnWidths(@NotNull RenderPDFContext pdfContext, @NotNull JCTableStyle style,
                                               @NotNull List<String> visibleColumnWidth, boolean checkTableContent)
    throws IOException {
    // Scan through the columns to see how many columns have no width and
    //  how many have a percentage width and how much
    //  horizontal space is already used up.
    int num_col = visibleColumnWidth.size();
    Measure[] specified_width = new Measure[num_col];
    double[] weights = new double[num_col]; // Weights only needed for columns without a specified width
    int unspecified_count = 0;
    int weighted_count = 0;
    double total_weight = 0;
    Measure used_space = new Measure(JCUnit.POINTS);
    for (int i = 0; i < num_col; i++) {
      String width = visibleColumnWidth.get(i);
      if (StringUtils.isEmpty(width)) {
        specified_width[i] = null;
        unspecified_count++;
      }
      else {
        assert width != null;
        // The value and the unit are parsed separately, each from the same leading-number prefix
        // of the string.
        double val = getWidthValue(width);
        JCUnit unit = getWidthUnits(width);
        if (unit != null) {
          // "em" widths come back as CM; convert them
          //  to points using the font size
          if (JCUnit.CM.equals(unit)) {
            unit = JCUnit.POINTS;
            val = val * pdfContext.getPDFTextStyle().getPointSize();
          }
          specified_width[i] = new Measure(unit, val);
          used_space.add(specified_width[i]);
        }
        else {
          specified_width[i] = null;
          weighted_count++;
          // Percentages are only relative to each other. "50%" and "25%" get 2/3 and 1/3 of the
          // leftover space, not half and a quarter of it.
          weights[i] = val / 100.0;
          total_weight += weights[i];
        }
      }
    }
    if (unspecified_count + weighted_count == 0) {
      //  We have a specified width for every column!!!
      return specified_width;
    }

    // Assign widths to columns for which no width was specified
    JCDocument doc = pdfContext.getPDFOut();
    // A table with num_col equal columns is fitted to the current frame only to learn the total
    // usable width; the fitted column widths are summed into total_space.
    final JCPageTable fittedTable = new JCPageTable(doc, num_col, style);
    Measure total_space = new Measure(JCUnit.POINTS); // Total number of points across initial columns
    fittedTable.fitToFrame(pdfContext.getPDFCurrentFrame(), JCTextStyle.NORMAL);
    // Subtract the used space (already reserved by defined widths)
    Measure[] widths = fittedTable.getColumnWidths();
    for (int i = 0; i < num_col; i++) {
      total_space.add(widths[i]);
    }
    // avail_space is the frame width minus every fixed width, and it is the pool that both blank
    // and weighted columns draw from.
    Measure avail_space = (Measure) total_space.clone();
    avail_space.subtract(used_space);
    // Give each column 1/x'th of the table
    Measure each_space = (Measure) avail_space.clone();
    // Blank columns split avail_space equally, independently of the weighted columns' shares. For
    // example, 400pt left with 2 blank columns gives 200pt each.
    each_space.divide(unspecified_count);
    if (each_space.lessThan(MIN_SPACE)) {
      each_space = MIN_SPACE;
    }

    Measure[] allocated_width = new Measure[num_col];
    for (int i = 0; i < num_col; i++) {
      if (specified_width[i] == null) {
        if (weights[i] > 0.0) {
          allocated_width[i] = (Measure) avail_space.clone();
          // A weighted column gets avail_space times weight over total_weight. For example,
          // weights 0.5 and 0.25 with 300pt left give 200pt and 100pt.
          allocated_width[i].multiply(weights[i] / total_weight);
          if (allocated_width[i].lessThan(MIN_SPACE)) {
            allocated_width[i] = (Measure) MIN_SPACE.clone();
          }

        }
        else {
          allocated_width[i] = (Measure) each_space.clone();
        }
      }
      else {
        allocated_width[i] = (Measure) specified_width[i].clone();
      }
    }

    // Now, if there is more than 1 column left with no width,
    //  lets add the rows of the table so that we can compute the
    //  minimum width required for displaying the data
    if (unspecified_count > 1 && checkTableContent) {
      final JCPageTable throwawayTable = new JCPageTable(doc, allocated_width, style);
      renderPDFHeaders(pdfContext, throwawayTable);
      renderRowsPDF(pdfContext, throwawayTable);
      // Only the specified widths count as fixed here, so percentage-weighted columns are also
      // treated as free and can be resized.
      Measure[] consumed = checkCellWidths(throwawayTable, specified_width, allocated_width);
      // The consumed widths go to reassignSpace's second parameter and the specified widths to its
      // last.
      return reassignSpace(total_space, consumed, allocated_width, specified_width);
    }
    else {
      return allocated_width;
    }
  }

  /**
   * For each free column, this renders each cell's text at the tried width and measures the space
   * it used. The widest cell sets the required width, and the line counts are averaged. Spanning
   * cells then add their needs. If the total fits within the tried widths, the spare space is
   * spread out. Otherwise the overflow is reclaimed from columns according to their average cell
   * height. When every column is fixed, the fixed array itself is returned.
   */
  @NotNull
  private Measure[] checkCellWidths(@NotNull JCPageTable pageTable, @NotNull Measure[] fixed, @NotNull Measure[] tried) {
    LOG.trace("Resizing table cells:\n"
              + "\tFixed widths are: " + Arrays.toString(fixed) + "\n"
              + "\tInitial sizes are: " + Arrays.toString(tried));
    int num_cols = fixed.length;
    Measure[] results = new Measure[num_cols]; // Return value, computed per-column size information
    int free_cols = 0; // Columns that don't have pre-set "fixed" widths
    for (int i = 0; i < num_cols; i++) {
      if (fixed[i] == null)
        free_cols++;
    }
    if (free_cols == 0) {
      // If everything is fixed, there's nothing to do
      LOG.trace("All columns are fixed.  Using: " + Arrays.toString(fixed));
      return fixed;
    }

    JCPageTable headers = pageTable.getHeaders();
    // headers is absent when no header section was created, for example in stack mode or when the
    // model has no top column elements.
    int header_rows = headers != null ? headers.getRowCount() : 0;
    List<AbstractPageTable.Cell> spans = new ArrayList<AbstractPageTable.Cell>();
    double[] avg_height = new double[num_cols];
    double[] rows_count = new double[num_cols];
    for (int i = 0; i < num_cols; i++) {
      // columnStyles was rebuilt by renderRowsPDF on the throwaway table just before this call, so
      // index i is the visible column position.
      JCTextStyle def_style = columnStyles.get(i);

      if (fixed[i] != null) {
        results[i] = (Measure) fixed[i].clone();
      }
      else {
        double width = tried[i].getAs(JCUnit.POINTS);
        double max_width = 0.0;
        double total_height = 0.0;
        for (int j = 0; j < pageTable.getRowCount(); j++) {
          AbstractPageTable.Cell cell = pageTable.getCell(j, i);
          // Only cells covering a single column are measured here; wider spans are kept for a
          // separate pass once the per-column needs are known.
          if (cell.getSpanColumns() < 2) {
            JCFrame frame = pageTable.getCellFrame(j, i);
            double[] space = getCellUsedSpace(frame, width, def_style);
            max_width = Math.max(max_width, space[0]);
            total_height += space[1];
            rows_count[i]++;
          }
          else {
            spans.add(cell);
          }
        }
        for (int j = 0; j < header_rows; j++) {
          assert headers != null;
          AbstractPageTable.Cell cell = headers.getCell(j, i);
          if (cell.getSpanColumns() < 2) {
            JCFrame frame = headers.getCellFrame(j, i);
            double[] space = getCellUsedSpace(frame, width, def_style);
            max_width = Math.max(max_width, space[0]);
            total_height += space[1];
            rows_count[i]++;
          }
          else {
            spans.add(cell);
          }
        }
        // This is the average number of lines per measured cell. For example, cells using 1, 1 and
        // 4 lines give 2.0.
        avg_height[i] = total_height / rows_count[i];
        results[i] = new Measure(JCUnit.POINTS, max_width);
      }
    }
    LOG.trace("Computed required sizes are: " + Arrays.toString(results));

    // Take care of spanning cells by adding their required width
    //  to the overall requirements.
    for (AbstractPageTable.Cell cell : spans) {
      int row = cell.getRowNumber();
      int column = cell.getColumnNumber();
      int cols = cell.getSpanColumns();
      JCFrame frame = pageTable.getCellFrame(row, column);

      // See what we have to work with
      int span_free_cols = 0;
      double try_width = 0.0;
      double avail_width = 0.0;
      for (int k = column; k < column + cols; k++) {
        avail_width += results[k].getAs(JCUnit.POINTS);
        try_width += tried[k].getAs(JCUnit.POINTS);
        if (fixed[k] == null) {
          span_free_cols++;
        }
      }
      // Spans over fixed columns only are skipped entirely, so they also leave the average heights
      // untouched.
      if (span_free_cols == 0) {
        continue;
      }
      double[] space = getCellUsedSpace(frame, try_width, columnStyles.get(column));
      if (space[0] > avail_width) {
        // Not enough room yet
        Measure extra = new Measure(JCUnit.POINTS, (space[0] - avail_width) / span_free_cols);
        for (int k = column; k < column + cols; k++) {
          if (fixed[k] == null) {
            results[k].add(extra);
          }
        }
      }
      // Update the columns with the average data heights
      for (int k = column; k < column + cols; k++) {
        // This folds the span's line count into each covered column's running average as one more
        // row.
        avg_height[k] = (avg_height[k] * rows_count[k] + space[1]) / (rows_count[k] + 1);
        rows_count[k]++;
      }

    }

    LOG.trace("\tIncluding spans, required sizes are: " + Arrays.toString(results));

    double original_width = 0;
    double current_width = 0;
    for (int i = 0; i < num_cols; i++) {
      original_width += tried[i].getAs(JCUnit.POINTS);
      current_width += results[i].getAs(JCUnit.POINTS);
    }
    // Everything fits, so the spare width is split evenly among the free columns. For example,
    // 500pt tried, 440pt needed and 3 free columns gives 20pt more each.
    if (original_width >= current_width) {
      // The current sizes fit within the table.
      //  Distribute the extra space and be done.
      Measure delta = new Measure(JCUnit.POINTS, (original_width - current_width) / free_cols);
      for (int i = 0; i < num_cols; i++) {
        if (fixed[i] == null) {
          results[i].add(delta);
        }
      }

      LOG.trace("Expanded columns to fit, current sizes are: " + Arrays.toString(results));
      return results;
    }

    // Each column will be reduced based on it's current allocated
    //  width and the average size of the cells in it.  We will try
    //  to preserve columns with multiline text and reduce other
    //  columns first.
    double required = current_width - original_width;

    // Tweek these to favor multi-line cells differently
    double[] reclaim_weights = new double[num_cols];
    double[] backup_weights = new double[num_cols];
    double total_weight = 0;
    // Absolute minimum width for any column (will never
    //  exceed 5% of the original total width).
    double min_dist = Math.min(24.0, original_width / 20);
    Measure minimum = new Measure(JCUnit.POINTS, min_dist);
    for (int i = 0; i < num_cols; i++) {
      // Fixed columns and columns already narrower than the floor are never reduced.
      if (fixed[i] != null || results[i].lessThan(minimum)) {
        // This one can't be reduced!
        reclaim_weights[i] = 0;
        backup_weights[i] = 0;
      }
      else {
        // Single-line columns get no first-round weight. In the backup weights, taller columns
        // divide by a smaller multiple of min_dist, so they get a larger share. For example, with
        // min_dist 24, a 120pt column gives 0.5 if single-line and 1.0 if its average is 2 lines
        // or more.
        if (avg_height[i] == 1.0) {
          // These we try to preserve
          reclaim_weights[i] = 0;
          backup_weights[i] = results[i].distance / (min_dist * 10.0);
        }
        else {
          if (avg_height[i] < 1.5) {
            // Multiline is OK, but favor it slightly for reclaiming weight
            reclaim_weights[i] = 0.4;
            backup_weights[i] = results[i].distance / (min_dist * 8.0);
          }
          else {
            if (avg_height[i] < 2.0) {
              // Definitely prefer multiline cells
              reclaim_weights[i] = 0.6;
              backup_weights[i] = results[i].distance / (min_dist * 6.0);
            }
            else {
              // Great big multi-line cells
              reclaim_weights[i] = 1.0;
              backup_weights[i] = results[i].distance / (min_dist * 5.0);
            }
          }
        }
        total_weight += reclaim_weights[i]; // Track the ones that will get some reduction
      }
    }
    // If the first-round weights add up to less than 1, for example a single column weighted 0.4
    // or 0.6, every column switches to its backup weight. The backup weights scale with width.
    if (total_weight < 1.0) {
      total_weight = 0;
      for (int i = 0; i < num_cols; i++) {
        reclaim_weights[i] = backup_weights[i];
        total_weight += backup_weights[i];
      }
    }

    if (total_weight >= 1.0) {
      // Reclaim width based on the above weights.  We only
      //  reclaim up to our minimum allowable column width.
      // A second iteration will later use wider columns
      //  to reclaim space for the remaining columns.
      double gained = 0; // Track how much by default
      for (int i = 0; i < num_cols; i++) {
        if (fixed[i] == null && reclaim_weights[i] != 0.0) {
          // Each column's share of the overflow follows its weight. For example, with 60pt
          // required and weights 1.0 and 0.6, the shares are 37.5pt and 22.5pt.
          Measure want =
            new Measure(JCUnit.POINTS, (required * reclaim_weights[i]) / total_weight);
          Measure reclaimable = (Measure) results[i].clone();
          reclaimable.subtract(minimum);
          // A column may not drop below the floor. It is clamped there, only the width actually
          // removed counts as gained, and the column is dropped from the second round.
          if (want.greaterThan(reclaimable)) {
            // We must limit the column to the minimum width
            gained += (results[i].distance - minimum.distance);
            results[i] = (Measure) minimum.clone();
            // Make this column not count into last distribution
            reclaim_weights[i] = 0;
          }
          else {
            // Reclaim the full wanted amount
            gained += want.distance;
            results[i].subtract(want);
            // Make this column count more relatively heavily into last distribution
            reclaim_weights[i] = results[i].distance - min_dist;
          }
        }
      }

      // The remaining shortfall is taken from the columns that paid their full first-round share,
      // each in proportion to its width above the floor.
      if (gained < required) {
        // Didn't get enough yet, reclaim the remainder proportionally
        //  based on our second set of weights (excluding any that
        //  were at the minimum or zero weight).
        // We'll only reduce columns that were wider than minimum.
        required -= gained;
        total_weight = 0;
        for (int i = 0; i < num_cols; i++) {
          total_weight += reclaim_weights[i];
        }

        for (int i = 0; i < num_cols; i++) {
          if (reclaim_weights[i] > 0) {
            Measure want =
              new Measure(JCUnit.POINTS, (required * reclaim_weights[i]) / total_weight);
            results[i].subtract(want);
          }
        }
      }
    }
    // if total_weight is less than 1.0, it means we've reached our
    //  minimums.  It is better to just leave it alone as trying to
    //  redistribute it would cause us ping-pong between sizes.
    return results;
  }

  /**
   * Estimates the space a rendered cell used from where the frame's insertion point stopped. It
   * returns the width needed in points and the number of lines used. An insertion point still at
   * the origin means the cell is empty, and both values are 0.
   */
  @NotNull
  private static double[] getCellUsedSpace(@NotNull JCFrame frame, double cellWidth, @NotNull JCTextStyle columnDefault) {
    JCUnit.Point insertion = frame.getInsertionPoint();
    if (insertion.x == 0 && insertion.y == 0) {
      return new double[]{0, 0};
    }
    double x = insertion.getX().getAs(JCUnit.POINTS);
    double y = insertion.getY().getAs(JCUnit.POINTS);
    JCFlowInfo info = frame.getFlowInfo();
    double height = info.lineSpacing.getAs(JCUnit.POINTS);
    JCTextStyle style = frame.getFlowInfo().currentTextStyle;
    if (style == null) {
      style = columnDefault;
    }
    Font font = style.getFont();
    // The padding is the width of two spaces in the cell's font, measured with an identity
    // transform, no antialiasing and fractional metrics.
    double pad = font.getStringBounds("  ", new FontRenderContext(new AffineTransform(), false, true)).getWidth();
    if (info.firstLine) {
      // Text that ends on the first line needs only its end position plus padding. For example, x
      // 40 and pad 6 give 46pt and 1 line.
      return new double[]{x + pad, 1.0};
    }
    // Compute the lines used as based on the font height.
    //   if we are less than about 2 1/2 lines into the cell text,
    //   estimate the width as one full line plus the current position.
    //   Otherwise assume twice the cell width and derive the line
    //   count from the Y position.
    if (y < height * 2.4) {
      // For example, with a cell width of 100, x at 40 and a pad of 6, this gives 146pt and 1.46
      // lines.
      double width = x + cellWidth + pad;
      return new double[]{width, width / cellWidth};
    }

    // Deeper than about two and a half lines, the width is taken as twice the cell width, and the
    // line count is y divided by the line spacing.
    return new double[]{2 * cellWidth, (y / height)};
  }

  /**
   * Free columns whose measured need is within their allocation shrink to the measured width, and
   * fixed columns keep their fixed width. Columns needing more than they were given each request
   * the difference plus 1pt. For example, 300pt measured against 200pt allocated requests 101pt.
   * The leftover space is frame width minus fixed widths minus every measured width. If that
   * leftover is under 1pt, those columns simply get their measured width.
   */
  @NotNull
  private static Measure[] reassignSpace(@NotNull Measure total_space, @NotNull Measure[] actual,
                                         @NotNull Measure[] assigned, @NotNull Measure[] fixed) {
    int num_cols = actual.length;
    Measure[] reassigned = new Measure[num_cols];
    Measure used_space = new Measure(JCUnit.POINTS);
    double[] extra_requested = new double[num_cols];
    double total_requested = 0.0;
    for (int i = 0; i < num_cols; i++) {
      if (fixed[i] == null) {
        used_space.add(actual[i]);
        if (assigned[i].lessThan(actual[i])) {
          extra_requested[i] = actual[i].getAs(JCUnit.POINTS) - assigned[i].getAs(JCUnit.POINTS) + 1;
          total_requested += extra_requested[i];
        }
        else {
          reassigned[i] = (Measure) actual[i].clone();
        }
      }
      else {
        used_space.add(fixed[i]);
        reassigned[i] = (Measure) fixed[i].clone();
      }
    }
    Measure avail_space = (Measure) total_space.clone();
    avail_space.subtract(used_space);
    if (avail_space.lessThan(new Measure(JCUnit.POINTS, 1.0))) {
      for (int i = 0; i < num_cols; i++) {
        if (reassigned[i] == null) {
          reassigned[i] = (Measure) actual[i].clone();
        }
      }
      return reassigned;
    }

    for (int i = 0; i < num_cols; i++) {
      if (reassigned[i] == null) {
        // Each over-budget column receives a slice of the leftover space sized by its share of all
        // the extra requested.
        reassigned[i] = (Measure) avail_space.clone();
        reassigned[i].multiply(extra_requested[i] / total_requested);
      }
    }
    return reassigned;
  }

  /**
   * Reads the leading digits with an optional single fractional part, so "12.5em" gives 12.5 and
   * "40%" gives 40. A string with no leading digit, such as "-5pt", leaves an empty prefix, and
   * Double.valueOf then throws NumberFormatException.
   */
  private static double getWidthValue(@NotNull String widthStr) {
    int index = 0;
    while (index < widthStr.length() && Character.isDigit(widthStr.charAt(index))) {
      index++;
    }
    if (index < widthStr.length() && widthStr.charAt(index) == '.') {
      index++;
      while (index < widthStr.length() && Character.isDigit(widthStr.charAt(index))) {
        index++;
      }
    }

    return Double.valueOf(widthStr.substring(0, index));
  }

  /**
   * Uses the same prefix scan as getWidthValue, then matches the trimmed remainder
   * case-insensitively, so "10 PX" counts as points. CM here only marks em for the caller to
   * convert, null marks a percentage, and any unknown suffix falls back to points.
   */
  @Nullable
  private static JCUnit getWidthUnits(@NotNull String widthStr) {
    int index = 0;
    while (index < widthStr.length() && Character.isDigit(widthStr.charAt(index))) {
      index++;
    }
    if (index < widthStr.length() && widthStr.charAt(index) == '.') {
      index++;
      while (index < widthStr.length() && Character.isDigit(widthStr.charAt(index))) {
        index++;
      }
    }
    String unit_part = widthStr.substring(index).trim();
    if ("px".equalsIgnoreCase(unit_part) || "pt".equalsIgnoreCase(unit_part)) {
      return JCUnit.POINTS;
    }
    else if ("em".equalsIgnoreCase(unit_part)) {
      return JCUnit.CM;
    }
    else if ("%".equalsIgnoreCase(unit_part)) {
      // Percentage - weighted share of the remaining space
      return null;
    }
    // This handles "" and "pixel"
    return JCUnit.POINTS;
  }

  /**
   * This is the table-level error path. It draws the table's configured error renderer into the
   * given context and logs the exception with its stack trace.
   */
  public void outputErrorRenderer(@NotNull RenderPDFContext pdfContext, Exception exception)
    throws IOException {
    ErrorRenderer er = RendererManager.getErrorRenderer(pdfContext, tableState.getErrorRenderer(), false);
    er.renderPDF(pdfContext, null);
    LOG.warn("Error rendering component", exception);
  }

  /**
   * Column styles are rebuilt for this page table before any row is drawn, because every cell
   * reads them by visible position. In plain mode a top summary row shifts the data rows down by
   * one. For example, 3 model rows give a summary at row 0 and data at rows 1 to 3.
   */
  protected void renderRowsPDF(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable)
    throws IOException {
    createColumnStyles(pdfContext, pageTable);

    int modelRowCount = tableState.getModel().getRowCount(pdfContext);
    if (modelRowCount > 0) {
      cellValueHelper = new PDFCellValueRenderHelper();
      // The PDF row count and the helper are handed to the table state before the first row is
      // rendered.
      int rowCount = tableState.getRowCount(pdfContext, OutputType.pdf);
      tableState.setLastRow(pdfContext, rowCount, cellValueHelper);

      if (tableState.isInStackMode()) {
        // Stack mode has no summary row, so the table row always equals the model row.
        for (int modelRow = 0; modelRow < modelRowCount; modelRow++) {
          renderRowPDF(pdfContext, pageTable, modelRow, modelRow);
        }
      }
      else {
        SummaryRowPosition rowPosition = tableState.getSummaryRowPosition();
        boolean hasSummaryRow = tableState.hasSummaryRow(pdfContext, OutputType.pdf);

        int tableRow = 0;
        if (hasSummaryRow && rowPosition == SummaryRowPosition.top) {
          renderSummaryRowPDF(pdfContext, pageTable, tableRow);
          tableRow++;
        }
        for (int modelRow = 0; modelRow < modelRowCount; modelRow++) {
          renderRowPDF(pdfContext, pageTable, modelRow, tableRow);
          tableRow++;
        }
        if (hasSummaryRow && rowPosition == SummaryRowPosition.bottom) {
          renderSummaryRowPDF(pdfContext, pageTable, tableRow);
        }
      }
    }
    else {
      // A model with no rows still produces one body row, showing the empty message or the null
      // renderer.
      renderEmptyRowPDF(pdfContext, pageTable);
    }
  }

  /**
   * The three lists are cleared and refilled in visible column order, so their indexes match the
   * tableCol that the cell renderers use. A column's right border is blanked only when it has no
   * vertical borders and is not the last visible column of its group.
   */
  protected void createColumnStyles(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable table) {
    columnStyles.clear();
    columnAlignments.clear();
    columnNoBorders.clear();

    int visible_index = 0;
    for (TableColumn column : tableState.getVisibleColumns(OutputType.pdf, pdfContext)) {
      int col = column.getIndex();
      JCTextStyle style = getColumnStyle(pdfContext.getPDFTextStyle(), col);
      columnStyles.add(style);
      String vert = tableState.getCellVerticalAlignment(col);
      columnAlignments.add(SReportUtils.getVerticalAlignment(vert));
      columnNoBorders.add(column.hasHorizontalBorders());
      if (!column.hasVerticalBorders() && !tableState.isLastVisibleColumnInGroup(col)) {
        // No border to the right of this column
        table.getColumn(visible_index).setBorderStyle(JCDrawStyle.BLANK);
      }
      visible_index++;
    }
  }

  /**
   * Clones the base text style and, keyed by model column index, applies any configured horizontal
   * alignment and font attributes. The base style itself is left unchanged.
   */
  @NotNull
  private JCTextStyle getColumnStyle(@NotNull JCTextStyle base, int column) {
    JCTextStyle derived = (JCTextStyle) base.clone();

    String horz = tableState.getCellHorizontalAlignment(column);
    if (!StringUtils.isEmpty(horz)) {
      derived.setAlignment(SReportUtils.getTextAlignment(horz));
    }

    TableFont font = tableState.getCellFont(column);
    if (font != null) {
      font.setFontStyleAttributes(derived);
    }

    return derived;
  }

  /**
   * Stack mode has no header section. Otherwise the header depth covers every top element, and
   * headers are created only when there is at least one top element.
   */
  private void renderPDFHeaders(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable)
    throws IOException {
    if (!tableState.isInStackMode()) {
      TableModel model = tableState.getModel();
      List<?> topElements = model.getTopColumnElements();
      int maxRow = computeHeaderMaxHeight(pdfContext, topElements);
      if (!topElements.isEmpty()) {
        pageTable.createHeaders();
        renderColumnGroup(pdfContext, pageTable, topElements, 0, 0, maxRow);
      }
    }
  }

  /**
   * Recursively fills header cells. firstCol tracks the visible column position, and each element
   * spans across its number of visible leaf columns. If none of an element's descendants has a
   * header, the element also spans down to the bottom header row. For example, a leaf at row 0
   * with maxRow 3 spans 3 rows.
   */
  private void renderColumnGroup(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable, List<?> elements,
                                 int startCol, int row, int maxRow)
    throws IOException {
    JCPageTable headers = pageTable.getHeaders();
    TableModel model = tableState.getModel();
    int firstCol = startCol;
    for (Object column : elements) {
      String colId = model.getColumnElementId(column);
      // Hidden elements, and elements with no visible leaf columns, take no space and do not
      // advance firstCol.
      if (!tableState.getColumnComponent(colId).isVisible(OutputType.pdf, pdfContext)) {
        continue;
      }

      int columnCount = tableState.getVisibleColumnCount(column, OutputType.pdf, pdfContext);
      if (columnCount == 0) {
        continue;
      }

      List<?> childElements = model.getChildColumnElements(column);
      int rows = areChildrenEmpty(pdfContext, childElements) ? maxRow - row : 1;
      if (rows > 1 || columnCount > 1) {
        headers.spanCells(row, firstCol, rows, columnCount);
      }

      JCFrame cell_frame = headers.getCellFrame(row, firstCol);
      RenderPDFContext cell_context = pdfContext.create(cell_frame);
      JCTextStyle style = getHeaderStyle(pdfContext.getPDFTextStyle(), colId);
      cell_context.setPDFTextStyle(style);
      String vert = tableState.getHeaderVerticalAlignment(colId);
      headers.getCell(row, firstCol).setCellAlignment(SReportUtils.getVerticalAlignment(vert));
      // The header value is rendered with column argument 0 and wrapping allowed, so any error,
      // null or relative-max lookup in cellRenderPDF uses column 0.
      DataPoint groupHeader = (DataPoint) model.getHeader(cell_context, column);
      cellRenderPDF(groupHeader, cell_context, 0, false);
      // Recursion stops at maxRow; children are placed one row down, starting at the same column
      // as their parent.
      if (!childElements.isEmpty() && row + 1 < maxRow) {
        renderColumnGroup(pdfContext, pageTable, childElements, firstCol, row + 1, maxRow);
      }
      firstCol += columnCount;
    }
  }

  /**
   * Returns true when no descendant at any depth has a header. An empty list counts as empty, and
   * the search stops at the first headed descendant.
   */
  private boolean areChildrenEmpty(RenderPDFContext pdfContext, List<?> children) {
    if (children.isEmpty()) {
      return true;
    }
    TableModel model = tableState.getModel();
    for (Object child : children) {
      if (model.getHeader(pdfContext, child) != null || !areChildrenEmpty(pdfContext, model.getChildColumnElements(child))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each visible element counts 1 if it has a header, plus the depth of its children; hidden
   * elements count 0. For example, a headed group whose headed children have no children of their
   * own needs 2 rows.
   */
  private int computeHeaderMaxHeight(@NotNull ComponentContext componentContext, @NotNull List<?> columns) {
    int maxRow = 0;
    TableModel model = tableState.getModel();
    for (Object col : columns) {
      int rows = 0;
      String colId = model.getColumnElementId(col);
      ConfigColumnComponent configColumn = tableState.getColumnComponent(colId);
      if (configColumn.isVisible(OutputType.pdf, componentContext)) {
        if (model.getHeader(componentContext, col) != null) {
          rows++;
        }
        List<?> kids = model.getChildColumnElements(col);
        if (!kids.isEmpty()) {
          rows += computeHeaderMaxHeight(componentContext, kids);
        }
      }

      if (maxRow < rows) {
        maxRow = rows;
      }
    }
    return maxRow;
  }

  @NotNull
  private JCTextStyle getHeaderStyle(@NotNull JCTextStyle base, @NotNull String columnID) {
    JCTextStyle derived = (JCTextStyle) base.clone();
    // Headers start from a fixed alignment code, which an explicit header horizontal alignment
    // overrides.
    derived.setAlignment(4);

    String horz = tableState.getHeaderHorizontalAlignment(columnID);
    if (!StringUtils.isEmpty(horz)) {
      derived.setAlignment(SReportUtils.getTextAlignment(horz));
    }

    TableFont font = tableState.getHeaderFont(columnID);
    if (font != null) {
      font.setFontStyleAttributes(derived);
    }

    return derived;
  }

  /**
   * Adds one row after the existing rows and spans it across every column. A message from the
   * model is printed as plain text; without one, the table's null renderer draws into the spanned
   * frame.
   */
  protected void renderEmptyRowPDF(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable)
    throws IOException {
    int current_row = pageTable.getRowCount();
    pageTable.spanCells(current_row, 0, 1, pageTable.getColumnCount());
    String msg = tableState.getModel().getEmptyMessage(pdfContext);
    if (msg != null) {
      pageTable.printToCell(current_row, 0, msg);
    }
    else {
      JCFrame span_frame = pageTable.getCellFrame(current_row, 0);
      RenderPDFContext child = pdfContext.create(span_frame);
      outputNullRendererPDF(child);
    }
  }

  /**
   * The alternate color is used when alternation or group-sort coloring is enabled and the table
   * state marks this table row as alternate. If no alternate color is configured, the theme's
   * table-alternate color is used. Because the test uses the table row, a top summary row shifts
   * the alternation.
   */
  protected void renderRowPDF(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable, int modelRow, int tableRow)
    throws IOException {
    Color bg;
    if ((tableState.isEnableAlternateRowBackgroundColor() || tableState.isColorGroupSortedCells()) && tableState.isAlternateRow(tableRow, pdfContext)) {
      bg = tableState.getAlternateRowBackgroundColor();
      if (bg == null) {
        // Use theme color
        ThemeObject to = pdfContext.getTheme().get(null, TABLE_ALTERNATE);
        if (to != null) {
          bg = to.getColor("background-color");
        }
      }
    }
    else {
      bg = tableState.getRowBackgroundColor();
    }
    if (bg != null) {
      pageTable.getRow(tableRow).setBackgroundColor(bg);
    }

    // In stack mode the single outer cell holds an inner table. Row 0 places the top stack columns
    // side by side, and each further row shows one additional stack column spread across the row.
    if (tableState.isInStackMode()) {
      JCTableStyle style = (JCTableStyle) JCTableStyle.STYLE_0.clone();

      // Build a table for the stack.
      JCFrame cell_frame = pageTable.getCellFrame(tableRow, 0);
      RenderPDFContext cell_context = pdfContext.create(cell_frame);
      // Widths are recomputed for each row, against that row's cell frame.
      JCUnit.Measure[] column_widths = computeStackColumnWidths(cell_context, style);
      final JCPageTable innerTable = new JCPageTable(cell_context.getPDFOut(), column_widths, style);

      // Fill in the top stack values
      TableModel tableModel = tableState.getOriginalModel();
      StackedTableModel stackedTableModel = (StackedTableModel) tableModel;
      List<?> stackColumns = stackedTableModel.getTopStackColumns();
      int columnIndex = 0;
      for (Object stackColumn : stackColumns) {
        JCFrame icf = innerTable.getCellFrame(0, columnIndex);
        columnIndex++;
        RenderPDFContext innerCellContext = cell_context.create(icf);
        // The display row is mapped through getUnsortedRow before the model is read, for both the
        // top and the additional stack values.
        int originalRow = tableState.getUnsortedRow(modelRow);
        String colId = tableModel.getColumnElementId(stackColumn);
        int modelColIndex = tableState.getColumnIndex(colId);
        tableState.makeSureCellDataReady(innerCellContext, originalRow, modelColIndex);
        DataPoint dataPoint = (DataPoint) tableState.getModel().getValueAt(innerCellContext, originalRow, modelColIndex);
        cellRenderPDF(dataPoint, innerCellContext, modelColIndex, tableState.isCellNowrap(modelColIndex, innerCellContext));
      }

      // Fill in the additional stack values
      int spanColValue = stackColumns.size();
      int startAddRowFrom = 0;
      // For example, with 3 top columns the additional rows start at column 1 and span 2 columns,
      // leaving column 0 blank.
      if (stackedTableModel.reserveLeadingSpaceInAdditionalRows()) {
        // Leave the first column of the additional rows empty
        spanColValue = Math.max(spanColValue - 1, 1);
        startAddRowFrom = 1;
      }

      List<?> addStackColumns = stackedTableModel.getAdditionalStackColumns();
      int r = 1;
      for (Object stackColumn : addStackColumns) {
        innerTable.spanCells(r, startAddRowFrom, 1, spanColValue);
        JCFrame icf = innerTable.getCellFrame(r, startAddRowFrom);
        r++;

        RenderPDFContext innerCellContext = cell_context.create(icf);
        int originalRow = tableState.getUnsortedRow(modelRow);
        String colId = tableModel.getColumnElementId(stackColumn);
        int modelColIndex = tableState.getColumnIndex(colId);

        DataPoint dataPoint = (DataPoint) tableState.getModel().getValueAt(innerCellContext, originalRow, modelColIndex);
        cellRenderPDF(dataPoint, innerCellContext, modelColIndex, tableState.isCellNowrap(modelColIndex, innerCellContext));
      }

      try {
        cell_context.renderTable(innerTable);
      }
      catch (EndOfFrameException e) {
        // Unlike renderTable, an inner table that overflows its cell is only logged, and rendering
        // continues with the next row.
        LOG.error("could not fit table into a cell: " + e.toString());
      }
    }
    else {
      // tableColumn counts visible positions for the page table, while column.getIndex() gives the
      // model column used for data, styles and renderers.
      int tableColumn = 0;
      for (TableColumn column : tableState.getVisibleColumns(OutputType.pdf, pdfContext)) {
        renderCellPDF(pdfContext, pageTable, modelRow, tableRow, column.getIndex(), tableColumn);
        tableColumn++;
      }
    }
  }

  /**
   * A span count of 0 means the cell is covered by a span from a previous row, so it is skipped. A
   * count above 1 merges the cell downward. The style, vertical alignment and border flag come
   * from the lists built in createColumnStyles.
   */
  protected void renderCellPDF(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable, int modelRow, int tableRow, int modelCol, int tableCol)
    throws IOException {
    int originalRow = tableState.getUnsortedRow(modelRow);
    int span_rows = tableState.getSpanRowCount(originalRow, modelCol, pdfContext, cellValueHelper);
    if (span_rows == 0) {
      // This cell is covered by a span from a previous row
      return;
    }
    if (span_rows > 1) {
      pageTable.spanCells(tableRow, tableCol, span_rows, 1);
    }

    JCFrame cell_frame = pageTable.getCellFrame(tableRow, tableCol);
    RenderPDFContext cell_context = pdfContext.create(cell_frame);
    cell_context.setPDFTextStyle(columnStyles.get(tableCol));
    AbstractPageTable.Cell cell = pageTable.getCell(tableRow, tableCol);
    cell.setCellAlignment(columnAlignments.get(tableCol));
    if (columnNoBorders.get(tableCol)) {
      cell.setTopBorderStyle(JCDrawStyle.BLANK);
      cell.setBottomBorderStyle(JCDrawStyle.BLANK);
    }

    tableState.makeSureCellDataReady(cell_context, originalRow, modelCol);
    DataPoint dataPoint = (DataPoint) tableState.getModel().getValueAt(cell_context, originalRow, modelCol);
    cellRenderPDF(dataPoint, cell_context, modelCol, tableState.isCellNowrap(modelCol, pdfContext));
  }

  /**
   * The background choice is the inverse of renderRowPDF's: the plain row color is used when
   * alternation is off or the row is alternate, otherwise the alternate color, with no theme
   * fallback. The summary is written into the row at the page table's current row count.
   */
  private void renderSummaryRowPDF(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable, int tableRow)
    throws IOException {
    Color bg;
    if ((!tableState.isEnableAlternateRowBackgroundColor() && !tableState.isColorGroupSortedCells()) || tableState.isAlternateRow(tableRow, pdfContext)) {
      bg = tableState.getRowBackgroundColor();
    }
    else {
      bg = tableState.getAlternateRowBackgroundColor();
    }

    int row = pageTable.getRowCount();

    if (bg != null) {
      pageTable.getRow(row).setBackgroundColor(bg);
    }

    int tableColumn = 0;
    for (TableColumn column : tableState.getVisibleColumns(OutputType.pdf, pdfContext)) {
      int col = column.getIndex();
      renderSummaryCellPDF(pdfContext, pageTable, row, col, tableColumn);
      tableColumn++;
    }
  }

  /**
   * Styled like a body cell, but with no row spanning and no data-readiness step; the value comes
   * from the model's summary row for the model column.
   */
  protected void renderSummaryCellPDF(@NotNull RenderPDFContext pdfContext, @NotNull JCPageTable pageTable, int row, int modelCol, int tableCol)
    throws IOException {
    JCFrame cell_frame = pageTable.getCellFrame(row, tableCol);
    RenderPDFContext cell_context = pdfContext.create(cell_frame);
    cell_context.setPDFTextStyle(columnStyles.get(tableCol));
    AbstractPageTable.Cell cell = pageTable.getCell(row, tableCol);
    cell.setCellAlignment(columnAlignments.get(tableCol));
    if (columnNoBorders.get(tableCol)) {
      cell.setTopBorderStyle(JCDrawStyle.BLANK);
      cell.setBottomBorderStyle(JCDrawStyle.BLANK);
    }
    TableModel model = tableState.getModel();
    DataPoint dp = (DataPoint) model.getSummaryRowValue(pdfContext, modelCol);

    cellRenderPDF(dp, cell_context, modelCol, tableState.isCellNowrap(modelCol, pdfContext));
  }

  /**
   * Used only for the empty-table row; it draws the table's null renderer rather than a per-column
   * one.
   */
  private void outputNullRendererPDF(@NotNull RenderPDFContext pdfContext)
    throws IOException {
    NullRenderer nr = RendererManager.getNullRenderer(pdfContext, tableState.getNullRenderer(), false, false);
    nr.renderPDF(pdfContext, null);
  }

  /**
   * An absent data point draws nothing. A data point carrying an exception gets the column's error
   * renderer, logged with its stack trace. A null value gets the column's null renderer. Otherwise
   * the data point draws with a fresh render config that is installed on the context during the
   * call and put back afterwards.
   */
  protected void cellRenderPDF(DataPoint dataPoint, @NotNull RenderPDFContext pdfContext, int column, Boolean noWrap)
    throws IOException {
    if (dataPoint == null) {
      return;
    }
    else {
      RuntimeValueException rtve = dataPoint.getException();
      if (rtve != null) {
        outputErrorRendererPDF(tableState, pdfContext, rtve, column, true);
      }
      else if (dataPoint.isNull()) {
        outputNullRendererPDF(tableState, pdfContext, column);
      }
      else {
        DataRenderer renderer = dataPoint.getRenderer(pdfContext);
        RenderConfig renderConfig = new RenderConfigImpl();
        renderConfig.noWrapText(noWrap);
        // Renderers that scale to a column maximum get both the column max and the max total. If
        // fetching them fails, the cell shows the error renderer, logged without a stack trace,
        // and no value is drawn.
        if (renderer instanceof RendersNumberRelativeToMax && ((RendersNumberRelativeToMax) renderer).needsMaxValue()) {
          try {
            renderConfig.relativeMaxValue(getColumnMax(pdfContext, column));
            renderConfig.relativeMaxTotal(getColumnMaxTotal(pdfContext, column));
          }
          catch (TableRenderConfigException e) {
            outputErrorRendererPDF(tableState, pdfContext, e, column, false);
            return;
          }
        }
        else {
          // Setup for a drawn cell of fixed width, otherwise it will default to the font size
          JCUnit.Dimension size = pdfContext.getPDFCurrentFrame().getSize();
          double width = size.getWidth().getAs(JCUnit.POINTS);
          double height = pdfContext.getPDFTextStyle().getPointSize();
          renderConfig.renderWidth(width);
          renderConfig.renderHeight(height);
        }
        if (barRendererPolicy == BarRendererPolicy.onlySortedColumn) {
          // Only the sorted column gets a number bar. The selector column never does.
          renderConfig.renderNumberBar(column == tableState.getSortColumn() && column != TableState.SELECTOR_COLUMN_INDEX);
        }
        RenderConfig existing = pdfContext.getRenderConfig();
        pdfContext.setRenderConfig(renderConfig);
        dataPoint.renderPDF(pdfContext, renderConfig);
        pdfContext.setRenderConfig(existing);
      }
    }
  }

  /**
   * The original model must be a TreeConfigTableModel, or this cast fails; getColumnMaxTotal
   * depends on the same cast.
   */
  protected double getColumnMax(@NotNull RenderPDFContext pdfContext, int column)
    throws TableRenderConfigException {
    TreeConfigTableModel model = (TreeConfigTableModel) tableState.getOriginalModel();
    return model.getColumnMax(column, pdfContext);
  }

  protected double getColumnMaxTotal(@NotNull RenderPDFContext pdfContext, int column)
    throws TableRenderConfigException {
    TreeConfigTableModel model = (TreeConfigTableModel) tableState.getOriginalModel();
    return model.getColumnMaxTotal(column, pdfContext);
  }

  /**
   * Draws the column's cell error renderer. logStackTrace chooses between logging the whole
   * exception and logging only its message.
   */
  private static void outputErrorRendererPDF(@NotNull TableState tableState, @NotNull RenderPDFContext pdfContext,
                                             @NotNull Exception exception, int column, boolean logStackTrace)
    throws IOException {
    ErrorRenderer errorRenderer = tableState.getCellErrorRenderer(pdfContext, column);
    errorRenderer.renderPDF(pdfContext, null);
    if (logStackTrace) {
      LOG.warn("Error rendering cell", exception);
    }
    else {
      LOG.warn("Error rendering cell:" + exception.getMessage());
    }
  }

  private static void outputNullRendererPDF(TableState tableState, RenderPDFContext pdfContext, int column)
    throws IOException {
    NullRenderer nullRenderer = tableState.getCellNullRenderer(pdfContext, column);
    nullRenderer.renderPDF(pdfContext, null);
  }

  /**
   * A text-only counterpart of cellRenderPDF that draws nothing; it is used by the table state to
   * obtain rendered cell text. It checks for null before checking for an exception, the reverse of
   * cellRenderPDF's order, and it sets no width or height.
   */
  protected class PDFCellValueRenderHelper implements CellValueRenderHelper<RenderPDFContext> {
    @Override
    @NotNull
    public String getRenderedCellValue(@NotNull RenderPDFContext pdfContext, int row, int col)
      throws IOException {
      tableState.makeSureCellDataReady(pdfContext, row, col);
      DataPoint dataPoint = (DataPoint) tableState.getModel().getValueAt(pdfContext, row, col);
      if (dataPoint == null || dataPoint.isNull()) {
        DataRenderer renderer = tableState.getCellNullRenderer(pdfContext, col);
        return renderer.getRenderedText(pdfContext, null);
      }
      else if (dataPoint.getException() != null) {
        DataRenderer renderer = tableState.getCellErrorRenderer(pdfContext, col);
        return renderer.getRenderedText(pdfContext, null);
      }
      else {
        DataRenderer renderer = dataPoint.getRenderer(pdfContext);
        RenderConfig renderConfig = new RenderConfigImpl();
        if (renderer instanceof RendersNumberRelativeToMax) {
          if (((RendersNumberRelativeToMax) renderer).needsMaxValue()) {
            // Here the maximum comes from the current model, cast to ColumnMaxModel, whereas
            // cellRenderPDF reads it from the original model.
            ColumnMaxModel model = (ColumnMaxModel) tableState.getModel();
            try {
              renderConfig.relativeMaxValue(model.getColumnMax(col, pdfContext));
              renderConfig.relativeMaxTotal(model.getColumnMaxTotal(col, pdfContext));
            }
            catch (TableRenderConfigException e) {
              renderer = tableState.getCellErrorRenderer(pdfContext, col);
              return renderer.getRenderedText(pdfContext, null);
            }
          }
        }
        if (barRendererPolicy == BarRendererPolicy.onlySortedColumn) {
          renderConfig.renderNumberBar(col == tableState.getSortColumn() && col != TableState.SELECTOR_COLUMN_INDEX);
        }
        return dataPoint.getRenderedText(pdfContext, renderConfig);
      }
    }
  }
}
