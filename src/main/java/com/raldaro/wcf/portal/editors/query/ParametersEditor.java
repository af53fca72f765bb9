/*
 * Shows the input parameters of a query as an editable tree table and supplies new parameters for
 * it. getModel creates the parameter model under the id parameters, and that model's
 * createTypedInput returns a blank parameter. customizeTableConfig sets per-column renderers for
 * the add/delete icons, the name, the list flag and the type, puts the tree state in table view
 * mode, and registers QueryEditor.parameterUpdate as the onDelete option. The two nested renderers
 * work per row, and the list renderer looks up each row's node in the tree state and leaves the
 * add row empty.
 */
package com.raldaro.wcf.portal.editors.query;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.QueryParameter;
import com.raldaro.wcf.core.module.query.QueryParameterImpl;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.ViewMode;
import com.raldaro.wcf.portal.editors.inputseditor.AbstractTypedInputsEditor;
import com.raldaro.wcf.portal.editors.models.TypedInputNode;
import com.raldaro.wcf.portal.editors.models.TypedInputsModel;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.NameCellRenderer;
import com.raldaro.wcf.portal.editors.util.TypeRenderer;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor which renders the input parameters for a query.
 */
public class ParametersEditor extends AbstractTypedInputsEditor<QueryParameter> {
    private static final String ID = "parameters";

    private static final String PARAM_UPDATE = "QueryEditor.parameterUpdate";

    protected ParametersEditor(@NotNull final String parentPath) {
        super(parentPath);
    }

    /**
     * Returns a fresh model on each call, and every model gets the same id, parameters.
     */
    protected ParametersModel getModel() {
        return new ParametersModel(ID);
    }

    @Override
    protected void customizeTableConfig() {
        // The base configuration runs first, so the column settings below are applied after it.
        super.customizeTableConfig();

        inputsList.setColumnCellRenderer(0, new IconsCellRenderer("addParameter", "deleteParameter", true));
        inputsList.setColumnCellRenderer(1, new NameCellRenderer());
        inputsList.setColumnCellRenderer(2, new ListRenderer());
        inputsList.setColumnCellRenderer(3, new InputTypeRenderer(model));

        TreeForTreeTableState treeSupport = inputsList.getTree().getTreeState();
        treeSupport.setViewMode(ViewMode.TABLE);

        final List<TableColumn> tableColumns = inputsList.getTableState().getColumns();
        // Keeps each of the four columns on one line, matching the four renderers set above.
        tableColumns.get(0).setCellNowrap(Boolean.TRUE);
        tableColumns.get(1).setCellNowrap(Boolean.TRUE);
        tableColumns.get(2).setCellNowrap(Boolean.TRUE);
        tableColumns.get(3).setCellNowrap(Boolean.TRUE);

        inputsList.setOption("onDelete", PARAM_UPDATE);
    }

    public static class ParametersModel extends TypedInputsModel<QueryParameter> {
        protected ParametersModel(final String id) {
            super(id);
        }

        /**
         * A new parameter starts with an empty name, the WCF object type and its list flag FALSE,
         * so RootReferenceSelectionModel leaves it out of its tree until it has a name.
         */
        protected QueryParameter createTypedInput() {
            return new QueryParameterImpl("", TypeRegistry.WCF_OBJECT.getQualifiedName(), TriState.FALSE);
        }
    }

    private static class ListRenderer extends DefaultCellRenderer {

        public void render(@NotNull final Table table, @Nullable final Object object, @NotNull final Appendable out,
                @NotNull final RenderContext renderContext, final int row, final int column,
                @NotNull final RenderConfig renderConfig) throws IOException {
            final TreeTable treeTable = (TreeTable) table;
            final TreeForTreeTableState treeState = treeTable.getTree().getTreeState();
            final Object node = treeState.getNodeFromRow(row, renderContext);
            assert node != null;

            // The add row has no parameter behind it, so its cell stays empty.
            if (treeState.getModel().isAddNode(node)) {
                return;
            }

            // Every other row must be a TypedInputNode holding a QueryParameter; the select shows
            // that parameter's list tri-state.
            final TriState list = ((QueryParameter) ((TypedInputNode) node).getInput()).getList();
            EditorUtils.renderTriStateSelect(out, renderContext.getLocale(), "inputList", list, false, LIST_ATTR);
        }

    }

    private static class InputTypeRenderer extends TypeRenderer {

        private InputTypeRenderer(final TypedInputsModel<QueryParameter> model) {
            super(model);
        }

        @Override
        protected boolean showEditImage(final Object node) {
            // Returns false for every node, so the type column never shows an edit image.
            return false;
        }
    }
}
