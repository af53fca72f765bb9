/*
 * Renders a tree table of bean properties in which the first column stays read-only and every
 * later column gets an editor chosen per row from the property type reported by a
 * PropertyEditBeanModel, and sends edits back to that model. While rows render, startRow emits a
 * script that registers each editor's validators under its node id, and renderRows appends one
 * call that applies them. Every script goes both to the smart update cache and to the page script
 * output. The "initializeEditor" part renders an editor on request, and the "updateCellEditValue"
 * action parses, stores and validates a value, answering with an error dialog part when messages
 * arise.
 */
package com.raldaro.wcf.components.table2.bean.propertybean.component;

import com.raldaro.wcf.components.input.bean.BeanInputComponentSupport;
import com.raldaro.wcf.components.table2.bean.BooleanCellEditor;
import com.raldaro.wcf.components.table2.bean.ByteCellEditor;
import com.raldaro.wcf.components.table2.bean.DoubleCellEditor;
import com.raldaro.wcf.components.table2.bean.EnumCellEditor;
import com.raldaro.wcf.components.table2.bean.FloatCellEditor;
import com.raldaro.wcf.components.table2.bean.IntegerCellEditor;
import com.raldaro.wcf.components.table2.bean.LongCellEditor;
import com.raldaro.wcf.components.table2.bean.ShortCellEditor;
import com.raldaro.wcf.components.table2.bean.TableCellEditor;
import com.raldaro.wcf.components.table2.bean.TextCellEditor;
import com.raldaro.wcf.components.table2.bean.propertybean.PropertyEditBeanModel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.LargeDataTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableExtendedModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This tree table is suitable for editing bean properties.
 */
public class PBTreeTable extends LargeDataTreeTable {

    /**
     * One instance serves every cell whose node names an external editor; it has no fields, so
     * sharing it across rows carries no row state.
     */
    private final ExternalCellTableRenderer externalCellEditor = new ExternalCellTableRenderer();

    public PBTreeTable(String layoutId, String name, @NotNull TreeTableState state) {
        super(layoutId, name, state);
    }

    @Override
    public void renderRows(@NotNull RenderContext rc)
            throws IOException {
        // Rendering the rows first means the startRow calls for every row are already emitted
        // before the single validateInlineEditors call that follows them.
        super.renderRows(rc);

        // to be sure if the validators are set again after smart update
        StringBuilder validateCode = new StringBuilder(64);
        validateCode.append("Component.invoke('").append(getLayoutId());
        validateCode.append("', 'validateInlineEditors');").append('\n');
        // Both sinks get the same text: the cache so a partial refresh replays it, the script
        // output for a full render.
        getSmartUpdateCache(rc).append(validateCode.toString());
        rc.getScriptOut().append(validateCode.toString());

    }

    @NotNull
    @Override
    protected String getJCObjectName() {
        return "PropertyBeanEditTreeTable";
    }

    /**
     * Decision order for columns past the first: an external editor id wins and yields the shared
     * external renderer, then a typed editor, which doubles as the renderer, and otherwise the
     * default renderer is used.
     */
    @NotNull
    @Override
    protected TableCellRenderer getCellRenderer(@NotNull ComponentContext cc, int col, int rowIndex) {

        // the first column is not editable
        if(col == 0) {
            return super.getCellRenderer(cc, col, rowIndex);
        }

        // The original model must be a PropertyEditBeanModel; any other model type makes this cast
        // throw ClassCastException.
        TreeTableState tableState = getTableState();
        PropertyEditBeanModel treeTableModel =
                (PropertyEditBeanModel)tableState.getOriginalTreeTableModel();

        Object node = tableState.getTreeState().getNodeFromRow(rowIndex, cc);
        assert node != null;
        String nodeId = treeTableModel.getUniqueId(node);

        String editorId = treeTableModel.getExternalEditorId(nodeId);
        if(editorId != null) {
            return externalCellEditor;
        }

        // The external editor case is already handled above, so a null here only means the
        // property type has no matching editor.
        TableCellEditor cellEditor = getCellEditor(nodeId);

        if(cellEditor==null) {
            return super.getCellRenderer(cc, col, rowIndex);
        }

        return cellEditor;
    }

    /**
     * Resolves the row through the current tree table model rather than the tree state, then
     * delegates to the node id lookup; the assert only fires when assertions are enabled.
     */
    @Nullable
    private TableCellEditor getCellEditor(int row,
                                          @NotNull ComponentContext cc) {
        TreeTableExtendedModel treeTableModel = getTableState().getTreeTableModel();
        Object node = treeTableModel.getNodeFromRow(row, cc);
        assert node != null;
        String nodeId = treeTableModel.getUniqueId(node);
        return getCellEditor(nodeId);
    }

