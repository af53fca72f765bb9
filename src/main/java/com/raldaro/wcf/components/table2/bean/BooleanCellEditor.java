/*
 * Renders Boolean cells as HTML checkboxes and turns the posted "value" parameter back into a
 * Boolean. Data points are resolved to their real value before rendering. A checkbox is clickable
 * only when the table's original model, cast to InlineEditableModel, reports the cell as
 * inline-editable; tree tables map the row to its node first. The client-side initialization and
 * options hooks write nothing, and the validator list is empty.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;

import org.apache.commons.lang.BooleanUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell editor for Booleans, rendered as a checkbox.
 */
public class BooleanCellEditor implements TableCellEditor {

  /**
   * No client-side editor script is written; editing goes through the checkbox's own onclick
   * handler.
   */
  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
  }

  @Override
  public void renderOptions(@NotNull Writer writer, @NotNull ComponentContext context) throws IOException {
  }

  @Override
  public void renderValidators(@NotNull Writer writer) throws IOException {
    writer.append("[]");     // no validators
  }

  @NotNull
  @Override
  public Boolean getValue(@NotNull ComponentContext context) throws ParseException {
    String jsonFromPOST = context.getParameter("value");
    // BooleanUtils.toBoolean gives true only for "true", "on" or "yes" in any case, so a missing
    // or other parameter reads as false.
    return BooleanUtils.toBoolean(jsonFromPOST);
  }

  @Override
  public String getHorizontalAlignment() {
    return null;    // Boolean has his own specific rendering
  }

  @Override
  public void render(@NotNull Table component, @Nullable Object value, @NotNull Appendable out, @NotNull RenderContext ctx,
                     int row, int column, @NotNull RenderConfig renderConfig) throws IOException {

    // If resolving the data point fails, the table's error output is written in place of the
    // checkbox and nothing else is rendered.
    if ((value != null) && (value instanceof DataPoint)) {          // resolve the data point to its real value
      try {
        value = ((DataPoint) value).getRealValue(ctx);
      } catch (RuntimeValueException e) {
        TableUtils.outputErrorRenderer(out, component, ctx, e, column, null);
        return;
      }
    }

    // Null and non-Boolean values render as an unchecked box.
    boolean checked = false;        // could be null
    if (value instanceof Boolean) {
      checked = (Boolean) value;
    }

    // The field name is the table id plus "_cellEditor", e.g. id "t1" gives name "t1_cellEditor".
    out.append("<input type=\"checkbox\" name=\"");
    out.append(component.getId());
    out.append("_cellEditor\" ");
    if (checked) {
      out.append(" checked=\"checked\" ");
    }
    out.append(" class=\"smallCheckbox\" ");
    // Both branches cast the original model to InlineEditableModel, so a table model that does not
    // implement it fails here with a ClassCastException.
    TableState tableState = component.getTableState();
    boolean internalEditable;
    if (tableState instanceof TreeTableState) {
      TreeTableState treeTableState = (TreeTableState) tableState;
      // For tree tables the row index is mapped to its tree node, and the node is what the model
      // is asked about.
      Object node = treeTableState.getTreeState().getNodeFromRow(row, ctx);
      assert (node != null);
      InlineEditableModel inlineModel = (InlineEditableModel) treeTableState.getTreeTableModel().getOriginalModel();
      internalEditable = inlineModel.isInlineEditable(ctx, node, column);
    } else {
      InlineEditableModel inlineModel = (InlineEditableModel) tableState.getOriginalModel();
      // For flat tables the row index itself is passed, boxed to Integer, as the node argument.
      internalEditable = inlineModel.isInlineEditable(ctx,row,column);
    }
    if (internalEditable) {
      // Editable cells send the change from the client with the table's layout id and the checkbox
      // element; other cells are rendered disabled.
      out.append(" onclick=\"BooleanCellEditor.sendCheckBoxChangeAction('");
      out.append(component.getLayoutId()).append("', this)\" ");
    } else {
      out.append(" disabled=\"disabled\" ");
    }
    out.append(" />");

  }

}
