package com.raldaro.wcf.portal.components.design;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TableCellRenderer for data test results tables.
 */
public class ValueRenderer implements TableCellRenderer {
  private final String actionPath;

  /**
   * Create a renderer dialog.
   * 
   * @param actionPath
   *          The path to follow for the table links. This is the base path.
   *          <p/>
   *          If this value is <code>null</code>, this renders raw values with no
   *          link.
   */
  public ValueRenderer(@Nullable final String actionPath) {
    this.actionPath = actionPath;
  }

  @Override
  public void render(@NotNull final Table table, @Nullable final Object object, @NotNull final Appendable out,
      @NotNull final RenderContext renderContext, final int row, final int column, @NotNull RenderConfig renderConfig)
      throws IOException {
    boolean link = false;
    if (actionPath != null) {
      // A link is rendered only when an action path was given and the cell holds a DataObject or a
      // List. Null and all other values render as plain text.
      link =
          object != null && (object instanceof DataObject || object instanceof List);
      if (link) {
        // The row index tells the dialog which value to show. "&amp;" is the escaped ampersand
        // inside the attribute. Example: path "/p" and row 3 give Dialog.show('/p',
        // {params:'_action=showValue&amp;row=3'}).
        out.append("<a href=\"#\" onclick=\"return Dialog.show('").append(actionPath).append("', {params:'").append("_action")
            .append("=showValue&amp;row=").append(String.valueOf(row)).append("'})\">");
      }
    }
    // The text is escaped whether or not it is wrapped in a link.
    out.append(StringEscapeUtils.escapeHtml(ComponentUtils.getText(renderContext, object)));
    // Close the anchor only if one was opened above.
    if (link) {
      out.append("</a>");
    }
  }
}