    /**
     * Adds marker classes to columns after the first: one for external editors, one for boolean
     * editors and one for any other inline editor; rows without an editor get no extra class.
     */
    @Override
    protected void addBodyCellStyleClasses(@NotNull ComponentContext cc,
                                           @NotNull Set<String> styleClasses,
                                           @NotNull StringBuilder cssStyle,
                                           int bodyRow, int col) throws IOException {
        super.addBodyCellStyleClasses(cc, styleClasses, cssStyle, bodyRow, col);
        if(col > 0) {
            Object node = getCurrentNode(cc, bodyRow);
            PropertyEditBeanModel treeTableModel =
                    (PropertyEditBeanModel)getTableState().getOriginalTreeTableModel();
            if(
                    treeTableModel.getExternalEditorId(treeTableModel.getUniqueId(node))!=null) {
                styleClasses.add("wcfTableExternalEditor");
            } else {
                TableCellEditor tableCellEditor = getCellEditor(bodyRow, cc);
                if(tableCellEditor instanceof BooleanCellEditor) {
                    styleClasses.add("wcfTableBooleanInlineEditor");
                } else if(tableCellEditor != null) {
                    styleClasses.add("wcfTableInlineEditor");
                }
            }
        }
    }

    @Nullable
    @Override
    protected String getCellHorizontalAlignment(@NotNull ComponentContext cc, int bodyRow, int bodyCol) {
        // Only the second column takes its alignment from the editor; without an editor it falls
        // back to the column alignment kept in the table state.
        if(bodyCol == 1) {
            TableCellEditor cellEditor = getCellEditor(bodyRow, cc);
            return cellEditor == null ? tableState.getCellHorizontalAlignment(bodyCol) :
                    cellEditor.getHorizontalAlignment();
        } else {
            return super.getCellHorizontalAlignment(cc, bodyRow, bodyCol);
        }
    }

    @Override
    protected void startRow(@NotNull RenderContext rc, int row)
            throws IOException {
        super.startRow(rc, row);
        // Rows without an inline editor, including external editor rows, emit nothing, so no
        // validators are registered for them.
        TableCellEditor cellEditor = getCellEditor(row, rc);
        if(cellEditor != null) {
            StringWriter sw = new StringWriter();
            sw.append("Component.invoke('").append(getLayoutId());
            sw.append("', 'addCellValidators', [");
            Object node = getCurrentNode(rc, row);
            String nodeId = getTableState().getTreeTableModel().getUniqueId(node);
            sw.append("'");
            sw.append(nodeId);
            sw.append("', ");
            // The emitted line has the form Component.invoke('<layoutId>', 'addCellValidators',
            // ['<nodeId>', <validators>]); where the editor writes its own validator list.
            cellEditor.renderValidators(sw);
            sw.append("]);").append('\n');
            String validateCode = sw.toString();
            getSmartUpdateCache(rc).append(validateCode);
            rc.getScriptOut().append(validateCode);
        }
    }

    @RenderPart(value = "initializeEditor")
    public void renderInitializeEditor(@NotNull FragmentContext fc)
            throws IOException {
        // Holding the component lock keeps the editor lookup and rendering consistent with
        // concurrent actions on the same table.
        synchronized (getLockObject()) {
            fc.setTimestamp(timestampProvider.getTimestamp());
            // The client must send a nodeId whose property has an inline editor; both conditions
            // are only checked by asserts.
            String nodeId = fc.getParameter("nodeId");
            assert nodeId != null;
            TableCellEditor cellEditor = getCellEditor(nodeId);
            assert cellEditor != null;
            cellEditor.render(fc);
            Writer w = fc.getOut();
            w.append("Component.invoke('").append(getLayoutId());
            w.append("', 'setCellEditorOptions', [{");
            // The editor writes its option entries between the braces, producing a single object
            // argument for setCellEditorOptions.
            cellEditor.renderOptions(fc.getOut(), fc);
            w.append("}]);").append('\n');
        }
    }

    @ProcessAction(value = "updateCellEditValue")
    public String processUpdateCellEditValue(@NotNull ActionContext ac) throws IOException {
        synchronized (getLockObject()) {
            ac.setTimestamp(timestampProvider.getTimestamp());
            String nodeId = ac.getParameter("nodeId");
            assert nodeId != null;
            TableCellEditor cellEditor = getCellEditor(nodeId);
            assert cellEditor != null;
            List<StatusMessage> tmpMessages = new ArrayList<>();
            try{
                // getValue can throw ParseException for unparsable input; that is turned into an
                // ErrorMessage instead of reaching storeAndValidate.
                Object value = cellEditor.getValue(ac);
                SpecificTimeRange str = TimeRangeUtils.getSpecificTimeRange(ac);
                PropertyEditBeanModel treeTableModel = (PropertyEditBeanModel)getTableState().getOriginalTreeTableModel();
                // storeAndValidate adds any validation messages to tmpMessages, which decides the
                // response below.
                treeTableModel.storeAndValidate(nodeId, value, str, tmpMessages);
            } catch (ParseException pe){
                tmpMessages.add(new ErrorMessage(pe.getMessage()));
            }
            // Runs after every store attempt, whether it succeeded or not.
            getTableState().unMapSorting();
            // With messages, the component path is returned so the errorDialog part is rendered
            // with the list; an empty list returns null.
            if(!tmpMessages.isEmpty()){
                ac.setPart("errorDialog", new Object[]{tmpMessages});
                return getPath();
            }
            return null;
        }
    }

