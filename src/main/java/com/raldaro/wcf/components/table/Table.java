package com.raldaro.wcf.components.table;

import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ChooseValueReaction;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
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
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.table.TableFont;
import com.raldaro.wcf.portal.pdf.SReportUtils;
import com.raldaro.wcf.portal.util.PortalActionScriptHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for concrete tables: it holds the per-request display state (page, sort column, rows limit,
 * popup flag) and the visual properties, and turns the TableData built by a subclass into HTML or
 * PDF output.
 */
public abstract class Table extends AbstractComponent {

   // Access to message resources
   protected final I18n i18n;

   /**
    * Used for the per-cell null warning, the width override warning and trace output of the PDF
    * column sizing steps.
    */
   private static final Log LOG = LogFactory.getLog(Table.class);
   /**
    * Extra attribute pairs passed to RenderUtils.renderImage so the paging icons line up
    * vertically with the "Page n of m" text.
    */
   private static final String[][] VERT_ALIGN_MIDDLE = {{"style", "vertical-align: middle"}};
   /**
    * Attribute pairs for the sort direction icon drawn after a sorted column's header text.
    */
   private static final String[][] ALIGN_BASELINE = {{"align", "baseline"}, {"class", "sortIcon"}};

   /**
    * Request parameter names written into the client action scripts; PARAM_TABLE_ID always carries
    * the ajax delegate guid so the server can find this table again.
    */
   public static final String PARAM_TABLE_ID = "num";
   /**
    * Row and column parameters identify a clicked or dwelled body cell by body array index and
    * column index, and the column parameter alone identifies a header sort click.
    */
   public static final String PARAM_ROW = "row";
   public static final String PARAM_COLUMN = "col";

   public static final String PARAM_TYPE_PREFIX = "type";
   public static final String PARAM_SELECTION_PREFIX = "selection";
   public static final String PARAM_ROWS_LIMIT = "rowsLimit";
   public static final String PARAM_FILTER = "filterText";
   public static final String PARAM_FILTER_COLUMN = "filterColumn";
   public static final String PARAM_FILTER_INPUT_SIZE = "filterInputSize";
   public static final String PARAM_SUBMIT_LIMIT_FILTER = "submitLimitFilter";
   /**
    * Page number parameter is 1-based; the "first page" link sends "1" and the "last page" link
    * sends the computed page count.
    */
   public static final String PARAM_PAGE_NUMBER = "pageNum";
   public static final String PARAM_SHOW_ALL = "showAll";
   /**
    * Sent with each sort link as "Y" or "N"; see printColumnHeader for how the value is chosen.
    */
   public static final String PARAM_SORT_REVERSE = "sortReverse";

   public static final String TYPE_SINGLE_SELECT = "singleSelect";

   /**
    * Key passed to ContextUtils.getKeyForGeneratedContext together with the view and the "dwell"
    * action to recognise the choose-value reaction that belongs to this table's dwell.
    */
   public static final String SELECTED_CELL_ID = "selectedCellId";

   public static final int SHOW_ALL_SELECTOR_INDEX = -1;

   /**
    * Render context attribute holding a Boolean shading state; printDataCell flips or keeps it on
    * the sorted column and isAlternateRow reads it before the next row is written.
    */
   private static final String ODD_ROW_ATTR = "oddRow";

   /**
    * Configuration the table was built from; it may be null, as the constructor parameter allows.
    */
   protected ConfigDataObject processedConfig;
   /**
    * Must be set through setVisualProperties before any render or query call, since nearly every
    * method reads it without a null check.
    */
   protected TableVisualProperties visualProps;

   /**
    * Null until a subclass's createTableData fills it; render checks for null, but printDataTable
    * and the PDF methods expect it to be present.
    */
   protected TableData tableData;

   /**
    * Only nullness is tested: any non-null value makes printDataTable show every filtered row on
    * one page and turns the toggle link into "use paging".
    */
   protected String showingAllObject; // non-null when all rows are shown instead of paging
   /**
    * When non-null, body row shading follows changes of value in this column instead of plain
    * odd/even alternation, and printDataCell compares it against each column index.
    */
   protected Integer currentSortColumn;
   protected String currentSortReverse;
   /**
    * Passed unchanged to RenderConfig.renderUnit for every cell in HTML and PDF output; it can be
    * null.
    */
   protected Boolean renderUnits;


   /**
    * When true, each HTML body row gets the OldTable mouseover and mouseout handlers.
    */
   protected boolean hightlightOnHover = true;
   /**
    * The value -1 means "not set", so selectOutputRows falls back to the configured initial rows
    * limit; it only applies when the rows limit feature is enabled.
    */
   protected int rowsLimit = -1;
   /**
    * 1-based page requested by the client; 0, the default, is treated as page 1 in printDataTable.
    */
   protected int currentPageNum;

   /**
    * Besides marking "no row selected", this value seeds the printed-row counters in outputBody
    * and outputBodyPDF so that the first included row gets index 0.
    */
   private static final int NO_SELECTION = -1;
   /**
    * Shared empty result meaning "no rows checked"; being zero-length, it is never written to.
    */
   private static final int[] NO_SELECTION_INDICES = new int[0];

   /**
    * When true, the table gets no default width of 100% in writeTableStyle, so it can size to its
    * content.
    */
   protected boolean isInPopup;

   /**
    * Supplies the guid used as the HTML table id and the action path for all generated links;
    * printDataTable dereferences it at once, so it must be set first.
    */
   private AjaxDelegate ajaxDelegate;

   /**
    * Only stores the config and message source; visual properties, data and the ajax delegate are
    * all supplied later through setters or createTableData.
    */
   protected Table(@Nullable ConfigDataObject root, I18n i18n) {
      this.processedConfig = root;
      this.i18n = i18n;
   }

   public int getRowsLimit() {
      return this.rowsLimit;
   }

   public void setRowsLimit(int rowsLimit) {
      this.rowsLimit = rowsLimit;
   }

   public void setCurrentPageNum(int currentPageNum) {
      this.currentPageNum = currentPageNum;
   }

   public Integer getCurrentSortColumn() {
      return currentSortColumn;
   }

   public void setCurrentSortColumn(Integer currentSortColumn) {
      this.currentSortColumn = currentSortColumn;
   }

   public String getCurrentSortReverse() {
      return currentSortReverse;
   }

   public void setCurrentSortReverse(String currentSortReverse) {
      this.currentSortReverse = currentSortReverse;
   }

   public void setShowingAllObject(String showingAllObject) {
      this.showingAllObject = showingAllObject;
   }

   public void setRenderUnits(Boolean renderUnits) {
      this.renderUnits = renderUnits;
   }

   /**
    * Reads visualProps, so it fails if the visual properties have not been set yet.
    */
   public boolean areSelectorsEnabled() {
      return visualProps.isShowSelectors();
   }

   public void setIsInPopup(boolean isInPopup) {
      this.isInPopup = isInPopup;
   }

   public void setAjaxComponent(AjaxDelegate ajaxDelegate) {
      this.ajaxDelegate = ajaxDelegate;
   }

   public void setHightlightOnHover(boolean hightlightOnHover) {
      this.hightlightOnHover = hightlightOnHover;
   }

   /**
    * Writes a localized "no data" paragraph when tableData was never created; an empty or failed
    * data set still goes through printDataTable, which shows the error or null renderer inside the
    * table.
    */
   @Override
   public void render(@NotNull RenderContext renderContext) throws IOException {
      if (tableData == null) {
         Writer out = renderContext.getOut();
         out.write("<p class='errorMessage'>");
         out.write(i18n.getString(renderContext.getLocale(), "table.noData"));
         out.write("</p>");
      } else {
         printDataTable(renderContext);
      }
   }

   /**
    * Guarantees that tableData is loaded, creating it if it is missing.
    */
   public void checkTableDataLoaded(@NotNull ComponentContext componentContext) throws RuntimeValueException {
      // Rebuilds also when a TableData exists but has no body, so a table left without rows by an
      // earlier load is loaded again.
      if (tableData == null || tableData.getBody() == null) {
         createTableData(componentContext);
      }
   }

   /**
    * Load the matrix with values needed to render the table.
    */
   protected abstract void createTableData(@NotNull ComponentContext componentContext) throws RuntimeValueException;

   public TableData getTableData() {
      return this.tableData;
   }

