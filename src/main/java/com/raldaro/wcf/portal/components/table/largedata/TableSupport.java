package com.raldaro.wcf.portal.components.table.largedata;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.components.toolbar.Toolbar;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for implementation of post-rendering support for wcf:largeDataTable component.
 */
public class TableSupport {
  /**
   * Component action - set start row index for data displaying
   */
  public static final String SET_START_ROW_INDEX_ACTION = "SET_START_ROW_INDEX_ACTION";

  /**
   * Reference to parent table component
   */
  protected LargeDataTable table;

  /**
   * Postfix for layout id. Default is _layout.
   */
  private String layoutIdPostfix;

  /**
   * Both sizes are written verbatim into a style attribute, so they must be CSS lengths.
   */
  private String containerDivWidth = "100px"; // default width

  private String containerDivHeight = "100px";// default height

  /**
   * Flag to generate container div or not. By default container div will be generated.
   */
  private boolean generateContainerDiv = true;

  /**
   * Creates support table object.
   * 
   * @param table reference to wcf:largeDataTable component
   */
  public TableSupport(final LargeDataTable table) {
    this.table = table;
  }

  /**
   * Set whether to generate container div or not.
   * 
   * @param generateContainerDiv the generateContainerDiv to set
   */
  public void setGenerateContainerDiv(final boolean generateContainerDiv) {
    this.generateContainerDiv = generateContainerDiv;
  }

  /**
   * Post rows update rendering action
   */
  protected void postGetRowsAction(@NotNull final ComponentContext componentContext) {
    // make sure that selected rows are visible for current table state
    table.getTableState().makeSelectedIndexesVisible(componentContext, OutputType.ajax);
  }

  /**
   * Renders smart rows fragment
   * 
   * @param renderContext render context
   * @throws java.io.IOException if I/O error occurs
   */
  public void renderRowsFragmentSmart(@NotNull final RenderContext renderContext) throws IOException {
    table.renderRowsFragment(renderContext);
  }

  /**
   * Starts table rendering.
   * 
   * @param renderContext render context
   * @throws java.io.IOException if I/O error occurs
   */
  public void startTable(@NotNull final RenderContext renderContext) throws IOException {
    final ScrollBarState scrollbarState = getScrollBarState();

    // startTable and endTable each check this same flag, so their tags only balance if the flag
    // does not change between the two calls.
    if (scrollbarState.isUseCustomScrollBar()) {
      // generate start div
      final Writer out = renderContext.getOut();

      if (generateContainerDiv) {
        // The id written here is the same one getLayoutId returns: the table id plus "_layout", or
        // plus layoutIdPostfix when it is set.
        out.append("<div id=\"").append(getLayoutId()).append("\" ");
        out.append("style=\"width: ").append(containerDivWidth).append("; height: ").append(containerDivHeight).append(";\">");
      }

      final Toolbar toolbar = table.getToolbar();
      // The toolbar goes inside the layout div but before the content div, so it stays outside the
      // scrolled area.
      if (table.shouldDisplayToolbar(renderContext) && toolbar != null) {
        toolbar.render(renderContext);
      }

      out.append("<div style=\"width: 100%; height: 100%; ");
      out.append(" position: relative; overflow-y: hidden;");
      // Horizontal scrolling is allowed unless the table uses fixed layout with a width of exactly
      // "100%". A full-width fixed table gets hidden overflow instead.
      if (table.getTableState().isAutoLayout() || !"100%".equals(table.getTableState().getTableWidth())) {
        out.append("overflow-x: auto;");
      } else {
        out.append("overflow-x: hidden;");
      }

      out.append("\">");
    }
  }

  /**
   * Ends table rendering.
   * 
   * @param renderContext render context
   * @throws java.io.IOException if I/O error occurs
   */
  public void endTable(@NotNull final RenderContext renderContext) throws IOException {
    if (getScrollBarState().isUseCustomScrollBar()) {
      // generate end div
      final Writer out = renderContext.getOut();

      // Closes the content div opened in startTable. The filler span and the scrollbar div that
      // follow are siblings of the content inside the layout div.
      out.append("</div>"); // end content

      out.append("<span class=\"wcfTableCustomizerFiller");
      if (table.getTableState().isShowGrid()) {
        out.append(" grid");
      }
      out.append("\" style=\"display: none; position: absolute;\">");
      renderCustomizerButton(renderContext);
      out.append("</span>");

      // append a div for vertical scrollbar
      out.append("<div id=\"").append(table.getId()).append("_sb").append("\" style=\"visibility: hidden\" class=\"vscrollbar\">")
         .append("</div>");

      // Closes the layout div only when startTable opened it, so generateContainerDiv must match
      // between the two calls.
      if (generateContainerDiv) {
        out.append("</div>"); // end layout
      }

    }
  }

  /**
   * Renders filler button
   *
   * @param renderContext render context
   * @throws IOException I/O exception
   */
  protected void renderCustomizerButton(@NotNull final RenderContext renderContext) throws IOException {}

  public void setLayoutIdPostfix(final String layoutIdPostfix) {
    this.layoutIdPostfix = layoutIdPostfix;
  }

  /**
   * Returns state object for wcf:largeDataTable component's scrollbar.
   * 
   * @return scrollbar state object
   */
  protected ScrollBarState getScrollBarState() {
    return table.getScrollBarState();
  }

  /**
   * Set width of container div
   * 
   * @param width width to set
   */
  public void setContainerDivWidth(final String width) {
    this.containerDivWidth = width;
  }

  /**
   * Set height of container div
   * 
   * @param height height to set
   */
  public void setContainerDivHeight(final String height) {
    this.containerDivHeight = height;
  }

  /**
   * Returns table layout identifier.
   * 
   * @return table layout identifier
   */
  public String getLayoutId() {
    // With the custom scrollbar, table id "t1" gives "t1_layout", or "t1" plus the configured
    // postfix. Without it, the table id is returned as is.
    if (getScrollBarState().isUseCustomScrollBar()) {
      if (layoutIdPostfix != null) {
        return table.getId() + layoutIdPostfix;
      }
      return table.getId() + "_layout";
    }
    return table.getId();
  }

}