    /**
     * Receives the message list passed through setPart by processUpdateCellEditValue and hands it
     * to the shared bean input dialog renderer together with this component's path.
     */
    @RenderPart(value = "errorDialog")
    public void renderWarningDialog(@NotNull FragmentContext fc, @NotNull List<StatusMessage> messages)
            throws IOException {
        BeanInputComponentSupport.renderErrorDialog(messages, path, fc, null);
    }

    @Override
    protected void addCellContentStyles(@NotNull RenderContext rc, @NotNull StringBuilder contentStyles,
                                        @NotNull Set<String> cssClasses, int row, @NotNull String columnId) {
        super.addCellContentStyles(rc, contentStyles, cssClasses, row, columnId);
        // Negative row indexes are skipped before any node lookup, and the first column is
        // excluded as elsewhere.
        if(row >=0) {
            int colIndex = getTableState().getColumnIndex(columnId);
            if(colIndex > 0) {
                TableCellEditor tableCellEditor = getCellEditor(row, rc);
                if(tableCellEditor != null) {
                    // turn off validation error border for all cell editors (if it is actually on)
                    cssClasses.add("inlineEditorNoValidationError");
                }
            }
        }
    }

    /**
     * Builds a new editor on every call, so none is cached across rows or requests. Returns null
     * for external editor nodes and for types not listed below, which makes callers use the
     * default renderer.
     */
    @Nullable
    private TableCellEditor getCellEditor(@NotNull String nodeId) {
        TreeTableState tableState = getTableState();
        PropertyEditBeanModel treeTableModel =
                (PropertyEditBeanModel)tableState.getOriginalTreeTableModel();

        if(treeTableModel.getExternalEditorId(nodeId)!=null) {
            return null;
        }

        Type type = treeTableModel.getPropertyType(nodeId);
        Class<?> instanceClass = type.getInstanceClass();
        TableCellEditor cellEditor = null;


        // Types are checked in a fixed order; each wrapper class is final, so each numeric wrapper
        // reaches its own editor before the generic Number branch.
        if(Byte.class.isAssignableFrom(instanceClass)) {
            cellEditor = new ByteCellEditor(getLayoutId(), null, null);
        } else if(Short.class.isAssignableFrom(instanceClass)){
            cellEditor = new ShortCellEditor(getLayoutId(), null, null);
        } else if(Integer.class.isAssignableFrom(instanceClass)) {
            cellEditor = new IntegerCellEditor(getLayoutId(), null, null);
        } else if(Long.class.isAssignableFrom(instanceClass)) {
            cellEditor = new LongCellEditor(getLayoutId(), null, null);
        } else if(Float.class.isAssignableFrom(instanceClass)) {
            cellEditor = new FloatCellEditor(getLayoutId(), null, null);
        } else if(Double.class.isAssignableFrom(instanceClass) || Number.class.isAssignableFrom(instanceClass)) {
            cellEditor = new DoubleCellEditor(getLayoutId(), null, null);
        } else if(String.class.isAssignableFrom(instanceClass)) {
            // Strings take their password flag and their row and column counts from the model for
            // the same node.
            cellEditor = new TextCellEditor(getLayoutId(), treeTableModel.isPassword(nodeId),
                    treeTableModel.getRowsCount(nodeId), treeTableModel.getColCount(nodeId));
        } else if(Boolean.class.isAssignableFrom(instanceClass)) {
            cellEditor = new BooleanCellEditor();
        } else if(DataObject.class.isAssignableFrom(instanceClass) && type.isEnum()){
            cellEditor = new EnumCellEditor(getLayoutId(), type);
        }
        return cellEditor;
    }

    /**
     * Renderer for external editor cells: values render as usual, but null becomes an empty
     * string, leaving the cell blank.
     */
    private static class ExternalCellTableRenderer extends DefaultCellRenderer {

        @Override
        protected void outputNullValue(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext rc,
                                       int task, int col, @NotNull RenderConfig config) throws IOException {
            // null values are rendered as an empty string
            renderCellContent(out, SimpleDataPoint.EMPTY_STRING, rc, table, task, col, config);
        }
    }
}