   /**
    * Writes the whole HTML table in this order: scoped CSS, optional selection form, row
    * selection, paging controls, table tag, caption, group header row, column header row, body,
    * footers, batch submit link, bottom paging and a trailing error.
    */
   public void printDataTable(RenderContext renderContext) throws IOException {

      Writer out = renderContext.getOut();
      // The guid is the table element id, the prefix of every CSS rule and the value sent as
      // PARAM_TABLE_ID, so all three stay consistent.
      String adguid = ajaxDelegate.getGuid();

      TableData.BodyRow[] body = tableData.getBody();
      DataPoint[] headers = tableData.getHeaders();

      TableData.GroupHeader[] groupHeaders = tableData.getGroupHeaders();

      // Column count comes from the first body row; for example, a null body with three headers
      // gives numCols 3, and no body and no headers gives 0.
      int numRows = body == null ? 0 : body.length;
      int numCols = body == null || body.length == 0 ? 0 : body[0].getColumns().length;
      if (numCols == 0 && headers != null) {
         numCols = headers.length;
      }

      // Styles go to the separate styles writer before any markup, and every rule is scoped by
      // "#guid" to this table.
      printTableCSS(renderContext, adguid);

      // The opened form is closed near the end under the same selectors setting, after the batch
      // submit link, so the inputs written by outputBody sit inside it.
      if (visualProps.isShowSelectors() && !renderContext.isReadOnly()) {
         // print <form> without action or method values since we are using a<onclick> action instead
         outputSelectionForm(renderContext, adguid);
      }

      int numRowsPrinted = 0; // numRows - the number of rows that should actually get printed.
      if (body != null) {
         // Also flags each body row as included, excluded or the cut-off marker, which outputBody
         // reads later; the returned count drives paging and sorting decisions.
         numRowsPrinted = selectOutputRows(renderContext, body, numRows, tableData.getFilterColumn());
      }

      int startRow;
      int endRow;

      // This will not be used for PDFs.
      boolean doPaging = false;
      // Print format always renders every selected row on one page, so paging is switched off by
      // zeroing the page size.
      int rowsPerPage = visualProps.getRowsPerPage();
      if (renderContext.isPrintFmt()) {
         rowsPerPage = 0;
      }
      StringBuilder pagingHTML = null;
      // Paging needs a positive page size and at least getMinPagingRows rows; for example, with 10
      // rows per page and a minimum of 20, 15 printed rows are shown without paging controls.
      if (rowsPerPage > 0 && visualProps.getMinPagingRows() <= numRowsPrinted) {
         int pageNum = 1;

         doPaging = true;
         // In "show all" mode the page window covers every printed row and the page counter reads
         // "1 of 1", but the controls are still drawn so the user can switch back.
         boolean showingAll = showingAllObject != null; // showining all rows now
         long numPages;
         if (showingAll) {
            // no paging
            numPages = 1L;
            startRow = 0;
            endRow = numRowsPrinted - 1;
         } else {
            // set start end row
            if (currentPageNum != 0) {
               // A requested page is used as given; no check keeps it within the page count here.
               pageNum = currentPageNum;
            }
            // Window of printed-row indices for this page; for example, page 3 with 10 rows per
            // page gives rows 20 to 29, and with 25 rows numPages is ceil(2.5) = 3, so the last
            // page shows rows 20 to 24 because outputBody stops at the end of the data.
            startRow = (pageNum - 1) * rowsPerPage;
            endRow = startRow + rowsPerPage - 1;
            numPages = Math.round(Math.ceil(numRowsPrinted * 1.0 / rowsPerPage));
         }
         // One handler is reused for every paging link: each setParameter call changes what the
         // next render writes, so parameters must be set immediately before the matching render.
         ActionScriptHandler actionHandler =
               new PortalActionScriptHandler(ActionScriptHandler.Type.normal, ajaxDelegate.getPath())
                     .setParameter(PARAM_TABLE_ID, ajaxDelegate.getGuid());

         pagingHTML = new StringBuilder("<div style=\"padding-bottom: 2px;\">");
         // Paging icons are served from the array-table resource folder under the application
         // context path.
         String imgNameBase = renderContext.getContextPath() + "/resource/component/wcf/array-table/web/";

         Locale locale = renderContext.getLocale();
         // First and previous links are live only after page 1 and outside read-only mode;
         // otherwise the same positions show the disabled icons so the layout does not shift.
         if (pageNum > 1 && !renderContext.isReadOnly()) {
            actionHandler.setParameter(PARAM_PAGE_NUMBER, "1");
            pagingHTML.append("<a href=\"#\" onclick=\"");
            actionHandler.render(pagingHTML);
            pagingHTML.append("\">");
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "first.png", "rowTable.FirstPage", null, "16", "16", VERT_ALIGN_MIDDLE);
            pagingHTML.append("</a>");
            actionHandler.setParameter(PARAM_PAGE_NUMBER, String.valueOf(pageNum - 1));
            pagingHTML.append("<a href=\"#\" onclick=\"");
            actionHandler.render(pagingHTML);
            pagingHTML.append("\">");
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "prev.png", "rowTable.PreviousPage", null, "16", "16", VERT_ALIGN_MIDDLE);
            pagingHTML.append("</a>");
         } else {
            // Disabled icons are plain images with no link, used on page 1 and in read-only
            // output.
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "first-disabled.png", "rowTable.FirstPage", null, "16", "16", VERT_ALIGN_MIDDLE);
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "prev-disabled.png", "rowTable.PreviousPage", null, "16", "16", VERT_ALIGN_MIDDLE);
         }

         // Produces text such as "Page 2 of 5", with non-breaking spaces so the label does not
         // wrap.
         pagingHTML.append(i18n.getString(locale, "rowTable.Page"))
               .append("&nbsp;")
               .append(pageNum)
               .append("&nbsp;")
               .append(i18n.getString(locale, "rowTable.of"))
               .append("&nbsp;")
               .append(numPages);
         // Next and last links appear only before the last page; the last link sends numPages, a
         // long, as the page number.
         if (pageNum < numPages && !renderContext.isReadOnly()) {

            actionHandler.setParameter(PARAM_PAGE_NUMBER, String.valueOf(pageNum + 1));
            pagingHTML.append("<a href=\"#\" onclick=\"");
            actionHandler.render(pagingHTML);
            pagingHTML.append("\">");
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "next.png", "rowTable.NextPage", null, "16", "16", VERT_ALIGN_MIDDLE);
            pagingHTML.append("</a>");
            actionHandler.setParameter(PARAM_PAGE_NUMBER, String.valueOf(numPages));
            pagingHTML.append("<a href=\"#\" onclick=\"");
            actionHandler.render(pagingHTML);
            pagingHTML.append("\">");
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "last.png", "rowTable.LastPage", null, "16", "16", VERT_ALIGN_MIDDLE);
            pagingHTML.append("</a>");
         } else {
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "next-disabled.png", "rowTable.NextPage", null, "16", "16", VERT_ALIGN_MIDDLE);
            RenderUtils.renderImage(pagingHTML, "", i18n, locale, imgNameBase + "last-disabled.png", "rowTable.LastPage", null, "16", "16", VERT_ALIGN_MIDDLE);
         }

         // The toggle link either returns to paged mode at page 1, or drops the page number and
         // asks for all rows; the page parameter is still set from the previous links, hence the
         // explicit removal.
         if (showingAll) {
            actionHandler.setParameter(PARAM_PAGE_NUMBER, "1");
         } else {
            actionHandler.removeParameter(PARAM_PAGE_NUMBER);
            actionHandler.setParameter(PARAM_SHOW_ALL, "true");
         }
         // The toggle is omitted in read-only output, so a read-only table shows only the page
         // counter and the disabled icons.
         if (!renderContext.isReadOnly()) {
            pagingHTML.append("<a href=\"#\" onclick=\"");
            actionHandler.render(pagingHTML);
            pagingHTML.append("\">").append(
                  showingAll ? i18n.getString(locale, "rowTable.UsePaging")
                        : i18n.getString(locale, "rowTable.ShowAll"))
                  .append("</a>");
         }
         pagingHTML.append("</div>");

         // Top placement applies for any position except "bottom", so "both", "top" and an unset
         // value all put the controls above the table.
         if (!"bottom".equals(visualProps.getPagingControlsPosition())) {
            // paging on top
            out.write(pagingHTML.toString());
         }
      } else {
         // no paging
         startRow = 0;
         endRow = numRowsPrinted - 1;
      }
      // The grid and table-border classes mirror the grid and border settings that
      // getTableVisualStyle applies to PDF output.
      out.append("<table id=\"").append(adguid).append("\" class=\"wcfTable");
      if (visualProps.isColumnShowGrid()) {
         out.write(" grid");
      }
      if (visualProps.isShowBorder()) {
         out.write(" table-border");
      }
      out.write("\" style=\"");
      // Inline width, colour, background and font come from writeTableStyle; numCols is needed
      // there for the fixed column width case.
      writeTableStyle(out, numCols);
      out.write("\">");

      // print table header
      boolean theadOutputted = false;
      // caption
      if (tableData.getCaption() != null) {
         // The caption is the first header row and spans every data column plus the selector
         // column when selectors are shown.
         theadOutputted = true;
         out.write("<thead>");
         out.write("<tr class=\"caption\">");
         out.write("<th colspan=\"");
         // Selector tables have one extra leading column for radio buttons or checkboxes, so every
         // full-width span adds one.
         out.write(String.valueOf(visualProps.isShowSelectors() ? numCols + 1 : numCols));
         out.write("\">");
         tableData.getCaption().renderHTML(renderContext, out);
         out.write("</th></tr>");
      }
      // group headers
      boolean hasGroupHeaderText = false;
      boolean hasColHeadsUnderGroupHeads = false;
      // First pass over the groups: it finds whether any group has header text and whether a
      // titled group has at least one column header below it; the labelled break stops at the
      // first such column, since both flags are then set.
      int headerNum = 0;
      if (numCols > 0 && groupHeaders != null && groupHeaders.length > 0) {
         //edge case Only render <tr> if there is header text
         processGroupHeaders:
         for (TableData.GroupHeader groupHeader : groupHeaders) {
            // Example: groups [A over 2 columns, untitled over 1] with headers [h0, null, h2] set
            // both flags while visiting A, because headers[0] exists.
            if (groupHeader.getHeader() != null && !groupHeader.getHeader().isNull()) {
               hasGroupHeaderText = true;
               for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                  if (headers != null && headers.length > headerNum + j && headers[headerNum + j] != null) {
                     hasColHeadsUnderGroupHeads = true;
                     break processGroupHeaders;
                  }
               }
            }
            // headerNum tracks the index of the first column of the next group, so group spans map
            // onto header array indices.
            headerNum += groupHeader.getNumColumns();
         }
      }
      // The group header row is written only when at least one group has text; a group layout with
      // only untitled groups falls through to a plain column header row.
      if (hasGroupHeaderText) {
         if (!theadOutputted) {
            out.write("<thead>");
            theadOutputted = true;
         }
         out.write("<tr>");
         // An empty header cell keeps the selector column aligned with the data columns.
         if (visualProps.isShowSelectors()) {
            out.write("<th>&nbsp;</th>");
         }
         headerNum = 0;
         for (TableData.GroupHeader groupHeader : groupHeaders) {
            // For untitled groups the column headers move up into this row, spanning both header
            // rows when a second row follows; if none of the group's columns has a header, one
            // blank cell spans the group.
            if (groupHeader.getHeader() == null || groupHeader.getHeader().isNull()) {
               boolean someColumnHasHeader = false;
               for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                  if (headers != null && headers.length > headerNum + j && headers[headerNum + j] != null) {
                     someColumnHasHeader = true;
                     break;
                  }
               }
               if (someColumnHasHeader) {
                  for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                     // isOnGroupRow here equals hasColHeadsUnderGroupHeads, which makes the cell
                     // span two rows only when a column header row follows below.
                     printColumnHeader(out, headerNum + j, renderContext, hasColHeadsUnderGroupHeads, numRowsPrinted);
                  }
               } else {
                  out.write("<th colspan='" + groupHeader.getNumColumns() + "'>&nbsp;</th>");
               }
            } else {
               // Titled groups get one cell across all their columns; their column headers, if
               // any, go on the next row.
               out.write("<th colspan='" + groupHeader.getNumColumns() + "'>");
               groupHeader.getHeader().renderHTML(renderContext, out);
               out.write("</th>");
            }
            headerNum += groupHeader.getNumColumns();
         }
         out.write("</tr>");
      }

      // column headers
      if ((!hasGroupHeaderText || hasColHeadsUnderGroupHeads) && headers != null && headers.length > 0 && numCols > 0) {
         // The thead element is opened by whichever header row comes first, so caption, group and
         // column rows all share a single thead.
         if (!theadOutputted) {
            out.write("<thead>");
            theadOutputted = true;
         }
         out.write("<tr>");
         if (visualProps.isShowSelectors()) {
            out.write("<th>&nbsp;</th>");
         }

         // Only columns under titled groups are printed here when group text exists, because the
         // columns of untitled groups were already written on the group row with a two-row span.
         headerNum = 0;
         if (groupHeaders != null) {
            for (TableData.GroupHeader groupHeader : groupHeaders) {
               // only render column headings if there is some text in another column in the group or group headers aren't being rendered
               if (!hasGroupHeaderText || (groupHeader.getHeader() != null && !groupHeader.getHeader().isNull())) {
                  for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                     printColumnHeader(out, headerNum + j, renderContext, false, numRowsPrinted);
                  }
               }
               headerNum += groupHeader.getNumColumns();
            }
         } else {
            // no groups
            for (int col = 0; col < numCols; col++) {
               printColumnHeader(out, col, renderContext, false, numRowsPrinted);
            }
         }
         out.write("</tr>");
      }
      // thead is closed only if some header row was written; a table with no caption or headers
      // has no thead at all.
      if (theadOutputted) {
         out.write("</thead>");
      }
      // With no rows, a single cell spanning the table shows the table exception through the error
      // renderer, or the null renderer when there is no exception.
      if (body == null || numRows <= 0) {
         // error and null
         out.write("<tbody>");
         out.write("<tr><td");
         // A colspan is added only for more than one column; with selectors the selector column is
         // included in the span.
         if (numCols > 1) {
            out.write(" colspan='" + (visualProps.isShowSelectors() ? numCols + 1 : numCols) + '\'');
         }
         out.write(">");

         out.write("<p class='errorMessage'>");
         RuntimeValueException exception = tableData.getException();
         if (exception != null) {
            BaseAjaxDelegate.outputErrorRenderer(renderContext, visualProps.getErrorRenderer(), exception, false, "table");
         } else {
            BaseAjaxDelegate.outputNullRenderer(renderContext, visualProps.getNullRenderer(), false);
         }
         out.write("</p>");

         out.write("</td></tr>");
         out.write("</tbody>");
      } else {
         // Rows outside the page window or flagged by selectOutputRows are skipped inside
         // outputBody.
         outputBody(renderContext, body, numRows, numCols, startRow, endRow, adguid);
      }
      // Write footers
      DataPoint[] footers = tableData.getFooters();
      // Footers need at least one footer value and one column; each column gets a header cell,
      // left empty when its footer is missing or the footer array is shorter.
      if (footers != null && footers.length > 0 && numCols > 0) {
         out.write("<tfoot>");
         out.write("<tr>");
         if (visualProps.isShowSelectors()) {
            out.write("<th>&nbsp;</th>");
         }

         for (int col = 0; col < numCols; col++) {
            out.write("<th>");
            if (col < footers.length && footers[col] != null) {
               footers[col].renderHTML(renderContext, out);
            }
            out.write("</th>");
         }
         out.write("</tr>");
         out.write("</tfoot>");
      }
      // End table
      out.write("</table>");

      // Closing part of the selector feature: the batch button submits all checked boxes at once,
      // and the form opened by outputSelectionForm is closed when output is not read-only.
      if (visualProps.isShowSelectors()) {
         if (tableData.isMultipleSelectionBatchSelect()) {
            // The third script argument tells the client whether a select-all checkbox row was
            // written by outputBody.
            Boolean show_sel = tableData.getShowAllSelectorLabel() != null;
            out.append("<a href=\"javascript:void(0)\" onclick=\"");
            // The batch request goes to the fragment URL, the context path plus "/fragment" plus
            // the delegate path and ".act".
            out.append("doMultipleSelectBatchSubmit('").append(adguid).append("','")
               .append(renderContext.getContextPath()).append("/fragment")
               .append(ajaxDelegate.getPath()).append(".act").append("',").append(Boolean.toString(show_sel)).append(")");
            out.append("\">");
            tableData.getMultipleSelectionBatchButton().renderHTML(renderContext, out);
            out.append("</a>");
         }
         if (!renderContext.isReadOnly()) {
            out.write("</form>");
         }
      }

      // paging on bottom
      if (doPaging && ("bottom".equals(visualProps.getPagingControlsPosition()) || "both".equals(visualProps.getPagingControlsPosition()))) {
         // Bottom placement applies for "bottom" and "both", so "both" shows the same controls
         // above and below.
         out.write(pagingHTML.toString());
      }

      // Add the errors at the bottom
      if (body != null && numRows > 0) {

         // When rows exist but the table still has an exception, the error is shown below the
         // table; the empty case already showed it inside the table.
         RuntimeValueException exception = tableData.getException();
         if (exception != null) {
            out.write("<p class='errorMessage'>");
            BaseAjaxDelegate.outputErrorRenderer(renderContext, visualProps.getErrorRenderer(), exception, false, "table");
            out.write("</p>");
         }
      }
   }

   /**
    * Builds and sizes the PDF table, then renders it into the current frame of the PDF context.
    */
   public void printDataTablePDF(RenderPDFContext pdfContext) throws IOException, EndOfFrameException {

      // Calculate the size of the table object
      JCPageTable table = buildTable(pdfContext);
      // When no table is produced, the table-level exception, if any, is rendered with the
      // configured error renderer instead.
      if (table == null) {
         Exception exception = tableData.getException();
         if (exception != null) {
            ErrorRenderer errorRenderer = visualProps.getErrorRenderer();
            // The configured renderer is looked up by id through RendererManager, which also
            // handles a null id.
            String rendererId = errorRenderer != null ? errorRenderer.getId() : null;
            RendererManager.getErrorRenderer(pdfContext, rendererId, false).renderPDF(pdfContext, exception);
         }
      } else {
         // Render the table into the frame.
         pdfContext.renderTable(table);
      }
   } // end of printDataTablePDF()


   /**
    * Outputs the row data into a PDF table object.
    */
   protected JCPageTable buildTable(RenderPDFContext pdfContext) throws IOException {
      TableData.BodyRow[] body = tableData.getBody();
      DataPoint[] headers = tableData.getHeaders();
      // Same column count rule as printDataTable: first body row, else header count.
      int numCols = body == null || body.length == 0 ? 0 : body[0].getColumns().length;
      if (numCols == 0 && headers != null) {
         numCols = headers.length;
      }
      // There should never be missing numCols.  If we didn't get any data back
      // then there will be a single column containing the error message. In this
      // case, numCols will evaluate to 0.  For this we will force numCols to 1.
      boolean single_error_column = false;
      if (numCols == 0) {
         numCols = 1;
         single_error_column = true;
      }
      // base table style
      JCTextStyle table_style = buildBasicTextStyle(pdfContext.getPDFTextStyle());
      // base header style
      JCTextStyle header_style = buildStyleFromProperties(table_style, visualProps.getHeader(), true);

      // Column visual settings are matched to columns by list index.
      List<? extends TableColumnVisualProperties> colVisualBindings = visualProps.getColumns();
      // Find any colums for which the width has been explicitly set.
      // Use the used_space to store the amount of space which is
      // already accounted for.
      boolean widths_specified = false;
      // Counts columns with a non-zero configured width; the rest are "free" columns that the
      // later stages may resize.
      int specified_columns = 0;
      // Holds the explicit width in points for each configured column and null for every free
      // column; checkCellWidths and reassignSpace rely on these nulls.
      JCUnit.Measure[] column_widths = new JCUnit.Measure[numCols];
      JCUnit.Measure used_space = new JCUnit.Measure(JCUnit.POINTS);
      // Example: configured widths [100, 0, 50] give column_widths [100pt, null, 50pt], used_space
      // 150pt and specified_columns 2.
      if (!colVisualBindings.isEmpty()) {
         for (int i = 0; i < colVisualBindings.size(); i++) {
            TableColumnVisualProperties colVB = colVisualBindings.get(i);
            if (colVB != null) {
               int width = colVB.getWidth();
               if (width != 0) {
                  column_widths[i] = new JCUnit.Measure(JCUnit.POINTS, width);
                  widths_specified = true;
                  used_space.add(column_widths[i]);
                  specified_columns++;
               }
            }
         }
      }
      // Setup the top-level page table
      JCDocument pdf_doc = pdfContext.getPDFOut();
      // Border settings come from getTableVisualStyle; the table text style is attached before any
      // table is built so every stage uses it.
      JCTableStyle style = getTableVisualStyle(pdfContext);
      style.setTextStyle(table_style);
      // The error or empty case builds a one-column table and returns at once, skipping all width
      // measurement.
      if (single_error_column) {
         JCPageTable table;
         // special case for overflow or null: there is only one column wide
         // enough for just the error message.  Unless every column has an
         // explicit width we fit the table to the frame; otherwise the
         // specified width is used.
         if (specified_columns == 0 || specified_columns < colVisualBindings.size()) {
            // Fit-to-frame is used whenever any configured column lacks a width, including when no
            // widths are configured at all.
            table = new JCPageTable(pdf_doc, 1, style);
            table.fitToFrame(pdfContext.getPDFCurrentFrame(), JCTextStyle.NORMAL);
         } else {
            // When every configured column has a width, the single column is as wide as their sum.
            JCUnit.Measure[] col_width = new JCUnit.Measure[1];
            col_width[0] = used_space;
            table = new JCPageTable(pdf_doc, col_width, style);
         }
         // The default style is set on every returned table so cell text uses the table text
         // style.
         table.setDefaultStyle(table_style);
         return table;
      }
      // The meaning of this value will change as the algorithm progresses.
      // At the beginning it represents the available space (assuming fit
      // to frame.
      JCUnit.Measure total_space = new JCUnit.Measure(JCUnit.POINTS);
      // But first we need to determine the actual width occuppied by
      // fitting the table to the frame.  We will use this width later
      // to determine amount of reclaimable space and the percentage
      // of additioonal space allocates to each column.
      JCPageTable table = new JCPageTable(pdf_doc, numCols, style);
      // The frame decides the total width here; summing the resulting column widths gives the
      // space the table may occupy.
      table.fitToFrame(pdfContext.getPDFCurrentFrame(), JCTextStyle.NORMAL);
      JCUnit.Measure[] widths = table.getColumnWidths();
      for (int i = 0; i < numCols; i++) {
         total_space.add(widths[i]);
      }
      // Now we need to determine column sizes
      //
      // Start by assigning unspecified columns the width of available space
      // divided by the number of unspecified columns.  If this space is less
      // than the point-width equivalent of two en-spaces (24 points) then use
      // the minimum size instead.
      JCUnit.Measure[] try_widths = new JCUnit.Measure[numCols];
      if (widths_specified) {
         // If there are any unspecified columns then calculate the space available to them.
         if (specified_columns < numCols) {
            // Example: 500pt total, 150pt used by two fixed columns and one free column gives
            // 350pt to the free column; with eight free columns and 480pt used, 20/8 = 2.5pt would
            // fall below the 24pt floor, so each gets 24pt.
            JCUnit.Measure avail_space = (JCUnit.Measure) total_space.clone();
            avail_space.subtract(used_space);
            avail_space.divide(numCols - specified_columns);
            // The 24pt floor can push the table wider than the frame; checkCellWidths later
            // reclaims space only from free columns.
            JCUnit.Measure min_width = new JCUnit.Measure(JCUnit.POINTS, 24);
            if (avail_space.lessThan(min_width)) {
               avail_space = min_width;
            }
            // assign space to columns
            for (int i = 0; i < numCols; i++) {
               // Clones are stored so later in-place arithmetic on one column's measure cannot
               // change another column or the explicit widths.
               if (column_widths[i] == null) {
                  try_widths[i] = (JCUnit.Measure) avail_space.clone();
               } else {
                  try_widths[i] = (JCUnit.Measure) column_widths[i].clone();
               }
            }
         } else {
            // all widths are specifed.  Don't bother giving unspecified
            // columns more space than the fit-to-frame calculated
            try_widths = column_widths;
         }
         // A new table is built from the trial widths; the fit-to-frame table is reused only when
         // no width was configured.
         table = new JCPageTable(pdf_doc, try_widths, style);
      } else {
         // No widths are spcified.  No use in creating a table -- use the
         // one calculated using the fit-to-frame method
         try_widths = widths;
      }
      // next (except in combination with previous), render the data and check if all unspecified columns will fit in the space reserved for them:
      // if there is only one such column it will be expanded to take up the entire remaining space
      if (numCols - specified_columns > 1) {
         // The trial fill runs only with two or more free columns; with one, that column already
         // has all the remaining space and needs no balancing.
         table.setDefaultStyle(table_style);
         // Trial fill without per-column alignments, so frames hold measurable content for
         // checkCellWidths.
         populateTable(pdfContext, table, false, header_style);
         // Measures the space the trial content needs per column; fixed columns keep their
         // explicit widths.
         JCUnit.Measure[] consumed = checkCellWidths(table, column_widths, try_widths);
         // Turns the needs into final widths that fit the fit-to-frame total where possible.
         JCUnit.Measure[] allotted = reassignSpace(total_space, column_widths, try_widths, consumed);
         // A fresh table is needed because the trial one already holds content rendered at the old
         // widths.
         table = new JCPageTable(pdf_doc, allotted, style);
      }
      // recreate the header with the final column widths and populate all the cells
      table.setDefaultStyle(table_style);
      // Final fill with per-column value and header alignments.
      populateTable(pdfContext, table, true, header_style);
      return table;
   } // buildTable

   /**
    * Builds the text style for the non-header parts of the table from the visual properties.
    *
    * @param source Provides the source text style from which the non-header parts of the table will be based.
    */
   protected JCTextStyle buildBasicTextStyle(JCTextStyle source) {
      JCTextStyle result = (JCTextStyle) source.clone();
      // match header colors, fonts
      if (visualProps.getTextColor() != null) {
         result.setColor(visualProps.getTextColor());
      }
      // The font is applied only when it has some style set; an unset font leaves the inherited
      // font.
      TableFont font = visualProps.getColumnFont();
      if (font != null && font.isStyleSet()) {
         font.setFontStyleAttributes(result);
      }
      // Alignment names are converted with SReportUtils.getTextAlignment.
      if (visualProps.getColumnHorizontalAlignment() != null) {
         String align = visualProps.getColumnHorizontalAlignment();
         result.setAlignment(SReportUtils.getTextAlignment(align));
      }
      return result;
   }

   /**
    * Builds a text style from the given header visual properties.
    */
   protected JCTextStyle buildStyleFromProperties(JCTextStyle source, HeaderVisualProperties hvp, boolean isHeader) {
      JCTextStyle result = (JCTextStyle) source.clone();
      if (isHeader) {
         result.setAlignment(4);
      }
      if (hvp.textColor != null) {
         result.setColor(hvp.textColor);
      }
      if (hvp.font != null && hvp.font.isStyleSet()) {
         hvp.font.setFontStyleAttributes(result);
      }
      if (hvp.horizontalAlignment != null) {
         result.setAlignment(SReportUtils.getTextAlignment(hvp.horizontalAlignment));
      }
      return result;
   }

   /**
    * Starts from a clone of JCTableStyle.STYLE_0 so the shared constant is not modified.
    */
   protected JCTableStyle getTableVisualStyle(RenderPDFContext pdfContext) {
      JCTableStyle style = (JCTableStyle) JCTableStyle.STYLE_0.clone();
      JCDrawStyle border = pdfContext.getPDFDrawStyle();

      // Grid mode uses the "table-grid" theme style for the outer, column, row and header borders.
      if (visualProps.isColumnShowGrid()) {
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

      // Border mode runs after grid mode, so when both are on the outer four edges take the
      // "table-border" style, itself derived from the grid style, while inner lines keep the grid
      // style.
      if (visualProps.isShowBorder()) {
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
    * populateTable runs through the data and plugs it into the table.
    */
   private void populateTable(RenderPDFContext pdfContext, JCPageTable table, boolean useAlignments, JCTextStyle headerStyle) throws IOException {
      List<? extends TableColumnVisualProperties> colVisualBindings = visualProps.getColumns();
      DataPoint[] headers = tableData.getHeaders();
      TableData.GroupHeader[] groupHeaders = tableData.getGroupHeaders();

      // Header column styles are only created when there is some header or group header row to
      // apply them to.
      boolean has_headers = (headers != null && headers.length > 0) || (groupHeaders != null && groupHeaders.length > 0);
      // Setup column styles
      if (!colVisualBindings.isEmpty() && useAlignments) {
         // Value alignment styles are clones of the table default style, so only alignment differs
         // between columns.
         JCTextStyle base = table.getDefaultStyle();
         for (int i = 0; i < colVisualBindings.size(); i++) {
            TableColumnVisualProperties colVB = colVisualBindings.get(i);
            if (colVB != null) {
               String align = colVB.getValuesAlign();
               if (align != null && align.length() > 0) {
                  JCTextStyle column_style = (JCTextStyle) base.clone();
                  column_style.setAlignment(SReportUtils.getTextAlignment(align));
                  table.getColumn(i).setDefaultStyle(column_style);
               }
               // Header columns start from headerStyle and override its alignment with the
               // column's header alignment when one is set.
               if (has_headers) {
                  JCTextStyle column_style = (JCTextStyle) headerStyle.clone();
                  align = colVB.getHeaderAlign();
                  if (align != null && align.length() > 0) {
                     column_style.setAlignment(SReportUtils.getTextAlignment(align));
                  }
                  // getHeaders creates the header table on first use, so header column styles can
                  // be set before any header is rendered.
                  getHeaders(table).getColumn(i).setDefaultStyle(column_style);
               }
            }
         }
      }
      // Align cell contents vertically
      if (visualProps.getColumnVerticalAlignment() != null) {
         // Applies one vertical alignment to every body cell when configured.
         table.setDefaultCellAlignment(SReportUtils.getVerticalAlignment(visualProps.getColumnVerticalAlignment()));
      }
      TableData.BodyRow[] body = tableData.getBody();
      // Column count is taken from the table, which is 1 in the error case of buildTable.
      int numCols = table.getColumnCount();
      int numRows = body == null ? 0 : body.length;
      int numRowsPrinted = 0;
      // numRows - the number of rows that should actually get printed.
      if (body != null) {
         // Same filtering and rows limit as the HTML path, so the PDF shows the same rows.
         numRowsPrinted = selectOutputRows(pdfContext, body, numRows, tableData.getFilterColumn());
      }
      // PDF output has no paging, so the window is every selected row from 0.
      int endRow = numRowsPrinted - 1;
      // Write table header[s]
      renderPDFHeaders(pdfContext, table, headerStyle);
      // Write table body to the table
      if (body == null || numRows <= 0) {
         // With no rows, row 0 is spanned across all columns and receives the error or null
         // rendering.
         if (numCols > 1) {
            table.spanCells(0, 0, 1, numCols);
         }
         // Each cell is rendered through a child context bound to that cell's frame.
         JCFrame cell_frame = table.getCellFrame(0, 0);
         RenderPDFContext cell_context = pdfContext.create(cell_frame);

         Exception exception = tableData.getException();
         if (exception != null) {
            ErrorRenderer errorRenderer = visualProps.getErrorRenderer();
            String rendererId = errorRenderer != null ? errorRenderer.getId() : null;
            RendererManager.getErrorRenderer(cell_context, rendererId, false).renderPDF(cell_context, exception);
         } else {
            NullRenderer nullRenderer = visualProps.getNullRenderer();
            String rendererId = nullRenderer != null ? nullRenderer.getId() : null;
            RendererManager.getNullRenderer(cell_context, rendererId, false, false).renderPDF(cell_context, null);
         }
      } else {
         // Body rows are written with startRow 0 and endRow covering every selected row.
         outputBodyPDF(pdfContext, table, body, numRows, numCols, 0, endRow);
      }
      // Add Footer[s].
      DataPoint[] footers = tableData.getFooters();
      if (footers != null && footers.length > 0 && numCols > 0) {
         JCTextStyle footer_style;
         JCTextStyle base = table.getDefaultStyle();
         // Footers go on the row after the body rows, or after the single error row when the body
         // is empty; for example, 12 rows put the footer on row 12.
         int footerRow = Math.max(numRows, 1);
         // Look up the vertical alignment for the footer row.
         if (visualProps.getFooter().verticalAlignment != null) {
            // The footer row uses the footer vertical alignment when configured.
            table.getRow(footerRow).setDefaultCellAlignment(SReportUtils.getVerticalAlignment(visualProps.getFooter().verticalAlignment));
         }
         // Render the footer of each column
         for (int col = 0; col < numCols; col++) {
            // Columns with visual settings render their footer with a clone of the table default
            // style; others keep the context's current style.
            footer_style = null;
            if (colVisualBindings.size() > col) {
               TableColumnVisualProperties colVB = colVisualBindings.get(col);
               if (colVB != null) {
                  footer_style = (JCTextStyle) base.clone();
               }
            }
            // Missing footer values leave the cell empty.
            if (col < footers.length && footers[col] != null) {
               JCFrame cell_frame = table.getCellFrame(footerRow, col);
               RenderPDFContext cell_context = pdfContext.create(cell_frame);
               if (footer_style != null) {
                  cell_context.setPDFTextStyle(footer_style);
               }
               footers[col].renderPDF(cell_context);
            }
         }
      }
   }

   /**
    * Writes caption, group and column header rows into the header table in the same layout rules
    * as the HTML headers, with cell spans standing in for colspan and rowspan.
    */
   protected void renderPDFHeaders(RenderPDFContext pdfContext, JCPageTable table, JCTextStyle headerStyle) throws IOException {
      JCPageTable header_table = getHeaders(table);
      // Align header cell contents vertically
      if (visualProps.getHeader().verticalAlignment != null) {
         // Vertical alignment and background colour apply to the whole header table; rows filled
         // below also get the header background individually.
         header_table.setDefaultCellAlignment(SReportUtils.getVerticalAlignment(visualProps.getHeader().verticalAlignment));
      }
      // Now set the background colors
      if (visualProps.getHeader().backColor != null) {
         header_table.setBackgroundColor(visualProps.getHeader().backColor);
      }
      Color header_bg = visualProps.getHeader().backColor;


      DataPoint[] headers = tableData.getHeaders();
      TableData.GroupHeader[] groupHeaders = tableData.getGroupHeaders();
      int numCols = table.getColumnCount();
      // Tracks the next free header row as caption and group rows are added.
      int header_row = 0;
      if (tableData.getCaption() != null) {
         // The caption spans all columns on the first header row and uses the header style.
         header_table.spanCells(header_row, 0, 1, numCols);
         JCFrame caption_cell = header_table.getCellFrame(header_row, 0);
         RenderPDFContext cell_context = pdfContext.create(caption_cell);
         cell_context.setPDFTextStyle(headerStyle);
         tableData.getCaption().renderPDF(cell_context);
         header_row++;
      }

      // Same two flags as in printDataTable: any group text, and any column header below a titled
      // group.
      boolean hasGroupHeaderText = false;
      boolean hasColHeadsUnderGroupHeads = false;
      int headerNum = 0;
      if (numCols > 0 && groupHeaders != null && groupHeaders.length > 0) {
         //Only render the group header row if there is header text
         processGroupHeaders:
         for (TableData.GroupHeader groupHeader : groupHeaders) {
            if (groupHeader.getHeader() != null && !groupHeader.getHeader().isNull()) {
               hasGroupHeaderText = true;
               for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                  if (headers != null && headers.length > headerNum + j && headers[headerNum + j] != null) {
                     hasColHeadsUnderGroupHeads = true;
                     break processGroupHeaders;
                  }
               }
            }
            headerNum += groupHeader.getNumColumns();
         }

      }
      if (hasGroupHeaderText) {
         headerNum = 0;
         // Each group is laid out from its first column, headerNum, across getNumColumns columns.
         for (TableData.GroupHeader groupHeader : groupHeaders) {
            //Only render text header if there is header text or if there are no headers under the group header
            if (groupHeader.getHeader() == null || groupHeader.getHeader().isNull()) {
               boolean someColumnHasHeader = false;
               for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                  if (headers != null && headers.length > headerNum + j && headers[headerNum + j] != null) {
                     someColumnHasHeader = true;
                     break;
                  }
               }
               if (someColumnHasHeader) {
                  for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                     // When a column header row follows, the header of an untitled group column
                     // spans both rows, which replaces the HTML rowspan.
                     if (hasColHeadsUnderGroupHeads) {
                        header_table.spanCells(header_row, headerNum + j, 2, 1);
                     }
                     JCFrame cell = header_table.getCellFrame(header_row, headerNum + j);
                     RenderPDFContext cell_context = pdfContext.create(cell);
                     // A column's header style set by populateTable takes precedence; otherwise
                     // headerStyle is used.
                     JCTextStyle style = header_table.getColumn(headerNum + j).getDefaultStyle();
                     if (style == null) {
                        style = headerStyle;
                     }
                     cell_context.setPDFTextStyle(style);
                     printColumnHeaderPDF(cell_context, headerNum + j);
                  }
               } else {
                  // An untitled group whose columns have no headers becomes one blank cell
                  // spanning its columns and, when a column row follows, both rows.
                  int num_cols = groupHeader.getNumColumns();
                  int num_rows = hasColHeadsUnderGroupHeads ? 2 : 1;
                  header_table.spanCells(header_row, headerNum, num_rows, num_cols);
               }
            } else {
               // A titled group spans its columns on this row and renders with the style of its
               // first column.
               int num_cols = groupHeader.getNumColumns();
               header_table.spanCells(header_row, headerNum, 1, num_cols);
               JCFrame header_cell = header_table.getCellFrame(header_row, headerNum);
               JCTextStyle style = header_table.getColumn(headerNum).getDefaultStyle();
               if (style == null) {
                  style = headerStyle;
               }
               RenderPDFContext cell_context = pdfContext.create(header_cell);
               cell_context.setPDFTextStyle(style);
               groupHeader.getHeader().renderPDF(cell_context);
            }
            headerNum += groupHeader.getNumColumns();
         }
         // The background is set on the group row; header_bg may be null when no header colour is
         // configured.
         header_table.getRow(header_row).setBackgroundColor(header_bg);
         header_row++;
      }
      // Same condition as the HTML column header row; under groups only titled groups' columns are
      // filled here, since untitled ones were spanned into the group row.
      if ((!hasGroupHeaderText || hasColHeadsUnderGroupHeads) && headers != null && headers.length > 0 && numCols > 0) {
         headerNum = 0;
         if (groupHeaders != null) {
            for (TableData.GroupHeader groupHeader : groupHeaders) {
               // only render column headings if there is some text in another column in the group or group headers aren't being rendered
               if (!hasGroupHeaderText || (groupHeader.getHeader() != null && !groupHeader.getHeader().isNull())) {
                  for (int j = 0; j < groupHeader.getNumColumns(); j++) {
                     JCFrame cell = header_table.getCellFrame(header_row, headerNum + j);
                     RenderPDFContext cell_context = pdfContext.create(cell);
                     JCTextStyle style = header_table.getColumn(headerNum + j).getDefaultStyle();
                     if (style == null) {
                        style = headerStyle;
                     }
                     cell_context.setPDFTextStyle(style);
                     printColumnHeaderPDF(cell_context, headerNum + j);
                  }
               }
               headerNum += groupHeader.getNumColumns();
            }
         } else {
            // no groups
            for (int col = 0; col < numCols; col++) {
               JCFrame cell = header_table.getCellFrame(header_row, col);
               RenderPDFContext cell_context = pdfContext.create(cell);
               JCTextStyle style = header_table.getColumn(col).getDefaultStyle();
               if (style == null) {
                  style = headerStyle;
               }
               cell_context.setPDFTextStyle(style);
               printColumnHeaderPDF(cell_context, col);
            }
         }
         // The column header row gets the header background in the same way as the group row.
         header_table.getRow(header_row).setBackgroundColor(header_bg);
      }
   }

   /**
    * Check if the content of any of the cells will exceed the size targets set using the fit-to-frame scaling factor
    * computed earlier.  If the data exceeds the available space then it reassigns width from cells which do not require
    * the space to cells which do.
    * <p/>
    * If more space is required by the cells than is available to the table overall then it attempts to juggle the
    * available space so as to provide approximately enough width for the data and yet not allow any one column to be a
    * disproportionate size relative to other non-specified columns.
    *
    * @param table     table containing the unformatted data and any fixed column widths.
    * @param assigned  previously assigned fixed column widths; null for any column without a fixed width.
    * @param attempted width values to use unless space is insufficient.
    * @return the space actually required by each column, reapportioned as required.
    */
   protected JCUnit.Measure[] checkCellWidths(JCPageTable table, JCUnit.Measure[] assigned, JCUnit.Measure[] attempted) {
      if (LOG.isTraceEnabled()) {
         LOG.trace("Resizing table cells:\n\tFixed widths are: " + Arrays.toString(assigned) + "\n\tInitial sizes are: " + Arrays.toString(attempted));
      }

      // Arrays are indexed by column; assigned has one entry per column and decides which columns
      // are free.
      int num_cols = assigned.length;
      JCUnit.Measure[] results = new JCUnit.Measure[num_cols];
      int free_cols = 0;  // The number of columns that were not specifically assigned
      // numeric column widths.
      for (int i = 0; i < num_cols; i++) {
         if (assigned[i] == null) {
            free_cols++;
         }
      }
      // When every column has a fixed width, the assigned array itself is returned, so the caller
      // sees the same object.
      if (free_cols == 0) {
         // If there are no free columns then no reassignment is possible.
         if (LOG.isTraceEnabled()) {
            LOG.trace("All columns are fixed.  Using: " + Arrays.toString(assigned));
         }
         return assigned;
      }
      // First step is to compute the space required by each of the cells and
      // build up a list of any cells with spans
      JCPageTable headers = table.getHeaders();
      int header_rows = headers != null ? headers.getRowCount() : 0;
      // Cells spanning two or more columns are set aside and measured after the single-column
      // widths are known.
      List<AbstractPageTable.Cell> spans = new ArrayList<AbstractPageTable.Cell>();
      // Average line count per column, used later to decide how much width each column can give
      // up.
      double[] avg_height = new double[num_cols];
      double[] rows_count = new double[num_cols];

      // For each free column, every non-spanning cell is measured at the attempted width; the
      // column needs the widest cell's width, and its line counts feed the average.
      for (int i = 0; i < num_cols; i++) {
         if (assigned[i] != null) {
            results[i] = (JCUnit.Measure) assigned[i].clone();
         } else {
            JCTextStyle style = table.getColumn(i).getDefaultStyle();
            if (style == null) {
               style = table.getDefaultStyle();
            }
            // All widths are compared in points.
            double width = attempted[i].getAs(JCUnit.POINTS);
            double max_width = 0;
            double total_height = 0;
            for (int j = 0; j < table.getRowCount(); j++) {
               AbstractPageTable.Cell cell = table.getCell(j, i);
               if (cell.getSpanColumns() < 2) {
                  JCFrame frame = table.getCellFrame(j, i);
                  double[] space = getCellUsedSpace(frame, width, style);
                  max_width = Math.max(max_width, space[0]);
                  total_height += space[1];
                  rows_count[i] += 1;
               } else {
                  spans.add(cell);
               }
            }
            for (int j = 0; j < header_rows; j++) {
               // A header column's own style takes precedence over the body column style when
               // measuring header text.
               JCTextStyle col_style = table.getHeaders().getColumn(i).getDefaultStyle();
               if (col_style == null) {
                  col_style = style;
               }
               // Header rows are only counted when headers is non-null, so this loop runs only
               // with a header table.
               assert headers != null;
               AbstractPageTable.Cell cell = headers.getCell(j, i);
               if (cell.getSpanColumns() < 2) {
                  JCFrame frame = headers.getCellFrame(j, i);
                  double[] space = getCellUsedSpace(frame, width, col_style);
                  max_width = Math.max(max_width, space[0]);
                  total_height += space[1];
                  rows_count[i] += 1;
               } else {
                  spans.add(cell);
               }
            }
            // Average lines per cell; for example, three cells of 1, 1 and 4 lines give 2.0.
            avg_height[i] = total_height / rows_count[i];
            // The free column's need is the widest measured cell, before span adjustments.
            results[i] = new JCUnit.Measure(JCUnit.POINTS, max_width);
         }
      }

      if (LOG.isTraceEnabled()) {
         LOG.trace("Computed required sizes are: " + Arrays.toString(results));
      }
      // Now distribute width requirements of elements that span columns.
      for (AbstractPageTable.Cell cell : spans) {
         // Each span is measured across all the columns it covers, and any extra width goes
         // equally to its free columns.
         int column = cell.getColumnNumber();
         int cols = cell.getSpanColumns();
         JCFrame frame = cell.getFrame();
         int span_free_cols = 0;
         double try_width = 0;
         double avail_width = 0;

         // avail_width sums the widths already required in the spanned columns, and try_width sums
         // their attempted widths, which is the width the span is measured at.
         for (int k = column; k < column + cols; k++) {
            avail_width += results[k].getAs(JCUnit.POINTS);
            try_width += attempted[k].getAs(JCUnit.POINTS);
            if (assigned[k] == null) {
               span_free_cols++;
            }
         }
         // Spans over fixed columns only cannot be widened, so they are skipped, and their line
         // count is not added to any average.
         if (span_free_cols == 0) {
            // all spanned columns are fixed, so no adjustment possible.
            continue;
         }
         // The span is measured with the style of its first column.
         JCTextStyle style = table.getColumn(column).getDefaultStyle();
         if (style == null) {
            style = table.getDefaultStyle();
         }
         double[] space = getCellUsedSpace(frame, try_width, style);
         // Example: a span over two free columns needing 130pt where the columns already require
         // 60pt and 40pt adds (130 - 100) / 2 = 15pt to each.
         if (space[0] > avail_width) {
            double avg_width = (space[0] - avail_width) / span_free_cols;
            JCUnit.Measure extra = new JCUnit.Measure(JCUnit.POINTS, avg_width);

            for (int k = column; k < column + cols; k++) {
               if (assigned[k] == null) {
                  results[k].add(extra);
               }
            }
         }
         // Adjust the average heights
         for (int k = column; k < column + cols; k++) {
            // Running average update; for example, an average of 1.0 over 4 cells plus a 2-line
            // span gives (4 + 2) / 5 = 1.2.
            avg_height[k] = (avg_height[k] * rows_count[k] + space[1]) / (rows_count[k] + 1);
            rows_count[k] += 1;
         }
      }
      if (LOG.isTraceEnabled()) {
         LOG.trace("\tIncluding spans, required sizes are: " + Arrays.toString(results));
      }
      // if the table width is already at or below the requested width then no adjustment is needed.
      double original_width = 0;
      // Compares the total attempted width with the total required width to decide between
      // spreading spare space and reclaiming it.
      double current_width = 0;
      for (int i = 0; i < num_cols; i++) {
         original_width += attempted[i].getAs(JCUnit.POINTS);
         current_width += results[i].getAs(JCUnit.POINTS);
      }
      // Spare space is split equally among free columns; for example, 500pt attempted, 420pt
      // required and 4 free columns add 20pt to each.
      if (original_width >= current_width) {
         JCUnit.Measure delta = new JCUnit.Measure(JCUnit.POINTS, (original_width - current_width) / free_cols);
         for (int i = 0; i < num_cols; i++) {
            if (assigned[i] == null) {
               results[i].add(delta);
            }
         }
         if (LOG.isTraceEnabled()) {
            LOG.trace("Expanded columns to fit, current sizes are: " + Arrays.toString(results));
         }
         return results;
      }
      // Must reclaim space from the columns
      double required = current_width - original_width;
      // Calculate the reclaim weights.  Make these proportional to
      // the average number of lines/rows each cell occupies.
      //
      // Additionally calculate a backup set of weights which will
      // be used only if we cannot apportion the entire space from
      // multi-line cells (i.e. if the reclaim weights total less than 1).
      double[] reclaim_weights = new double[num_cols];
      double[] backup_weights = new double[num_cols];
      double total_weight = 0;
      // Minimum column width is 24pt or a twentieth of the attempted total, whichever is smaller;
      // a 300pt table gives 15pt.
      double min_dist = Math.min(24, original_width / 20);

      JCUnit.Measure minimum = new JCUnit.Measure(JCUnit.POINTS, min_dist);
      // Fixed columns and columns already below the minimum get zero weight and are never shrunk.
      for (int i = 0; i < num_cols; i++) {
         if (assigned[i] == null && !results[i].lessThan(minimum)) {
            // Columns averaging exactly one line give nothing by the main weights, since shrinking
            // them would add lines; wrapping columns give more the more lines they already take.
            if (avg_height[i] == 1) {
               reclaim_weights[i] = 0;
               // Backup weights grow with column width instead; for example, a 300pt single-line
               // column with a 24pt minimum gets 300 / 240 = 1.25.
               backup_weights[i] = results[i].distance / (min_dist * 10);
            } else if (avg_height[i] < 1.5) {
               reclaim_weights[i] = 0.4;
               backup_weights[i] = results[i].distance / (min_dist * 8);
            } else if (avg_height[i] < 2) {
               reclaim_weights[i] = 0.6;
               backup_weights[i] = results[i].distance / (min_dist * 6);
            } else {
               reclaim_weights[i] = 1;
               backup_weights[i] = results[i].distance / (min_dist * 5);
            }
            total_weight += reclaim_weights[i];
         } else {
            reclaim_weights[i] = 0;
            backup_weights[i] = 0;
         }
      }
      // If the main weights total less than one, the width-based backup weights replace them for
      // all columns.
      if (total_weight < 1) {
         // There's not much multi-line material in the table.  Use
         // the backup weights instead.
         total_weight = 0;
         for (int i = 0; i < num_cols; i++) {
            reclaim_weights[i] = backup_weights[i];
            total_weight += backup_weights[i];
         }
      }
      // When even the backup weights total less than one, nothing is reclaimed and the required
      // widths are returned, wider than attempted.
      if (total_weight >= 1) {
         double gained = 0;
         for (int i = 0; i < num_cols; i++) {
            if (assigned[i] == null && reclaim_weights[i] != 0) {
               // Each column's share of the required space is proportional to its weight.
               JCUnit.Measure want = new JCUnit.Measure(
                     JCUnit.POINTS,
                     required * reclaim_weights[i] / total_weight
               );
               JCUnit.Measure test = (JCUnit.Measure) results[i].clone();
               test.subtract(minimum);
               // A column that cannot give its full share drops to the minimum and leaves the
               // second pass; for example, 60pt required over widths 100pt and 40pt with equal
               // weights and a 24pt minimum takes 30pt from the first and only 16pt from the
               // second.
               if (want.greaterThan(test)) {
                  gained += (results[i].distance - minimum.distance);
                  results[i] = (JCUnit.Measure) minimum.clone();
                  reclaim_weights[i] = 0;
               } else {
                  gained += want.distance;
                  results[i].subtract(want);
                  // The new weight is the remaining room above the minimum, so the second pass
                  // takes more from columns with more room left.
                  reclaim_weights[i] = results[i].distance - min_dist;
               }
            }
         }
         // Second pass spreads the shortfall over columns with room left; in the example above
         // 14pt more comes off the 70pt column, leaving 56pt.
         if (gained < required) {
            required -= gained;
            total_weight = 0;
            for (int i = 0; i < num_cols; i++) {
               total_weight += reclaim_weights[i];
            }
            for (int i = 0; i < num_cols; i++) {
               if (reclaim_weights[i] > 0) {
                  JCUnit.Measure want = new JCUnit.Measure(
                        JCUnit.POINTS,
                        required * reclaim_weights[i] / total_weight
                  );
                  results[i].subtract(want);
               }
            }
         }
      }
      return results;
   }

   /**
    * Measures a rendered cell frame and returns {width needed in points, line count};
    * checkCellWidths uses both values.
    */
   protected double[] getCellUsedSpace(JCFrame frame, double cellWidth, JCTextStyle columnDefault) {
      JCUnit.Point insertion = frame.getInsertionPoint();
      // An insertion point still at the origin means nothing was rendered, so the cell needs no
      // width and counts zero lines.
      if (insertion.x == 0 && insertion.y == 0) {
         // nothing has been rendered into the table.
         return new double[]{0, 0};
      }
      double x = insertion.getX().getAs(JCUnit.POINTS);
      double y = insertion.getY().getAs(JCUnit.POINTS);
      JCFlowInfo info = frame.getFlowInfo();
      // The line spacing converts the vertical insertion point into a number of lines.
      double height = info.lineSpacing.getAs(JCUnit.POINTS);

      // The current text style of the flow decides the padding font, falling back to the column
      // default.
      JCTextStyle style = frame.getFlowInfo().currentTextStyle;
      if (style == null) {
         style = columnDefault;
      }
      Font font = style.getFont();
      // Padding is the width of two spaces in the cell font, measured with an identity transform,
      // no antialiasing and fractional metrics.
      double pad = font.getStringBounds("  ", new FontRenderContext(new AffineTransform(), false, true)).getWidth();
      // Text that never left its first line needs its end position plus padding, as one line.
      if (info.firstLine) {
         // special case where content prevented entire line from wrapping.
         return new double[]{x + pad, 1};
      } else if (y < height * 2.4) {
         // if two lines were rendered then we cannot be sure that some of
         // the first line of text wouldn't potentially wrap to the second line
         double width = x + cellWidth + pad;
         // Under 2.4 lines, width is the end of the last line plus one full cell width plus
         // padding, and lines is that width over the cell width; for example, x = 40, cell 100,
         // pad 6 gives 146pt and 1.46 lines.
         return new double[]{
               width,
               width / cellWidth
         };
      }
      // Longer content asks for twice the cell width and reports lines as the vertical position
      // over the line spacing.
      return new double[]{
            2 * cellWidth,
            y / height
      };
   }

   /**
    * Reapportion the space between the columns based upon the space actually required by each column as calculated
    * previously.
    * <p/>
    * The calculation is based on the assumption that the assigned values will be used as-is for fixed columns in
    * calculating the total "fixed" size The remaining unassigned columns can be sized in proportion to the space
    * reserved for them on a fit-to-frame.
    *
    * @param fixed    specified column widths - null for any column not specifically assigned a width.
    * @param assigned widths sized to fit-to-frame
    * @param actual   widths calculated to fit the data.
    * @return an array containing the actual space required by each column with reassignment to fit the frame if
    * required. The array is the same size as the other Measure arrays.
    */
   protected JCUnit.Measure[] reassignSpace(JCUnit.Measure total_space, JCUnit.Measure[] fixed, JCUnit.Measure[] assigned, JCUnit.Measure[] actual) {
      int num_cols = actual.length;
      JCUnit.Measure[] reassigned = new JCUnit.Measure[num_cols];
      // Start by calculating the amount of space which actually is required (used by) the fixed columns.
      // Any assigned column which requires less space than fit-to-frame will result in space being reclaimed
      // and redistributed.
      JCUnit.Measure used_space = new JCUnit.Measure(JCUnit.POINTS);
      JCUnit.Measure[] extra_requested = new JCUnit.Measure[num_cols];
      JCUnit.Measure total_requested = new JCUnit.Measure(JCUnit.POINTS);
      // Growing free columns count their fit-to-frame width as used and record the extra they
      // want; shrinking ones and fixed ones are final here.
      for (int i = 0; i < num_cols; i++) {
         if (fixed[i] == null) {
            // if this unassigned column requires more space than it was initially allocated then determine the extra space needed.
            if (assigned[i].lessThan(actual[i])) {
               // The growing column's base stays counted as used; only the extra competes for the
               // remaining space.
               used_space.add(assigned[i]);
               extra_requested[i] = (JCUnit.Measure) actual[i].clone();
               extra_requested[i].subtract(assigned[i]);
               total_requested.add(extra_requested[i]);
            } else {
               // Otherwise we give the column the minimum amount of space needed.
               // If this colummn requires less space than previously assigned, then
               // this column will have reclaimable space.
               used_space.add(actual[i]);
               reassigned[i] = (JCUnit.Measure) actual[i].clone();
            }
         } else {
            // fixed columns keep their specified width.
            used_space.add(fixed[i]);
            reassigned[i] = (JCUnit.Measure) fixed[i].clone();
         }
      }
      // Space left for extra requests after every column's base allocation.
      JCUnit.Measure avail_space = (JCUnit.Measure) total_space.clone();
      avail_space.subtract(used_space);
      // When the bases already exceed the total, growing columns fall back to their fit-to-frame
      // widths with no extra.
      if (avail_space.lessThan(new JCUnit.Measure(JCUnit.POINTS))) {
         // if the fixed columns actually exceed the available space.
         // No reassignment to unassigned columns is possible.
         for (int i = 0; i < num_cols; i++) {
            if (reassigned[i] == null) {
               reassigned[i] = (JCUnit.Measure) assigned[i].clone();
            }
         }
         return reassigned;
      }
      // Factor 1 grants every request in full.
      double factor = 1;

      // When requests exceed the space, each is scaled equally; for example, 30pt available for
      // 60pt requested grants half of each.
      if (avail_space.lessThan(total_requested)) {
         // use the space available for it by considering the
         // multiplier which will allow all to use the same amount
         // of space.
         factor = avail_space.getAs(JCUnit.POINTS) / total_requested.getAs(JCUnit.POINTS);
      }

      // Only growing columns remain unset; each gets its scaled extra on top of its fit-to-frame
      // width.
      for (int i = 0; i < num_cols; i++) {
         if (reassigned[i] == null) {
            reassigned[i] = (JCUnit.Measure) extra_requested[i].clone();
            reassigned[i].multiply(factor);
            used_space.add(reassigned[i]);
            avail_space.subtract(reassigned[i]);
            // The required space must be added to the fit-to-frame
            // assigned amount.
            reassigned[i].add(assigned[i]);
         }
      }
      // If there is still unallocated space then reapplie it to the columns
      if (avail_space.greaterThan(new JCUnit.Measure(JCUnit.POINTS))) {
         // Leftover space goes to every column, fixed ones included, in proportion to its current
         // width.
         for (int i = 0; i < num_cols; i++) {
            double proportion = reassigned[i].getAs(JCUnit.POINTS) / used_space.getAs(JCUnit.POINTS);
            JCUnit.Measure extra = (JCUnit.Measure) avail_space.clone();
            extra.multiply(proportion);
            reassigned[i].add(extra);
         }
      }
      return reassigned;
   }

   // Attach and get the table headers - null-safe insurance policy
   protected static JCPageTable getHeaders(JCPageTable table) {
      JCPageTable headers = table.getHeaders();
      if (headers == null) {
         headers = table.createHeaders();
      }
      return headers;
   }


   /**
    * Writes one HTML header cell with width, alignment and no-wrap settings from the column's
    * visual properties, plus a sort link and sort icon when sorting applies.
    */
   private void printColumnHeader(Writer out, int col, RenderContext renderContext, boolean isOnGroupRow, int numRowsPrinted) throws IOException {
      // Sort icons live under the theme's request URL, itself under the context path.
      String themePath = renderContext.getTheme().getRequestUrl();
      List<? extends TableColumnVisualProperties> colVisualBindings = visualProps.getColumns();
      DataPoint[] headers = tableData.getHeaders();
      StringBuilder clas = new StringBuilder(64);
      out.write("<th");
      // Headers moved up to the group row span both header rows and carry the "bottom" class.
      if (isOnGroupRow) {
         addToClass(clas, "bottom");
         out.write(" rowspan='2'");
      }

      // Only columns with visual settings get style attributes; others get a bare cell.
      if (colVisualBindings.size() > col) {
         TableColumnVisualProperties colVB = colVisualBindings.get(col);
         if (colVB != null) {
            String align = colVB.getHeaderAlign();
            int width = colVB.getWidth();
            StringBuilder style = new StringBuilder(64);
            if (align != null) {
               style.append("text-align: ").append(align).append(';');
            }
            if (width != 0) {
               // Widths are written in pixels, the same number that the PDF path treats as points.
               style.append("width: ").append(width).append("px;");
            }
            if (style.length() > 0) {
               out.write(" style='" + style + '\'');
            }
            if (colVB.isHeaderNoWrap()) {
               addToClass(clas, "no-wrap");
            }
         }
      }

      if (clas.length() > 0) {
         out.write(" class='" + clas + "'");
      }
      out.write('>');

      // Columns past the header array or with a null header get an empty cell, with no sort link.
      if (col < headers.length && headers[col] != null) {
         boolean allowSort = false;
         int sortedColumn = -1;
         boolean ascending = false;
         // Sorting is offered only with more than one printed row, outside read-only output, and
         // for columns that have a sort order.
         if (numRowsPrinted > 1 && !renderContext.isReadOnly()) {
            allowSort = tableData.getColumnSortOrder(col) != null;
            sortedColumn = tableData.getSortedColumn();
            if (sortedColumn == col) {
               ascending = tableData.isSortedAscending();
            }
         }

         // Clicking posts the column index together with the sort direction flag.
         if (allowSort) {
            out.write("<a href=\"#\" onclick=\"");
            // The reverse flag is "N" when a different column is clicked or the current sort is
            // already reversed, and "Y" when the sorted, unreversed column is clicked again, so
            // repeated clicks toggle direction.
            new PortalActionScriptHandler(ActionScriptHandler.Type.normal, ajaxDelegate.getPath())
                  .setParameter(PARAM_TABLE_ID, ajaxDelegate.getGuid())
                  .setParameter(PARAM_COLUMN, String.valueOf(col))
                  .setParameter(PARAM_SORT_REVERSE, (sortedColumn != col || tableData.isSortedReversed()) ? "N" : "Y").render(out);
            out.write("\">");
         }
         headers[col].renderHTML(renderContext, out);
         // The icon shows the current direction only on the sorted column, and only when sorting
         // was offered, because sortedColumn stays -1 otherwise.
         if (sortedColumn == col) {
            String iconPath;
            if (ascending) {
               iconPath = "/images/table/sortUp.gif";
            } else {
               iconPath = "/images/table/sortDown.gif";
            }
            // The tooltip key becomes "rowTable.sortedAscending" or "rowTable.sortedDescending".
            String imgTitle = "rowTable.sorted" + (ascending ? "Ascending" : "Descending");
            RenderUtils.renderImage(out, renderContext.getContextPath() + themePath, i18n,
                  renderContext.getLocale(), iconPath, imgTitle, null, String.valueOf(7), String.valueOf(4), ALIGN_BASELINE);
         }
         if (allowSort) {
            out.write("</a>");
         }
      }
      out.write("</th>");
   }

   /**
    * Renders a PDF header cell's value into the given cell context; missing headers leave the cell
    * empty.
    */
   private void printColumnHeaderPDF(RenderPDFContext pdfContext, int col) throws IOException {
      List<? extends TableColumnVisualProperties> colVisualBindings = visualProps.getColumns();
      DataPoint[] headers = tableData.getHeaders();
      if (colVisualBindings.size() > col) {
         TableColumnVisualProperties colVB = colVisualBindings.get(col);
      }
      if (col < headers.length && headers[col] != null) {
         headers[col].renderPDF(pdfContext);
      }
   }

   /**
    * Opens the selection container with id guid + "_form"; printDataTable closes it after the
    * table.
    */
   private static void outputSelectionForm(RenderContext renderContext, String guid) throws IOException {
      Writer out = renderContext.getOut();
      // A form element is used when output is writable and a div in read-only output.
      String element = !renderContext.isReadOnly() ? "form" : "div";
      out.append("<").append(element).append(" id=\"");
      out.write(guid);
      out.write("_form\">");
   }

   /**
    * Determine the number of input rows that actually have data in them and which should be printed.
    *
    * @param body             the table data body row array.
    * @param numRows          the number of (potential) entries in the array.
    */
   protected int selectOutputRows(ComponentContext componentContext, TableData.BodyRow[] body, int numRows, int filterColumn) {
      // Example: with the rows limit feature on, an initial limit of 25 and rowsLimit 50, at most
      // 50 rows are printed; with the feature off every row may print.
      int maxRowsPrinted = numRows;
      if (visualProps.isShowRowsLimit()) {
         maxRowsPrinted = visualProps.getInitialRowsLimit();
         if (rowsLimit != -1) {
            maxRowsPrinted = rowsLimit;
         }
      }
      // The filter text comes from the context attribute named by PARAM_FILTER.
      String filterValue = (String) componentContext.getAttribute(PARAM_FILTER);
      if (filterValue != null) {
         // An empty filter text disables filtering, as does a filter column of -1.
         if (filterValue.length() == 0) {
            filterValue = null;
         } else {
            // Matching is a case-insensitive substring test; for example, the filter "ab" matches
            // the cell text "CAB".
            filterValue = filterValue.toUpperCase();
         }
      }
      int rowsPrinted = 0;
      int row;
      // The loop stops as soon as the limit is reached, so rows after it are not filtered.
      for (row = 0; row < numRows && rowsPrinted < maxRowsPrinted; row++) {
         TableData.BodyRow bodyRow = body[row];
         DataPoint[] bodyRowColumns = bodyRow.getColumns();
         // apply filter
         if (filterValue != null && filterColumn != -1
               && (filterColumn >= bodyRowColumns.length || bodyRowColumns[filterColumn] == null
               || bodyRowColumns[filterColumn].getValue(componentContext) == null ||
               !bodyRowColumns[filterColumn].getValue(componentContext).toString().toUpperCase().contains(filterValue))) {
            // Rows fail the filter when the filter column is missing, null or has a null value in
            // that row.
            bodyRow.setIncluded('N');
         } else {
            bodyRow.setIncluded('Y');
            rowsPrinted++;
         }
      }
      // Only reached when the rows limit stopped the loop before the end of the body.
      if (row < numRows) {
         body[row].setIncluded('S'); // SHOW ALL LINK
      }
      return rowsPrinted;
   }

   /**
    * Output a table body
    *
    * @param body        zero-based row array.
    * @param numRows     number of rows to print
    * @param numCols     number of columns
    * @param adguid      table guid used as <code>id</code>.
    */
   private void outputBody(RenderContext renderContext,
                           TableData.BodyRow[] body,
                           int numRows,
                           int numCols,
                           int startRow,
                           int endRow,
                           String adguid
   ) throws IOException {
      // Writes the tbody: it sets up selection state and script names, adds an optional select-all
      // row, computes column maxima for relative renderers, finds the dwell reaction and then
      // writes each flagged row that falls inside the startRow-endRow page window.
      Writer out = renderContext.getOut();

      out.write("<tbody>");

      // Selection state stays empty when selectors are off or no view component exists.
      int[] selectionIndices = NO_SELECTION_INDICES;
      int selectionIndex = NO_SELECTION;
      String onClick = null;
      String onClickArgs = null;
      // onClick is a client function name and onClickArgs its argument text; outputInputElement
      // joins them into "name(args)".
      if (visualProps.isShowSelectors()) {
         // Determine radio/checkbox onclick trigers
         if (ajaxDelegate.getViewComponent() != null && tableData.getMultipleSelectionRows() != null) {
            // Multiple selection asks the subclass for checked body indices.
            selectionIndices = getSelectionIndices(renderContext);
         } else if (ajaxDelegate.getViewComponent() != null) {
            // Single selection gets a report row number from the subclass, which is mapped to the
            // body array index with that row number.
            int index = getSelectedRowIndex(renderContext);

            // Map the report number to the index value of retrieved rows
            for (int j = 0; j < tableData.getBody().length; j++) {
               if ((tableData).getBody()[j].getRowNum() == index) {
                  selectionIndex = j;
                  break;
               }
            }
         }
         // Non-batch selections submit to the delegate's action URL ending in ".act".
         String urlString = ajaxDelegate.getPath() + ".act";
         if (tableData.getMultipleSelectionRows() != null && !renderContext.isReadOnly()) { // multiple selection table
            if (tableData.isMultipleSelectionBatchSelect()) {
               // Batch mode only needs the guid, because nothing is submitted until the batch link
               // is clicked.
               onClickArgs = '\'' + adguid + '\'';
            } else {
               onClickArgs = '\'' + adguid + "','" + urlString + '\'';
            }
            // "select all" row
            DataPoint selectAllLabel = tableData.getShowAllSelectorLabel();

            // The select-all row is written only when a select-all label is configured.
            if (selectAllLabel != null) {
               if (tableData.isMultipleSelectionBatchSelect()) {
                  onClick = "doMultipleSelectAll";
               } else {
                  onClick = "doMultipleSelectAllSubmit";
               }
               boolean checked = false;
               if (isSelectAllChecked()) {
                  checked = true;
               }
               out.write("<tr>");
               // The select-all checkbox passes true as its last argument, and per-row checkboxes
               // then receive ",false", so the client can tell the two apart.
               outputInputElement(out, "checkbox", "chkbAll", "true", onClick, onClickArgs + ",true", checked, null);
               out.write("<td>");
               selectAllLabel.renderHTML(renderContext, out);
               out.write("</td>");
               out.write("</tr>");
               onClickArgs += ",false";
            } else if (!tableData.isMultipleSelectionBatchSelect()) {
               // Without a select-all label, batch mode leaves onClick null so row checkboxes
               // submit nothing on their own.
               onClick = "doMultipleSelectSubmit";
            }
         } else {
            // Single selection args end with a comma so the row index can be appended per row; for
            // example "'g1','/p.act'," plus "3".
            onClick = "doSingleSelectSubmit";
            onClickArgs = '\'' + adguid + "','" + urlString + "',";
         }
      }
      // NaN marks columns without a renderer that needs a maximum; the value becomes 0 when the
      // first such cell is found.
      double[] columnMaxes = new double[numCols];
      double[] columnMaxTotals = new double[numCols];
      for (int col = 0; col < numCols; col++) {
         columnMaxes[col] = Double.NaN;
         columnMaxTotals[col] = Double.NaN;
      }
      // The time range is resolved lazily, at the first DataObject cell, and reused for the rest
      // of the column scan.
      SpecificTimeRange specificTimeRange = null;
      // Find out maxes if needed
      boolean hasMaxRenderer = false;
      // Every row is scanned while some renderer needs a maximum; if the first row has no such
      // cell the scan stops after it.
      for (int row = 0; row < numRows; row++) {
         TableData.BodyRow bodyRow = body[row];
         for (int col = 0; col < numCols; col++) {
            DataPoint bodyCol = bodyRow.getColumns()[col];
            if (bodyCol != null) {
               DataRenderer bodyColRenderer = bodyCol.getRenderer(renderContext);
               // Only renderers that render relative to a maximum and say they need it take part.
               if (bodyColRenderer != null && bodyColRenderer instanceof RendersNumberRelativeToMax &&
                     ((RendersNumberRelativeToMax) bodyColRenderer).needsMaxValue()) {
                  hasMaxRenderer = true;
                  if (Double.isNaN(columnMaxes[col])) {
                     columnMaxes[col] = 0;
                  }
                  if (Double.isNaN(columnMaxTotals[col])) {
                     columnMaxTotals[col] = 0;
                  }
                  Object cellValue = bodyCol.getValue(renderContext);
                  // Numbers update both the maximum and the running maximum total; lists
                  // contribute their largest element and their numeric total.
                  if (cellValue instanceof Number) {
                     columnMaxes[col] = Math.max(columnMaxes[col], ((Number) cellValue).doubleValue());
                     columnMaxTotals[col] = Math.max(columnMaxTotals[col], columnMaxes[col]);
                  } else if (cellValue instanceof List) {
                     //noinspection unchecked
                     columnMaxes[col] = Math.max(columnMaxes[col], RendererUtils.getBiggestNumericValueFromList((List) cellValue));
                     //noinspection unchecked
                     columnMaxTotals[col] = Math.max(columnMaxTotals[col], RendererUtils.totalNumericList((List) cellValue, renderContext));
                  } else if (cellValue instanceof DataObject) {
                     // DataObject values contribute their maximum over the current time range,
                     // built from the context's timestamp.
                     if (specificTimeRange == null) {
                        TimeRange tr = renderContext.getTimeRange();
                        specificTimeRange = tr.createTimeRange(renderContext.getTimestamp());
                     }
                     Double periodMax = DataObjectUtils.getPeriodMaxFromMetric((DataObject) cellValue, specificTimeRange);
                     // Null and Double.MAX_VALUE results are ignored and leave the column maximum
                     // unchanged.
                     if (periodMax != null && periodMax != Double.MAX_VALUE) {
                        columnMaxes[col] = Math.max(columnMaxes[col], periodMax);
                        columnMaxTotals[col] = Math.max(columnMaxTotals[col], periodMax);
                     }
                  }
               }
            }
         }
         if (!hasMaxRenderer) {
            break;
         }
      }

      // The view flow's "dwell" action supplies the reaction that decides which cells get hover
      // handlers.
      Reaction dwellReaction = null;
      if (ajaxDelegate.getViewComponent() != null) {
         Flow flow = ajaxDelegate.getViewComponent().getView().getFlow();
         if (flow != null) {
            Action action = flow.getAction("dwell");
            if (action != null) {
               dwellReaction = action.getReaction();
            }
         }
      }

      // Counts only rows flagged 'Y', starting at -1 so the first one is 0, and compares that
      // count with the page window.
      int potentialPrintRow = NO_SELECTION;
      for (int row = 0; row < numRows; row++) {

         TableData.BodyRow bodyRow = body[row];
         // The 'S' marker from selectOutputRows ends output, so rows beyond the rows limit never
         // appear even if flagged earlier.
         if (bodyRow.getIncluded() == 'S') {
            break;
         }
         if (bodyRow.getIncluded() == 'N') {
            continue;
         }
         // Example: page 2 with 10 rows per page has window 10 to 19, so the 11th to 20th included
         // rows are printed.
         potentialPrintRow++;
         if (potentialPrintRow < startRow) {
            continue;
         }
         if (potentialPrintRow > endRow) {
            break;
         }
         DataPoint[] bodyRowColumns = bodyRow.getColumns();

         String clas = "";
         // Alternation restarts on each page because the index is relative to startRow.
         boolean isOddRow = isAlternateRow(potentialPrintRow - startRow, renderContext);
         // With alternate colours on, every second printed row gets the "alternate" class when no
         // odd colour is set or both colours are set; printTableCSS colours that class.
         if (!isOddRow && visualProps.getUseAlternateColor()) {
            if ((visualProps.getRowOddBackColor() == null) ||
                  (visualProps.getRowOddBackColor() != null && visualProps.getRowEvenBackColor() != null)) {
               clas = " class='alternate'";
            }
         }

         out.append("<tr").append(clas);
         // Hover handlers are added to every printed row unless highlighting was turned off.
         if (hightlightOnHover) {
            out.append(" onmouseover=\"OldTable.rowMouseOver(this, event)\" ");
            out.append(" onmouseout=\"OldTable.rowMouseOut(this, event)\" ");
         }
         out.write(">");

         // Selector inputs are left out of read-only output entirely.
         if (visualProps.isShowSelectors() && !renderContext.isReadOnly()) {
            if (tableData.getMultipleSelectionRows() != null) {
               boolean checked = false;
               // Checked indices are compared with the body array position, not the printed-row
               // count.
               for (int index : selectionIndices) {
                  // A row is checked when a selected index equals this row's body array position.
                  if (index == row) {
                     checked = true;
                  }
               }
               // Checkbox names carry the body index, for example "chkb7".
               outputInputElement(out, "checkbox", "chkb" + row, "true", onClick, onClickArgs, checked, null);
            } else {
               String rowStr = Integer.toString(row);
               // Radio buttons share one name and carry the body index as value and last script
               // argument.
               outputInputElement(out, "radio", "rdBtn", rowStr, onClick, onClickArgs + rowStr, selectionIndex == row, "smallRadio");
            }
         }

         // Each row is read for numCols columns, so every body row must have at least that many
         // column entries.
         for (int col = 0; col < numCols; col++) {
            printDataCell(renderContext, bodyRowColumns[col], columnMaxes[col], columnMaxTotals[col], row, col,
                  dwellReaction, body, adguid);
         }
         out.write("</tr>");
      }
      out.write("</tbody>");

   }

   /**
    * Hook for subclasses; the base table never pre-checks the select-all box.
    */
   protected boolean isSelectAllChecked() {
      return false;
   }

   /**
    * Hook returning the selected report row number; the base table returns NO_SELECTION.
    */
   protected int getSelectedRowIndex(ComponentContext componentContext) {
      return NO_SELECTION;
   }

   /**
    * Hook returning checked body indices; the base table returns the shared empty array.
    */
   protected int[] getSelectionIndices(ComponentContext componentContext) {
      return NO_SELECTION_INDICES;
   }

   /**
    * Decides whether a printed row gets the first of the two alternating shades; outputBody and
    * outputBodyPDF pass the printed-row index.
    */
   private boolean isAlternateRow(int row, ComponentContext componentContext) {
      // th case sorting is used.  For sorted rows odd/even values
      // are not determined by the row but by the values in
      // a column in that row.
      if (getCurrentSortColumn() != null) {
         // With a sort column set, the value stored by printDataCell for the previous row decides,
         // so rows with equal sorted values share a shade; before the first flip the attribute is
         // absent and this returns false.
         Object alterRow = componentContext.getAttribute(ODD_ROW_ATTR);
         return alterRow != null && (Boolean) alterRow;
      }
      // Without sorting, even indices 0, 2, 4 return true.
      return row % 2 == 0;
   }

   /**
    * PDF counterpart of outputBody: the same column maximum scan, then every flagged row inside
    * the window is written into the table row with its body index, with alternate backgrounds and
    * per-cell styles.
    */
   private void outputBodyPDF(RenderPDFContext pdfContext, JCPageTable table, TableData.BodyRow[] body, int numRows, int numCols, int startRow, int endRow) throws IOException {
      // Calculate Colum Maxes (only if necessary).
      double[] columnMaxes = new double[numCols];
      double[] columnMaxTotals = new double[numCols];
      for (int col = 0; col < numCols; col++) {
         columnMaxes[col] = Double.NaN;
         columnMaxTotals[col] = Double.NaN;
      }
      SpecificTimeRange specificTimeRange = null;
      boolean hasMaxRenderer = false;
      // Same scan as in outputBody: it stops after the first row if that row has no cell needing a
      // maximum.
      for (int row = 0; row < numRows; row++) {
         TableData.BodyRow bodyRow = body[row];
         for (int col = 0; col < numCols; col++) {
            DataPoint bodyCol = bodyRow.getColumns()[col];
            if (bodyCol != null) {
               DataRenderer bodyColRenderer = bodyCol.getRenderer(pdfContext);
               if (bodyColRenderer instanceof RendersNumberRelativeToMax &&
                     ((RendersNumberRelativeToMax) bodyColRenderer).needsMaxValue()) {
                  hasMaxRenderer = true;
                  if (Double.isNaN(columnMaxes[col])) {
                     columnMaxes[col] = 0;
                  }
                  if (Double.isNaN(columnMaxTotals[col])) {
                     columnMaxTotals[col] = 0;
                  }
                  Object cellValue = bodyCol.getValue(pdfContext);
                  if (cellValue instanceof Number) {
                     columnMaxes[col] = Math.max(columnMaxes[col], ((Number) cellValue).doubleValue());
                     columnMaxTotals[col] = Math.max(columnMaxTotals[col], columnMaxes[col]);
                  } else if (cellValue instanceof List) {
                     //noinspection unchecked
                     columnMaxes[col] = Math.max(columnMaxes[col], RendererUtils.getBiggestNumericValueFromList((List) cellValue));
                     //noinspection unchecked
                     columnMaxTotals[col] = Math.max(columnMaxTotals[col], RendererUtils.totalNumericList((List) cellValue, pdfContext));
                  } else if (cellValue instanceof DataObject) {
                     if (specificTimeRange == null) {
                        TimeRange tr = pdfContext.getTimeRange();
                        specificTimeRange = tr.createTimeRange(pdfContext.getTimestamp());
                     }
                     Double periodMax = DataObjectUtils.getPeriodMaxFromMetric((DataObject) cellValue, specificTimeRange);
                     if (periodMax != null && periodMax != Double.MAX_VALUE) {
                        columnMaxes[col] = Math.max(columnMaxes[col], periodMax);
                        columnMaxTotals[col] = Math.max(columnMaxTotals[col], periodMax);
                     }
                  }
               }
            }
         }
         if (!hasMaxRenderer) {
            break;
         }
      }
      // Output the data.
      int potentialPrintRow = NO_SELECTION;
      // Same 'S', 'N' and window checks as the HTML loop.
      for (int row = 0; row < numRows; row++) {
         TableData.BodyRow bodyRow = body[row];
         if (bodyRow.getIncluded() == 'S') {
            break;
         }
         if (bodyRow.getIncluded() == 'N') {
            continue;
         }
         potentialPrintRow++;
         if (potentialPrintRow < startRow) {
            continue;
         }
         if (potentialPrintRow > endRow) {
            break;
         }
         DataPoint[] bodyRowColumns = bodyRow.getColumns();
         // The shade index is not made relative to startRow here, since PDF output always starts
         // at row 0.
         boolean isAltRow = isAlternateRow(potentialPrintRow, pdfContext);
         // Rows use the odd colour by default and the even colour when isAlternateRow is true; an
         // unset colour leaves the row background alone.
         if (visualProps.getUseAlternateColor()) {
            Color bg = visualProps.getRowOddBackColor();
            if (isAltRow)
               bg = visualProps.getRowEvenBackColor();
            if (bg != null) {
               // The table row is addressed by body index, while shading uses the printed-row
               // count.
               table.getRow(row).setBackgroundColor(bg);
            }
         }
         for (int col = 0; col < numCols; col++) {
            JCFrame cell = table.getCellFrame(row, col);
            RenderPDFContext cell_context = pdfContext.create(cell);
            // Each cell renders with the style the table assigned to it, which includes any column
            // alignment from populateTable.
            cell_context.setPDFTextStyle(table.getCell(row, col).getStyle());

            // printDataCellPDF may replace the style for header or highlighted cells.
            printDataCellPDF(cell_context, bodyRowColumns[col], columnMaxes[col], columnMaxTotals[col], row, col);
         }
      }
   }

   /**
    * Writes a table data column.
    *
    * @param out        the stream to write to
    * @param type       the html input type to write
    * @param name       the input name attribute
    * @param value      the value attribute
    * @param onClickArg argument for onClick event, could be null
    * @throws java.io.IOException error occurred
    */
   private static void outputInputElement(Writer out, String type, String name, String value, String onClick,
                                          String onClickArg, boolean checked, String styleClass) throws IOException {
      // Each attribute is appended by closing the previous value's quote first, so the final
      // "\"/>" closes the last one; for example onClick "doSingleSelectSubmit" with arg
      // "'g1','/p.act',3" gives onClick="doSingleSelectSubmit('g1','/p.act',3)".
      out.write("<td><input type=\"");
      out.write(type);
      out.write("\" name=\"");
      out.write(name);
      out.write("\" value=\"");
      out.write(value);
      // Only the checked state adds an attribute; unchecked inputs carry no checked attribute.
      if (checked) {
         out.write("\" checked=\"true");
      }
      if (styleClass != null) {
         out.write("\" class=\"");
         out.write(styleClass);
      }
      // A null onClick writes no handler; a null argument writes empty parentheses.
      if (onClick != null) {
         out.write("\" onClick=\"");
         out.write(onClick);
         out.write('(');
         if (onClickArg != null) {
            out.write(onClickArg);
         }
         out.write(')');
      }
      out.write("\"/></td>");
   }

   /**
    * Print css classes for this table instance.
    *
    * @param renderContext - render context
    * @param adguid        - table guid used as <code>id</code>.
    * @throws java.io.IOException - a problem occurred
    */
   private void printTableCSS(RenderContext renderContext, String adguid) throws IOException {
      // Every rule is prefixed with "#" plus the table guid so several tables on one page keep
      // their own styles.
      Writer sb = renderContext.getStylesOut();
      // Link colour for selectable cells and sort links.
      if (visualProps.getSelectableTextColor() != null) {
         sb.append("#").append(adguid).append(" a {\n")
               .append("\tcolor: ").append(ColorUtils.fromColor(visualProps.getSelectableTextColor())).append(";\n")
               .append("}\n");
      }

      // A positive column height sets every row's height in pixels.
      if (visualProps.getColumnHeight() > 0) {
         sb.append("#").append(adguid).append(" tr {\n")
               .append("\theight: ").append(Integer.toString(visualProps.getColumnHeight())).append("px;\n")
               .append("}\n");

      }

      // The alternate class gets the even colour only when both colours are set; the odd colour is
      // the table background from writeTableStyle.
      if (visualProps.getUseAlternateColor() && visualProps.getRowOddBackColor() != null && visualProps.getRowEvenBackColor() != null) {
         sb.append("#").append(adguid).append(" tr.alternate {\n")
               .append("\tbackground-color: ").append(ColorUtils.fromColor(visualProps.getRowEvenBackColor())).append(";\n")
               .append("}\n");
      }
      // Header styles target thead rows and cells when header rows exist, or every th otherwise.
      HeaderVisualProperties header = visualProps.getHeader();
      if (header.isStyleSet(false)) {
         if (visualProps.hasHeaderRows()) {
            sb.append("#").append(adguid).append(" thead tr, ")
                  .append("#").append(adguid).append(" thead th ")
                  .append("{\n");
         } else {
            sb.append("#").append(adguid).append(" th {\n");
         }
         header.renderCSS(sb, false);
         sb.append("}\n");
      }
      // Selectable text inside headers, such as sort links, gets its own rule.
      if (header.isSelectableTextStyleSet()) {
         if (visualProps.hasHeaderRows()) {
            sb.append("#").append(adguid).append(" thead tr a, ")
                  .append("#").append(adguid).append(" thead th a ")
                  .append("{\n");
         } else {
            sb.append("#").append(adguid).append(" th a {\n");
         }
         header.renderSelectableTextCssStyle(sb);
         sb.append("}\n");
      }
      // td.highlighted
      HeaderVisualProperties highlight = visualProps.getHighlight();
      // Highlight styles match the "highlight" class that printDataCell adds to highlighted cells.
      if (highlight != null) {
         if (highlight.isStyleSet(true)) {
            sb.append("#").append(adguid).append(" td.highlight {\n");
            highlight.renderCSS(sb, true);
            sb.append("}\n");
         }
         if (highlight.isSelectableTextStyleSet()) {
            sb.append("#").append(adguid).append(" td.highlight a {\n");
            highlight.renderSelectableTextCssStyle(sb);
            sb.append("}\n");
         }
      }
      // Footer styles target the tfoot row written by printDataTable.
      HeaderVisualProperties footer = visualProps.getFooter();
      // footer
      if (footer.isStyleSet(false)) {
         sb.append("#").append(adguid).append(" tfoot tr {\n");
         footer.renderCSS(sb, false);
         sb.append("}\n");
      }
      // vertical alignment
      if (header.verticalAlignment != null || visualProps.getColumnWidth() > 0) {
         // A single thead th rule holds the header vertical alignment and the fixed column width,
         // written only when either is set.
         sb.append("#").append(adguid).append(" thead th {\n");
         if (header.verticalAlignment != null) {
            sb.append("\tvertical-align: ").append(header.verticalAlignment).append(";\n");
         }
         if (visualProps.getColumnWidth() > 0) {
            sb.append("\twidth: ").append(Integer.toString(visualProps.getColumnWidth())).append("px;\n");
         }
         sb.append("}\n");
      }
      // Footer vertical alignment applies to the tfoot header cells.
      if (footer.verticalAlignment != null) {
         sb.append("#").append(adguid).append(" tfoot th {\n")
               .append("\tvertical-align: ").append(footer.verticalAlignment).append(";\n")
               .append("}\n");
      }
      // Body cells share the column vertical alignment and the fixed column width.
      if (visualProps.getColumnVerticalAlignment() != null || visualProps.getColumnWidth() > 0) {
         sb.append("#").append(adguid).append(" td {\n");
         if (visualProps.getColumnVerticalAlignment() != null) {
            sb.append("\tvertical-align: ").append(visualProps.getColumnVerticalAlignment()).append(";\n");
         }
         if (visualProps.getColumnWidth() > 0) {
            sb.append("\twidth: ").append(Integer.toString(visualProps.getColumnWidth())).append("px;\n");
         }
         sb.append("}\n");
      }
      // columns
      List<? extends TableColumnVisualProperties> colVisualBindings = visualProps.getColumns();
      // Per-column rules use the "colN" class, which printDataCell adds to cells of columns whose
      // values are bound.
      if (!colVisualBindings.isEmpty()) {
         for (int i = 0; i < colVisualBindings.size(); i++) {
            TableColumnVisualProperties colVB = colVisualBindings.get(i);
            if (colVB != null) {
               String align = colVB.getValuesAlign();
               boolean valuesNoWrap = colVB.areValuesNoWrap();
               int width = colVB.getWidth();
               // A column rule is written only when it has alignment, no-wrap or a width.
               if (align != null || valuesNoWrap || width != 0) {
                  // For example, column 2 with right alignment gives "#guid td.col2 { text-align:
                  // right; }".
                  sb.append("#").append(adguid).append(" td.col").append(Integer.toString(i)).append(" {\n");
                  if (align != null) {
                     sb.append("\ttext-align: ").append(align).append(";\n");
                  }
                  if (valuesNoWrap) {
                     sb.append("\twhite-space: nowrap;\n");
                  }
                  if (width != 0) {
                     sb.append("\twidth: ").append(Integer.toString(width)).append("px;\n");
                  }
                  sb.append("}\n");
               }
            }
         }
      }


   }

   /**
    * Write the main table style into the stream.
    */
   private void writeTableStyle(Writer sb, int numCols) throws IOException {
      // A fixed column width sets the table width to (width + 5) times the column count; for
      // example, 80px and 4 columns give 340px, and zero columns count as one.
      if (visualProps.getColumnWidth() > 0) {
         if (visualProps.getWidth() != null) {
            LOG.warn("'format/width' is set but it is overridden by 'format/columns/width'");
         }
         // The configured table width is then ignored, as the warning above states.
         int width = (visualProps.getColumnWidth() + 5) * (numCols == 0 ? 1 : numCols);
         sb.append("width: ").append(Integer.toString(width)).append("px; ");
      } else {
         // An unset width defaults to 100% outside popups; an empty configured width writes
         // nothing.
         String width = visualProps.getWidth();
         // If width is not set and the table is not in a popup, default to 100%
         if (width == null && !isInPopup) {
            LOG.trace("using default width: 100%");
            width = "100%";
         }
         if (width != null && width.length() > 0) {
            sb.append("width: ").append(width).append("; ");
         }
      }
      // Text colour and odd-row background become inline table styles, so they apply to every row
      // that no alternate rule overrides.
      if (visualProps.getTextColor() != null) {
         sb.append("color: ").append(ColorUtils.fromColor(visualProps.getTextColor())).append("; ");
      }
      // The odd-row colour serves as the base table background, over which the alternate class
      // paints even rows.
      if (visualProps.getRowOddBackColor() != null) {
         sb.append("background-color: ").append(ColorUtils.fromColor(visualProps.getRowOddBackColor())).append("; ");
      }
      if (visualProps.getColumnFont() != null && visualProps.getColumnFont().isStyleSet()) {
         visualProps.getColumnFont().renderCSS(sb, true);
      }
   }


   /**
    * Write an individual table data cell into the stream.
    *
    * @param dataPoint   the value to write inside the cell
    * @param colMaxValue the maximum value found in the column. This is passed to the ValueRenderer in order to print
    *                    ValueBars.
    * @param row         the row for this column. Used to retrieve a link and anchor
    * @param col         the number of the column. Used for onclick event to pass as a parameter which column to drill
    *                    down.
    * @param dwellReaction the reaction of the view's dwell action, or null if there is none
    */
   private void printDataCell(RenderContext renderContext,
                              DataPoint dataPoint,
                              double colMaxValue,
                              double colMaxTotal,
                              int row,
                              int col,
                              Reaction dwellReaction,
                              TableData.BodyRow[] body,
                              String adguid
   ) throws IOException {
      // A null data point is logged and then rendered through the null renderer.
      if (dataPoint == null) {
         LOG.warn("datapoint is null");
      }
      // Writes one HTML cell, choosing th or td and its classes from cell settings, updating sort
      // shading, wrapping the text in an action link or dwell span when applicable, and otherwise
      // falling back to the error or null renderer.
      Writer out = renderContext.getOut();

      // Collects space-separated class names added by addToClass.
      StringBuilder clas = new StringBuilder(64);

      //extract column and table level visual properties
      List<?> colVisualBindings = visualProps.getColumns();
      TableColumnVisualProperties colVP = null;
      TableCellVisualProperties cellVP = null;
      boolean isHeader = false;
      boolean isHighlighted = false;
      Boolean isNoWrap = null;
      String style = null;
      // Column settings are looked up by column index and cell settings by body row index.
      if (colVisualBindings.size() >= col + 1 && colVisualBindings.get(col) != null) {
         colVP = (TableColumnVisualProperties) colVisualBindings.get(col);
         // Bound-value columns get the "colN" class that the per-column CSS rules target.
         if (colVP.areValuesBound()) {
            addToClass(clas, "col" + col);
         }
         String valueAlign = colVP.getValuesAlign();
         if (valueAlign != null) {
            style = "text-align:" + valueAlign;
         }
         // Cell settings can mark a body cell as a header, highlighted or no-wrap.
         cellVP = colVP.getRow(row);
         if (cellVP != null) {
            isHeader = cellVP.isHeader();
            isHighlighted = cellVP.isHighlighted();
            isNoWrap = cellVP.isNoWrap();
         }
      }
      // tag
      if (isHeader) {
         // Header cells use th so header CSS applies to them.
         out.write("<th");
      } else {
         if (isHighlighted) {
            addToClass(clas, "highlight");
            out.write("<td");
         } else {
            out.write("<td");
         }
      }
      // isNoWrap is a Boolean; null means no cell setting, and only true adds the class.
      if (isNoWrap != null && isNoWrap) {
         addToClass(clas, "no-wrap");
      }
      // class
      if (clas.length() > 0) {
         out.write(" class=\"" + clas + '\"');
      }
      // style atribute
      if (style != null) {
         out.write(" style=\"" + style + '\"');
      }
      out.write('>');
      //writing cell content
      String cellText = getTextCell(dataPoint, colMaxValue, colMaxTotal, isNoWrap, renderContext);
      // a href tag
      boolean aHrefOutputted = false;
      boolean hasDwell = false;
      // Null text means no value or an exception, handled in the else branch.
      if (cellText != null) {
         // This is where we look for alternate rows when sorting is specified.
         // We rely on the component context to preserve the last cell value and alternate value.
         // If sorting is used then this will be set.
         if (currentSortColumn != null && currentSortColumn == col) {
            // On the sorted column the shade flips when the next row's text differs and stays when
            // it is equal, so a run of equal values shares one shade.
            boolean isNextRowDup = isNextRowDup(cellText, renderContext, row, col, colMaxValue, colMaxTotal, isNoWrap, body);
            // The first sorted cell finds no attribute and starts from false.
            Object oddRow = renderContext.getAttribute(ODD_ROW_ATTR);
            if (oddRow == null) {
               oddRow = Boolean.FALSE;
            }
            if (isNextRowDup == false) {
               oddRow = !(Boolean) oddRow;
            }
            // The new state is stored before the next row starts, where isAlternateRow reads it.
            renderContext.setAttribute(ODD_ROW_ATTR, oddRow);
         }
         // selectable cell is not necessary a dwell
         boolean isDPSelectable = false;
         // A cell can be selectable on its own even when its column is not.
         List<Cell> cells = tableData.getCells(col);
         if (cells != null && cells.size() > row) {
            Cell cell = cells.get(row);
            if (cell != null && cell.isSelectable()) {
               isDPSelectable = true;
            }
         }
         // Links are written for selectable columns or cells, never in read-only output.
         aHrefOutputted = (colVP != null && colVP.isSelectable() || isDPSelectable) && !renderContext.isReadOnly();
         // Dwell handlers are considered only outside read-only output and when the view has a
         // dwell reaction.
         if (dwellReaction != null && !renderContext.isReadOnly()) {
            hasDwell = shouldCreateDwell(dwellReaction, row, col);
         }

         ActionScriptHandler dwellHandler = null;
         if (hasDwell) {
            // The dwell script carries the table guid, body row and column so the server can
            // identify the hovered cell.
            dwellHandler = new PortalActionScriptHandler(ActionScriptHandler.Type.dwell, ajaxDelegate.getPath(), "dwell")
                  .setParameter(PARAM_TABLE_ID, adguid)
                  .setParameter(PARAM_ROW, String.valueOf(row))
                  .setParameter(PARAM_COLUMN, String.valueOf(col));
         }
         // The click link posts the table guid, row and column; a dwell handler, if any, is added
         // as onmouseover on the same anchor.
         if (aHrefOutputted) {
            out.write("<a href=\"#\" onclick=\"");

            new PortalActionScriptHandler(ActionScriptHandler.Type.normal, ajaxDelegate.getPath())
                  .setParameter(PARAM_TABLE_ID, adguid)
                  .setParameter(PARAM_ROW, String.valueOf(row))
                  .setParameter(PARAM_COLUMN, String.valueOf(col))
                  .render(out);
            if (hasDwell) {
               out.write("\" onmouseover=\"");
               dwellHandler.render(out);
            }
            out.write("\">");
         } else if (hasDwell) {
            // Without a link, the dwell handler needs a span to attach to.
            out.write("<span onmouseover=\"");
            dwellHandler.render(out);
            out.write("\">");
         }

         out.write(cellText);
      } else {
         // null or error
         RuntimeValueException exception = dataPoint != null ? dataPoint.getException() : null;
         // Exceptions use the error renderer and everything else the null renderer, both found by
         // the cell, column, table and default order of the helpers below.
         if (exception != null) {
            ErrorRenderer errorRenderer = getCellErrorRenderer(renderContext, colVP, cellVP);
            BaseAjaxDelegate.outputErrorRenderer(renderContext, errorRenderer, exception, true, "table");
         } else {
            NullRenderer nullRenderer = getCellNullRenderer(renderContext, colVP, cellVP);
            BaseAjaxDelegate.outputNullRenderer(renderContext, nullRenderer, true);
         }
      }
      // The closing tag matches whichever wrapper was opened above.
      if (aHrefOutputted) {
         out.write("</a>");
      } else if (hasDwell) {
         out.write("</span>");
      }

      if (isHeader) {
         out.write("</th>");
      } else {
         out.write("</td>");
      }
   }


   // error renderers priority: cell->column->table

   private ErrorRenderer getCellErrorRenderer(ComponentContext componentContext, TableColumnVisualProperties colVP, TableCellVisualProperties cellVP) {
      // After cell, column and table settings, the default error renderer from RendererManager is
      // the last fallback.
      ErrorRenderer errorRenderer = null;
      if (cellVP != null) {
         errorRenderer = cellVP.getErrorRenderer();
      }
      if (errorRenderer == null && colVP != null) {
         errorRenderer = colVP.getErrorRenderer();
      }
      if (errorRenderer == null) {
         errorRenderer = visualProps.getCellErrorRenderer();
      }
      if (errorRenderer == null) {
         errorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
      }
      return errorRenderer;
   }

   // priority: cell->column->table
   private NullRenderer getCellNullRenderer(ComponentContext componentContext, TableColumnVisualProperties colVP, TableCellVisualProperties cellVP) {
      // Same lookup order as the error renderer, ending with the default null renderer from
      // RendererManager.
      NullRenderer nullRenderer = null;
      if (cellVP != null) {
         nullRenderer = cellVP.getNullRenderer();
      }
      if (nullRenderer == null && colVP != null) {
         nullRenderer = colVP.getNullRenderer();
      }
      if (nullRenderer == null) {
         nullRenderer = visualProps.getCellNullRenderer();
      }
      if (nullRenderer == null) {
         nullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
      }
      return nullRenderer;
   }

   /**
    * Renders a data point to an HTML string, or returns null when it is missing, has an exception
    * or has a null value.
    */
   private String getTextCell(DataPoint dataPoint, double colMaxValue, double colMaxTotal, Boolean isNoWrap, RenderContext renderContext) throws IOException {
      String html = null;
      if (dataPoint != null && dataPoint.getException() == null && dataPoint.getValue(renderContext) != null) {
         StringBuilder cellTextSB = new StringBuilder(256);
         // A fresh render config per cell carries the unit flag, the column maxima and the no-wrap
         // setting.
         RenderConfig renderConfig = new RenderConfigImpl();
         renderConfig.renderUnit(renderUnits);
         // The fragment object cache is passed on only when the delegate is a BaseAjaxDelegate.
         if (ajaxDelegate instanceof BaseAjaxDelegate) {
            // Propagate Fragment Object Cache
            FragmentObjectCache cache = ((BaseAjaxDelegate) ajaxDelegate).getFragmentObjectCache(renderContext);
            renderConfig.fragmentObjectCache(cache);
         }
         renderConfig.relativeMaxValue(colMaxValue);
         renderConfig.noWrapText(isNoWrap);
         renderConfig.relativeMaxTotal(colMaxTotal);
         dataPoint.renderHTML(renderContext, cellTextSB, renderConfig);
         html = cellTextSB.toString();
      }
      return html;
   }

   /**
    * Renders the next body row's cell in the same column and compares the HTML text with the
    * current cell's text.
    */
   private boolean isNextRowDup(String cellValue, RenderContext renderContext, int row, int col, double colMaxValue, double colMaxTotal, Boolean isNoWrap,
                                TableData.BodyRow[] body) throws IOException {
      int next_row = row + 1;
      // The last body row never has a duplicate, so it always flips the shade.
      if (next_row < body.length) {
         String tempBuilder = getTextCell(body[next_row].getColumns()[col], colMaxValue, colMaxTotal, isNoWrap, renderContext);
         // Two null texts count as equal.
         return tempBuilder != null ? tempBuilder.equals(cellValue) : (cellValue == null);
      } else {
         return false;
      }
   }

   /**
    * Renders one PDF cell: it restyles header and highlighted cells, sets the frame colour, then
    * renders an error, a null value or the value with a render config sized to the frame.
    */
   private void printDataCellPDF(RenderPDFContext pdfContext, DataPoint dataPoint,
                                 double colMaxValue, double colMaxTotal, int row, int col) throws IOException {
      List<?> colVisualBindings = visualProps.getColumns();
      TableColumnVisualProperties colVP = null;
      TableCellVisualProperties cellVP = null;
      boolean isHeader = false;
      boolean isHighlighted = false;
      Boolean isNoWrap = null;
      // Same lookup of column and cell settings as printDataCell.
      if (colVisualBindings.size() >= col + 1 && colVisualBindings.get(col) != null) {
         colVP = (TableColumnVisualProperties) colVisualBindings.get(col);
         cellVP = colVP.getRow(row);
         if (cellVP != null) {
            isHeader = cellVP.isHeader();
            isHighlighted = cellVP.isHighlighted();
            isNoWrap = cellVP.isNoWrap();
         }
      }
      JCTextStyle cell_style = pdfContext.getPDFTextStyle();
      JCFrame frame = pdfContext.getPDFCurrentFrame();
      // The style is cloned before theme styles are applied so the shared cell style is not
      // changed for other cells.
      if (isHeader || isHighlighted) {
         cell_style = (JCTextStyle) cell_style.clone();
      }
      if (isHeader) {
         // Header cells take the "table-header" theme style, then the configured header properties
         // when any are set.
         cell_style = pdfContext.getPublicThemeStyle(cell_style, "table-header");
         if (visualProps.getHeader().isStyleSet(false)) {
            cell_style = buildStyleFromProperties(cell_style, visualProps.getHeader(), true);
         }
         // The frame gets the header background colour, which may be null.
         Color background = visualProps.getHeader().backColor;
         frame.setColor(background);
      } else if (isHighlighted) {
         // Highlighted cells take the "cell-highlight-text" theme style and the highlight
         // properties when set.
         cell_style = pdfContext.getThemeStyle(cell_style, "cell-highlight-text");
         HeaderVisualProperties highlight = visualProps.getHighlight();
         if (highlight != null && highlight.isStyleSet(true)) {
            cell_style = buildStyleFromProperties(cell_style, highlight, false);
         }
         Color background = highlight != null ? highlight.backColor : null;
         frame.setColor(background);
      }
      // The chosen style becomes the context's text style for the renderer calls below.
      pdfContext.setPDFTextStyle(cell_style);
      // Exceptions take precedence over null values.
      if (dataPoint != null && dataPoint.getException() != null) {
         ErrorRenderer errorRenderer = getCellErrorRenderer(pdfContext, colVP, cellVP);
         String rendererId = errorRenderer != null ? errorRenderer.getId() : null;
         RendererManager.getErrorRenderer(pdfContext, rendererId, true).renderPDF(pdfContext, dataPoint.getException());
      } else if (dataPoint == null || dataPoint.isNull()) {
         // A missing or null data point uses the cell, column, table and default null renderer
         // order.
         NullRenderer nullRenderer = getCellNullRenderer(pdfContext, colVP, cellVP);
         String rendererId = nullRenderer != null ? nullRenderer.getId() : null;
         RendererManager.getNullRenderer(pdfContext, rendererId, true, false).renderPDF(pdfContext, null);
      } else {
         RenderConfig renderConfig = new RenderConfigImpl();
         renderConfig.renderUnit(renderUnits);
         if (ajaxDelegate instanceof BaseAjaxDelegate) {
            // Propagate Fragment Object Cache
            FragmentObjectCache cache = ((BaseAjaxDelegate) ajaxDelegate).getFragmentObjectCache(pdfContext);
            renderConfig.fragmentObjectCache(cache);
         }
         renderConfig.relativeMaxValue(colMaxValue);
         renderConfig.relativeMaxTotal(colMaxTotal);
         renderConfig.noWrapText(isNoWrap);
         // The context's render config is swapped for this cell and restored after rendering.
         RenderConfig base = pdfContext.getRenderConfig();
         pdfContext.setRenderConfig(renderConfig);
         // The clip mask matches the frame size, so content wider or taller than the cell is
         // clipped.
         JCUnit.Margins clip_mask = new JCUnit.Margins();
         clip_mask.setRight(frame.getSize().getWidth());
         clip_mask.setBottom(frame.getSize().getHeight());
         frame.setClipMask(clip_mask);
         JCUnit.Dimension size = pdfContext.getPDFCurrentFrame().getSize();
         double width = size.getWidth().getAs(JCUnit.POINTS);
         // The render height is the font point size, so one line of text is the nominal height.
         double height = pdfContext.getPDFTextStyle().getPointSize();
         renderConfig.renderWidth(width);
         renderConfig.renderHeight(height);
         dataPoint.renderPDF(pdfContext, renderConfig);
         // Restoring the previous config keeps settings from leaking into the next cell.
         pdfContext.setRenderConfig(base);
      }
   }

   /**
    * Decides whether a cell gets a dwell handler from the view's dwell reaction.
    */
   private boolean shouldCreateDwell(Reaction reaction, int row, int col) {
      boolean shouldCreateLink = false;
      if (reaction != null) {
         // Reactions other than ChooseValueReaction apply to every cell.
         if (!(reaction instanceof ChooseValueReaction)) {
            shouldCreateLink = true;
         } else if (ajaxDelegate.getViewComponent() != null) {
            // A choose-value reaction tied to another context key applies to every cell.
            ChooseValueReaction chooseReaction = (ChooseValueReaction) reaction;
            // The key for this table's dwell is built from the view, the "dwell" action and
            // SELECTED_CELL_ID.
            String contextKey = ContextUtils.getKeyForGeneratedContext(
                  ajaxDelegate.getViewComponent().getView(), "dwell", SELECTED_CELL_ID);
            // check if key is for the dwell reaction
            if (!contextKey.equals(chooseReaction.getContextKey())) {
               // A reaction keyed to this table's dwell applies only to cells whose id is one of
               // its case keys.
               shouldCreateLink = true;
               // this is not our reaction, so it doesn't have mapping
            } else {
               // only create the link if the reaction has a case for this cell
               List<Cell> cells = tableData.getCells(col);
               // Cells missing from the column's cell list get no dwell handler.
               if (cells != null && cells.size() > row) {
                  Cell cell = cells.get(row);
                  if (cell != null) {
                     // For example, cases for "c1" and "c4" make only cells with those ids show a
                     // dwell handler.
                     Set<String> keys = chooseReaction.getCases().keySet();
                     String columnId = cell.getId();
                     if (keys.contains(columnId)) {
                        shouldCreateLink = true;
                     }
                  }
               }
            }
         }
      }
      return shouldCreateLink;
   }

   /**
    * Appends a class name with a separating space when needed; for example "bottom" then "no-wrap"
    * gives "bottom no-wrap".
    */
   protected static void addToClass(StringBuilder clas, String part) {
      if (clas.length() > 0) {
         clas.append(' ');
      }
      clas.append(part);
   }

   public TableVisualProperties getVisualProperties() {
      return visualProps;
   }

   /**
    * Package-private setter; it must be called before any rendering or selector query.
    */
   void setVisualProperties(TableVisualProperties visualProps) {
      this.visualProps = visualProps;
   }

}
