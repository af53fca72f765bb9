/*
 * Renders a large-data table on behalf of its view component, writing HTML, script and styles into
 * a RenderContext. Shell and row output are first rendered into a DigestRenderContext, so a
 * checksum can decide whether to send the full output or only the cached smart-update script. When
 * isShellChanged finds a change it caches the output it rendered, and the next render call replays
 * that cache once instead of rendering again. Customizer and export dialogs are built on demand
 * and kept in fields, where getComponent finds them by id. refreshConfig rereads settings and
 * drops the customizer.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringDataPoint;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.TableSupport;
import com.raldaro.wcf.portal.util.digest.DigestRenderContext;

import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VCTableSupport extends TableSupport {
  
  private static final Log LOG = LogFactory.getLog(VCTableSupport.class);
  
  /**
   * Supplies the configuration, table state, models and flags that decide what each render method
   * writes.
   */
  private BaseRowTable viewComponent;
  
  /**
   * Digest of the last shell render. Null means nothing is known, so isShellChanged reports a
   * change without rendering anything.
   */
  private byte[] checksum;
  /**
   * Output captured by isShellChanged together with the new digest. render consumes these three
   * fields once and then clears them.
   */
  private String lastRenderedHTML;
  private String lastRenderedScript;
  private String lastRenderedStyle;
  /**
   * Digest of the last rows fragment sent. Null forces renderRowsFragmentSmart to send the full
   * rows.
   */
  private byte[] checksumRows;
  
  /**
   * Set by refreshConfig from the performance configuration or the type default. It stays zero
   * until refreshConfig has run.
   */
  protected int multiSelectNonBatchUpdateInterval;
  
  /**
   * Holds either a TableCustomizer or a ColumnDetailsCustomizer. Each popup method replaces it
   * when it holds the other type, and refreshConfig sets it to null.
   */
  private Container tableCustomizer;
  /**
   * Rebuilt on every renderPopupExportDialog call, so it always reflects the last requested output
   * type.
   */
  private ColumnDetailsCustomizer exportDialog;
  
  public VCTableSupport(LargeDataTable table, BaseRowTable viewComponent) {
    super(table);
    this.viewComponent = viewComponent;
  }
  
  /**
   * Matches the id against the two dialogs built on demand. Returns null when neither exists or
   * neither id matches, for example after refreshConfig has cleared tableCustomizer.
   */
  public Component getComponent(@NotNull String componentId) {
    if (tableCustomizer != null && tableCustomizer.getId().equals(componentId))
      return tableCustomizer;
    if (exportDialog != null && exportDialog.getId().equals(componentId))
      return exportDialog;
    return null;
  }
  
  public void refreshConfig() {
    boolean reserveSpace = viewComponent.getConfiguration().getBoolean("reserveSpaceForHorizontalScroolbar");
    table.setReserveSpaceForHorizontalScrollbar(reserveSpace);
    
    //refresh the tableCustomizer, the next time it'll be used it'll reload it's configuration
    tableCustomizer = null;
    
    // Without a performance object, the value comes from the default declared on the Performance
    // type of component.wcf.table. The asserts only check when assertions are enabled. Otherwise a
    // missing type or default throws NullPointerException at the property lookup or the unboxing.
    ConfigDataObject performConfig = viewComponent.getConfiguration().getDataObject("performance");
    if (performConfig != null) {
      multiSelectNonBatchUpdateInterval = performConfig.getInt("multiSelectNonBatchUpdateInterval");
    } else {
      ConfigType relativeType = ConfigTypeRegistry.getType("component.wcf.table", "Performance");
      assert relativeType != null;
      ConfigProperty prop = relativeType.getProperty("multiSelectNonBatchUpdateInterval");
      Integer intValue = (Integer) prop.getDefault();
      assert intValue != null;
      multiSelectNonBatchUpdateInterval = intValue;
    }
  }

  public int getMultiSelectNonBatchUpdateInterval() {
    return multiSelectNonBatchUpdateInterval;
  }

  @Override
  protected CustomScrollBarState getScrollBarState() {
    return viewComponent.getScrollBarState();
  }

  public void renderCellContextAttr(@NotNull RenderContext renderContext, @NotNull String headerId)
      throws IOException {
    int sortColumn = viewComponent.getTableState().getSortColumn();
    int column = viewComponent.getTableState().getColumnIndex(headerId);
    if (sortColumn == column) {
      Integer barWidth = viewComponent.getBarAreaWidth(renderContext);
      if (barWidth != null) {
        Writer out = renderContext.getOut();
        out.append(" sortColumnBarRendererWidth=\"");
        out.append(String.valueOf(barWidth));
        out.append("\" ");
      }
    }
  }
  
  /**
   * Clearing both digests makes the next isShellChanged report a change and the next
   * renderRowsFragmentSmart send full rows.
   */
  public void resetCheckSum() {
    checksum = null;
    checksumRows = null;
  }
 
  /**
   * Resets the rows checksum; without a custom scroll bar the shell checksum is reset as well.
   * */
  public void resetRowsCheckSum() {
    checksumRows = null;
    if (!getScrollBarState().isUseCustomScrollBar()) {
      checksum = null;
    }
  }
  
  /**
   * Check if the shell has changed since the last render; a changed output is cached for the next render.
   * */
  public boolean isShellChanged(@NotNull RenderContext renderContext) throws IOException {
    // With no stored digest it returns true at once, without rendering or caching. A following
    // render then renders the shell itself. The cast requires the wrapped table to be an
    // AjaxTableComponent.
    if (checksum == null)
      return true;
    DigestRenderContext digestContext = new DigestRenderContext(renderContext, false);
    ((AjaxTableComponent) table).renderInternal(digestContext);
    byte[] hash = digestContext.getChecksum();
    // A null hash counts as a change. Equal digests leave the stored digest and the cached output
    // untouched, and the method returns false.
    boolean changed = hash == null || !MessageDigest.isEqual(hash, checksum);
    if (changed) {
      // Storing the digest and output together lets render replay exactly the markup whose digest
      // is now stored.
      checksum = hash;
      lastRenderedHTML = digestContext.getOut().toString();
      lastRenderedScript = digestContext.getScriptOut().toString();
      lastRenderedStyle = digestContext.getStylesOut().toString();
    }
    return changed;
  }
  
  @Override
  public void renderRowsFragmentSmart(@NotNull RenderContext renderContext) throws IOException {
    // Rows are rendered into the digest context only. Nothing reaches the real output until the
    // comparison below decides.
    DigestRenderContext digestContext = new DigestRenderContext(renderContext);
    table.renderRowsFragment(digestContext);
    
    byte[] hash =  digestContext.getChecksum();
    // Full rows are sent when there is no stored digest, no digest was produced, the
    // forceRowRendering parameter is present with any value, or the digests differ. Example: the
    // same rows rendered twice without the parameter, so the second call sends only the cache
    // script.
    boolean changed = checksumRows == null || hash == null || renderContext.getParameter("forceRowRendering") != null || !MessageDigest.isEqual(hash, checksumRows);
    if (changed) {
      checksumRows = hash;
      renderContext.getOut().append(digestContext.getOut().toString());
      renderContext.getStylesOut().append(digestContext.getStylesOut().toString());
      renderContext.getScriptOut().append(digestContext.getScriptOut().toString());
    } else { //there is no need to update the data as it's exactly the same, only update the select checkboxes
      // The smart-update cache is the buffer that startTable and updateSelectAllControls append
      // to. Replaying it refreshes the submit-button and select-all state without resending rows.
      StringBuilder builder = table.getSmartUpdateCache(renderContext);
      renderContext.getScriptOut().append(builder.toString());
    }
  }
  
  /**
   * Both digests are reset first. The shell is then either rendered fresh, storing its digest, or
   * replayed from the isShellChanged cache. In the replay branch checksum stays null, so the next
   * isShellChanged returns true without rendering.
   */
  public void render(@NotNull RenderContext renderContext) throws IOException {
    resetCheckSum();
    String html, script, styles;
    if (lastRenderedHTML == null) {
      DigestRenderContext digestContext = new DigestRenderContext(renderContext, false);
      ((AjaxTableComponent) table).renderInternal(digestContext);
      checksum = digestContext.getChecksum();
      html= digestContext.getOut().toString();
      script = digestContext.getScriptOut().toString();
      styles = digestContext.getStylesOut().toString();
    } else {
      html = lastRenderedHTML;
      script = lastRenderedScript;
      styles = lastRenderedStyle;
      
      // Clearing the cache makes each captured output replay at most once. A later render then
      // renders the shell again.
      lastRenderedStyle = lastRenderedScript = lastRenderedHTML = null;
    }
    renderContext.getOut().append(html);
    renderContext.getScriptOut().append(script);
    renderContext.getStylesOut().append(styles);
  }

  @NotNull
  public String getColumnLabel(@NotNull ComponentContext componentContext, @NotNull String colId) {
    TableModel tableModel = table.getTableState().getModel();
    Object colElement = tableModel.getColumnElement(colId);
    TableViewComponentModel model = viewComponent.getOriginalModel();
    Object header = model.getColumnLabel(colElement, componentContext);
    boolean nullHeader = header == null || (header instanceof DataPoint && ((DataPoint) header).isNull());
    if (nullHeader)
      return colId;
    return header.toString();
  }
  
  /**
   * Sends the sort state as an X-JSON header. Example: {"sortOrder":"…", "sortColumn":2,
   * "sortColumnLabel": "Name", "sortColumnBarRendererWidth":40}, where the width part appears only
   * when the view component reports one.
   */
  public void sortFragment(@NotNull FragmentContext fragmentContext) throws IOException {
      StringBuilder sb = new StringBuilder(64);
      sb.append("{\"sortOrder\":\"").append(table.getTableState().getCurrentSortOrder().toString());
      
      int colIndex = table.getTableState().getSortColumn();
      sb.append("\", \"sortColumn\":").append(colIndex);
      
      //add the label of the column to the response
      String colId = table.getTableState().getColumnId(colIndex);
      assert colId != null;
      // escapeJava escapes quotes and backslashes in the label so they cannot end the JSON string
      // early. The label comes from the table's getColumnLabel.
      sb.append(", \"sortColumnLabel\": \"").append(StringEscapeUtils.escapeJava(table.getColumnLabel(fragmentContext, colId))).append("\"");
      
      Integer barWidth = viewComponent.getBarAreaWidth(fragmentContext);
      if (barWidth != null) {
        sb.append(", \"sortColumnBarRendererWidth\":").append(barWidth);
      }
      
      sb.append("}");
      fragmentContext.addHeader("X-JSON", sb.toString());
      
      // Rows are rendered into this fragment only without the custom scroll bar. With it, this
      // method sends headers only.
      if (!getScrollBarState().isUseCustomScrollBar())
        table.renderRowsFragment(fragmentContext);
  }
  
  public void renderPopupCustomizer(@NotNull RenderContext renderContext) throws IOException {
    // Built lazily and dropped by refreshConfig, so it picks up the current configuration. This
    // field is shared with renderColumnsDetailsDialog; each replaces it when it holds the other's type.
    if (!(tableCustomizer instanceof TableCustomizer))
      tableCustomizer = new TableCustomizer("tableCustomizer", table.getPath(), viewComponent, table);
    // The script buffer is flushed into the HTML stream, so the customizer's script arrives inside
    // this output.
    tableCustomizer.render(renderContext);
    RenderUtils.renderScript(renderContext.getOut(), renderContext.getScriptOut(), false);
  }
  
  /**
   * The type parameter must name an OutputType constant, otherwise valueOf throws
   * IllegalArgumentException. Each call builds a new dialog. Its path, sent in X-JSON, is the id
   * that getComponent later resolves.
   */
  public void renderPopupExportDialog(@NotNull FragmentContext fragmentContext) throws IOException {
    String exportType = fragmentContext.getParameter("type");
    assert exportType != null;
    
    exportDialog = new ColumnDetailsCustomizer("exportDialog", table.getPath(), viewComponent, table,
        OutputType.valueOf(exportType));
    
    StringBuilder sb = new StringBuilder(64);
    sb.append("{\"path\":\"").append(exportDialog.getPath()).append("\"}");
    fragmentContext.addHeader("X-JSON", sb.toString());
    
    exportDialog.renderAsFragment(fragmentContext);
  }
  
  public void renderColumnsDetailsDialog(@NotNull FragmentContext fragmentContext) throws IOException {
    // An existing ColumnDetailsCustomizer is reused. Otherwise one is built with a null output
    // type, replacing any TableCustomizer. The cast below relies on this branch.
    if (!(tableCustomizer instanceof ColumnDetailsCustomizer))
      tableCustomizer = new ColumnDetailsCustomizer("tableCustomizer", table.getPath(), viewComponent, table, null);
    
    StringBuilder sb = new StringBuilder(64);
    sb.append("{\"path\":\"").append(tableCustomizer.getPath()).append("\"}");
    fragmentContext.addHeader("X-JSON", sb.toString());
    
    ((ColumnDetailsCustomizer) tableCustomizer).renderAsFragment(fragmentContext);
  }

  /**
   * Always writes the columns-details item, then one export item per supported output type, in the
   * order pdf, csv, excel, xml. Each item calls invokeColumnsDetailsDialog on the layout id, with
   * the type name as a second argument. Example: with csv and xml supported, three items are
   * written.
   */
  public void renderPopupCustomizerMenu(@NotNull RenderContext renderContext) throws IOException {
    ComponentInfo componentInfo = viewComponent.getInfo();
    boolean csv = componentInfo.isOutputTypeSupported(OutputType.csv);
    boolean pdf = componentInfo.isOutputTypeSupported(OutputType.pdf);
    boolean excel = componentInfo.isOutputTypeSupported(OutputType.excel);
    boolean xml = componentInfo.isOutputTypeSupported(OutputType.xml);
    
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    out.append("<ul class=\"popupMenu\">");
    String text = TableViewComponentUtils.I18N.getHtmlString(locale, "columnsDetails");
    out.append("<li onmouseup=\"Component.invoke('").append(getLayoutId())
       .append("', 'invokeColumnsDetailsDialog', [event])\">").append(text).append("</li>");
    
    if (pdf) {
      out.append("<li onmouseup=\"Component.invoke('").append(getLayoutId())
         .append("', 'invokeColumnsDetailsDialog', [event,'pdf'])\">").append(
             Constants.I18N.getHtmlString(locale, "exportPDF...")).append("</li>");
    }
    if (csv) {
      out.append("<li onmouseup=\"Component.invoke('").append(getLayoutId())
         .append("', 'invokeColumnsDetailsDialog', [event,'csv'])\">").append(
             Constants.I18N.getHtmlString(locale, "exportCSV...")).append("</li>");
    }
    if (excel) {
      out.append("<li onmouseup=\"Component.invoke('").append(getLayoutId())
         .append("', 'invokeColumnsDetailsDialog', [event,'excel'])\">").append(
             Constants.I18N.getHtmlString(locale, "exportExcel...")).append("</li>");
    }
    if (xml) {
      out.append("<li onmouseup=\"Component.invoke('").append(getLayoutId())
         .append("', 'invokeColumnsDetailsDialog', [event,'xml'])\">").append(
             Constants.I18N.getHtmlString(locale, "exportXML...")).append("</li>");
    }
    out.append("</ul>");
  }

  /**
   * The select-all controls stay disabled when the model has zero rows. Otherwise they are enabled
   * unless disableSelectionControls evaluates to true. An evaluation or boolean conversion failure
   * is logged and leaves them enabled.
   */
  public void updateSelectAllControls(@NotNull RenderContext renderContext) throws IOException {
    StringBuilder builder = new StringBuilder(64);
    boolean enabled = false;
    if (table.getTableState().getModel().getRowCount(renderContext) != 0) {
      enabled = true;
      if (viewComponent.disableSelectionControls != null) {
        try {
          Object value = viewComponent.disableSelectionControls.getValue(renderContext);
          try {
            enabled = !ConversionUtils.convertToBoolean(value);
          } catch (IllegalArgumentException e) {
            LOG.error(LogUtils.addViewAndUserToMessage("Value '" + value + "' of type "
                + value.getClass().getName() + " could not be converted to be a boolean"), e);
          }
        } catch (RuntimeValueException e) {
          LOG.error(LogUtils
              .addViewAndUserToMessage("failed to evaluate 'disableSelectionControls' property"), e);
        }
      }
    }
    builder.append("TableViewComponent.updateSelectAllControls('").append(table.getId())
           .append("',").append(viewComponent.isMultiSelectControlChecked(renderContext)).append(",")
           .append(enabled).append(");\n");
    // The same script goes into the smart-update cache, so an unchanged rows fragment still
    // replays it, and into the current script output.
    table.getSmartUpdateCache(renderContext).append(builder.toString());
    renderContext.getScriptOut().append(builder.toString());
  }

  @Override
  public void startTable(@NotNull RenderContext renderContext) throws IOException {
    boolean disabled;
    // The toolbar model receives the ajax path and filter form before shouldDisableSubmitButtons
    // is asked. The resulting script goes to both the cache and the output before the base table
    // start runs.
    if (table.shouldDisplayToolbar(renderContext)) {    
      TableToolbarModel toolbarModel = (TableToolbarModel) table.getTableState().getToolbarModel();
      AjaxTableComponent ajaxTableComponent = (AjaxTableComponent) table;
      toolbarModel.setPath(ajaxTableComponent.getAjaxDelegate().getPath());
      toolbarModel.setFilterForm(table.getFilterForm());
      disabled = toolbarModel.shouldDisableSubmitButtons(renderContext);
  
      StringBuilder builder = new StringBuilder(64);
      builder.append("TableViewComponent.updateSubmitButtons('").append(table.getId()).append("',")
             .append(!disabled).append(");\n");
      
      // Reports whether a selection exists to the client, but only when the view component
      // disallows actions on an empty selection.
      if (!viewComponent.isAllowEmptySelectionAction()) {
        builder.append("Table.copy('");
        builder.append(table.getLayoutId()).append("', {selectionExists: ");
        builder.append(viewComponent.isSelectionExist(renderContext));
        builder.append("});\n");
      }
      
      table.getSmartUpdateCache(renderContext).append(builder.toString());
      renderContext.getScriptOut().append(builder.toString());
    }
    super.startTable(renderContext);
  }

  @Override
  protected void renderCustomizerButton(@NotNull RenderContext renderContext) throws IOException {
    // Only the aboveScrollbar position writes the icon here. Other positions produce nothing from
    // this method.
    if (getCustomizerPosition(renderContext) == CustomizerPosition.aboveScrollbar) {
      TableUtils.renderCustomizerIcon(renderContext, viewComponent.getGuid(),
          viewComponent.isDisabled());
    }
  }

  public boolean shouldDisplayFilterInToolbar() {
    // True when a filter model exists and the table is not in drop-down mode, or is in legacy
    // drop-down mode.
    return table.getTableState().getFilterModel() != null
        && (! viewComponent.isDropDownMode() || viewComponent.isDropDownModeLegacyMode());
  }
  
  @NotNull
  public CustomizerPosition getCustomizerPosition(@NotNull RenderContext renderContext) {
    // Customization is off when the policy is none, or in drop-down mode, read-only rendering or
    // portal editing. Otherwise the toolbar position wins over the custom scroll bar, which wins
    // over the header. Example: no toolbar with a custom scroll bar gives aboveScrollbar.
    if (viewComponent.getColumnCustomizationPolicy() != ColumnCustomizationPolicy.none
        && !viewComponent.isDropDownMode()
        && !renderContext.isReadOnly()
        && !viewComponent.allowPortalEditing()) {//disable column customization in portlet edit mode.
      if (table.shouldDisplayToolbar(renderContext)) {
        return CustomizerPosition.toolbar;
      } else if (getScrollBarState().isUseCustomScrollBar()) {
        return CustomizerPosition.aboveScrollbar;
      } else {
        return CustomizerPosition.header;
      }
    } else {
      return CustomizerPosition.none;
    }
  }
  
  public void renderSelectedItemLabel(@NotNull RenderContext renderContext)throws IOException {
    if (viewComponent.isDropDownModeLegacyMode()) {
      renderSelectedItemLabelOld(renderContext);
    } else{
      renderSelectedItemLabelNew(renderContext);
    }
  }
  
  private void renderSelectedItemLabelNew(@NotNull RenderContext renderContext)throws IOException {
    Writer out = renderContext.getOut();
    // When disabled or read-only, only the escaped label text is written, with no input and no
    // script.
    boolean noButton = viewComponent.isDisabled() || renderContext.isReadOnly();
    Object currentSelectedRow = viewComponent.getCurrentSelectedRow(renderContext);
    String labelText = viewComponent.getDropDownItemLabel(renderContext, currentSelectedRow);
    if (noButton) {
      out.append(StringEscapeUtils.escapeHtml(labelText));
    } else {
      Set<String> classes = new HashSet<String>();
      classes.add("dropDownField");
      // Any font size other than normal adds a font-size-<size> class beside dropDownField.
      if (viewComponent.ddFontSize != FontSize.normal) {
        classes.add("font-size-" + viewComponent.ddFontSize);
      }
      
      FilterForm form = table.getFilterForm();
      // With a filter form the input is editable and paired with a 12x12 running-process
      // indicator. Without one the input is readonly. The width is the drop-down width minus 20,
      // for example 200 becomes 180px.
      if (form != null) {
        out.append("<table class=\"filterTightTable\"><tr><td>");
        out.append("<input type=\"text\" id=\"").append(viewComponent.getGuid())
           .append("_dropDown\" autocomplete=\"off\" class=\"").append(
               StringUtils.join(classes.iterator(), ' ')).append("\" value=\"")
           .append(StringEscapeUtils.escapeHtml(labelText)).append("\" style=\"width:")
           .append(String.valueOf(viewComponent.getDropDownWidth() - 20)).append("px\"/>");
        out.append("</td><td>");
        TableUtils.renderRunningProcessIcon(out, renderContext, viewComponent.getGuid()
            + "_dropDown_singleRunningProcessIndicator", viewComponent.getGuid()
            + "_dropDown", "12", "12", true);
        out.append("</td></tr></table>");
      } else {
        out.append("<table class=\"filterTightTable\"><tr><td>");
        out.append("<input type=\"text\" id=\"").append(viewComponent.getGuid())
           .append("_dropDown\" autocomplete=\"off\" class=\"").append(
               StringUtils.join(classes.iterator(), ' ')).append("\" value=\"")
           .append(StringEscapeUtils.escapeHtml(labelText)).append("\" style=\"width:")
           .append(String.valueOf(viewComponent.getDropDownWidth() - 20))
           .append("px\" readonly=\"readonly\"/>");
        out.append("</td></tr></table>");
      }
      AjaxTableComponent ajaxTableComponent = (AjaxTableComponent) table;
      String ajaxPath = ajaxTableComponent.getAjaxDelegate().getPath();
      Writer scriptOut = renderContext.getScriptOut();
      String fireActionType = "";
      // The fire action type is the view component's simple class name, or empty in
      // single-selection batch mode.
      if (!viewComponent.isSingleSelectionBatchMode()) {
        fireActionType = viewComponent.getClass().getSimpleName();
      }
      // The arguments are the input id, ajax path, table path, layout id and fire action type,
      // followed by the form path when a form exists and the escaped hint when one is configured.
      scriptOut.append("TableViewComponent.createDropDown('").append(viewComponent.getGuid())
               .append("_dropDown', '").append(ajaxPath).append("', '").append(table.getPath())
               .append("', '").append(getLayoutId()).append("', '").append(fireActionType).append("'");
      if (form != null) {
        scriptOut.append(",'").append(form.getPath()).append("'");
      }
      String hint = getHint(renderContext);
      if (hint != null) {
        scriptOut.append(",'").append(StringEscapeUtils.escapeJavaScript(hint)).append("'");
      }
      scriptOut.append(");\n");
    }
  }
  
  @Nullable
  private String getHint(@NotNull ComponentContext renderContext) {
    String hint = null;
    ConfigDataObject config = viewComponent.getConfiguration();
    ConfigDataObject ddConfig = config.getDataObject("dropDownModeConfiguration");
    if (ddConfig != null)  {
      try {
        hint = PropertyAccessor.getString(renderContext, ddConfig, "textShownWhenEmpty");
      } catch (RuntimeValueException e) {
        LOG.error("Failed to evaluate runtime value");
      }
    }
    return hint;
  }
  
  private void renderSelectedItemLabelOld(@NotNull RenderContext renderContext)throws IOException {
    Writer out = renderContext.getOut();
    boolean noButton = viewComponent.isDisabled() || renderContext.isReadOnly();
    Object currentSelectedRow = viewComponent.getCurrentSelectedRow(renderContext);
    Set<String> classes = new HashSet<String>();
    classes.add("wcfTableDropDown");
    if (viewComponent.ddFontSize != FontSize.normal) {
      classes.add("font-size-" + viewComponent.ddFontSize);
    }
    
    DataPoint dataPoint = viewComponent.getDropDownItemLabelDataPoint(renderContext,
        currentSelectedRow);
    boolean shouldDim = false;
    // An error shows the localized "error" text, and a null value shows the hint or the localized
    // "null" text. Both set the dim class on the link.
    if (dataPoint.getException() != null) {
      shouldDim = true;
      dataPoint = new SimpleDataPoint(Constants.I18N.getString(renderContext.getLocale(), "error"));
    } else if (dataPoint.isNull()) {
      shouldDim = true;
      String hint = getHint(renderContext);
      if (StringUtils.isEmpty(hint)) {
        hint = Constants.I18N.getString(renderContext.getLocale(), "null");
      }
      dataPoint = new SimpleDataPoint(hint);
    }
    RenderConfig renderConfig = new RenderConfigImpl();
    // The link wrapper is only written when the control is active. Otherwise only the label and
    // arrow are rendered.
    if (!noButton) {
      AjaxTableComponent ajaxTableComponent = (AjaxTableComponent) table;
      String ajaxPath = ajaxTableComponent.getAjaxDelegate().getPath();
      out.append("<div class=\"").append(StringUtils.join(classes.iterator(), ' '))
        .append("\"><a href=\"#\" onclick=\"return TableViewComponent.showDropDownOld(event,'").append(
            viewComponent.getGuid()).append("','").append(ajaxPath).append("');\"");
      if (shouldDim) {
        out.append(" class=\"dim\" ");
      }
      out.append(">");
    }
    Theme theme = renderContext.getTheme();
    String themePath = theme.getRequestUrl();
    StringBuilder sb = new StringBuilder(64);
    // The down arrow comes from the theme's request URL, sized 10 by 8. It is combined with the
    // label through the "{0} {1}" pattern.
    sb.append(themePath).append("/images/menu/down.png");
    List<DataPoint> params = new ArrayList<DataPoint>();
    params.add(dataPoint);
    params.add(new SimpleDataPoint(new ImageReference(sb.toString(), "10", "8")));
    StringDataPoint stringDataPoint = new StringDataPoint("{0} {1}", params);
    stringDataPoint.renderAJAX(renderContext, renderConfig);
    if (!noButton) {
      out.append("</a></div>");
    }
  }
  
  @Override
  public String getLayoutId() {
    // This id is the target of Component.invoke in the menu and the drop-down script. Example:
    // table id "t1" gives "t1_componentBody", or "t1_dropDownTableContainer" in drop-down mode.
    if (viewComponent.isDropDownMode()) {
      return table.getId() + "_dropDownTableContainer";
    } else {
      return table.getId() + "_componentBody";
    }
  }
}
