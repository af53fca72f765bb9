/*
 * Base editor component that shows a map of typed inputs as a tree table and lets the user edit
 * each row's fields, including a value type picked in a type selector dialog. The subclass
 * supplies the TypedInputsModel through getModel, which the constructor calls once to build the
 * table, and every edit goes through that model. The ProcessAction handlers update one node field
 * and usually answer with the list path and the "rows" part, so only the rows are redrawn. Type
 * edits follow an order: editType or startTypeInlineEditor loads a node's type into the dialog,
 * then setType or updateField writes the chosen type back.
 */
package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.models.TypedInputNode;
import com.raldaro.wcf.portal.editors.models.TypedInputsModel;
import com.raldaro.wcf.portal.editors.util.ItemTypeSelector;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;
import com.raldaro.wcf.portal.editors.util.TypeSelector;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractTypedInputsEditor<T extends TypedInput> extends AbstractComponent implements Container {
    private static final String ID = "typedInputs";
    /**
     * The literal 'typedInputsList' inside TYPE_ATTRS and LIST_ATTR repeats this id, so renaming
     * it means editing those script strings as well.
     */
    private static final String LIST_ID = "typedInputsList";

    protected static final String ERRORS_PART = "errors";
    /**
     * Script handler attached to the type selector dialog's form submission; the handler's return
     * value decides whether the browser goes on to submit the form.
     */
    protected static final String[][] TYPE_ATTRS = new String[][]{new String[]{"onsubmit", "return TypedInputsEditor.setType(this, 'typedInputsList')"}};
    protected static final String[][] LIST_ATTR = new String[][]{new String[]{"onchange", "TypedInputsEditor.inputFieldChanged('list', this, 'typedInputsList')"}};

    protected final String path;
    protected TreeTable inputsList;
    /**
     * Built once in the constructor from getModel and shared with inputsList, so the table, the
     * getters and the action handlers all work on the same data.
     */
    protected TypedInputsModel<T> model;

    private final ItemTypeSelector typeSelectorDialog;
    /**
     * Node id whose type the dialog last loaded; processEditType compares against it to decide
     * whether the dialog's filter is kept or cleared.
     */
    private String lastTypeEditItem;

    protected abstract TypedInputsModel<T> getModel();

    protected AbstractTypedInputsEditor(@NotNull String parentPath) {
        super(ID);
        // For example a parentPath of "/page" gives "/page/typedInputs", which then serves as the
        // parent path of both the table and the dialog.
        path = parentPath + '/' + ID;
        typeSelectorDialog = new ItemTypeSelector(path, TYPE_ATTRS);
        // getModel is called during construction, so a subclass implementation runs before any
        // subclass constructor body; the model and table exist once this constructor returns.
        getListTable();
    }

    private TreeTable getListTable() {
        model = getModel();
        inputsList = new NoTooltipTreeTable(path, LIST_ID, model);
        // The table's own script object is switched off because render writes a TypedInputsEditor
        // script object for the table's path instead.
        inputsList.setCreateJsObject(false);
        customizeTableConfig();
        return inputsList;
    }

    /**
     * Overridable hook run right after the table is created; overrides replace these defaults
     * unless they call super.
     */
    protected void customizeTableConfig() {
        TreeTableState tableState = inputsList.getTableState();
        tableState.setSortable(false);
        tableState.setAllowReselection(true);
        tableState.setAllowColumnResizing(false);
        inputsList.setHighlightOnHover(false);
        inputsList.setHighlightSelected(false);
        inputsList.setOption("enableMouseRowSelection", "false");
    }

    public Map<String,T> getTypedInputs() {
        // Returns a read-only view, so callers must go through setTypedInputs to change the
        // inputs.
        return Collections.unmodifiableMap(model.getTypedInputs());
    }

    public void setTypedInputs(@NotNull ComponentContext componentContext, @NotNull Map<String,T> typedInputs) {
        model.setTypedInputs(componentContext, typedInputs);
    }

    public void cleanup() {
        model.cleanup();
    }

    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * Resolves child ids for request routing: the list table and the type dialog are the only
     * children, and any other id yields null.
     */
    public Component getComponent(@NotNull String componentId) {
        if (LIST_ID.equals(componentId)) {
            return inputsList;
        }
        if (typeSelectorDialog.getId().equals(componentId)) {
            return typeSelectorDialog;
        }
        return null;
    }

    /**
     * Render the list table
     */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // The script is written before the table markup, and the table's script options are placed
        // inside the braces of the constructor call.
        Writer scriptOut = renderContext.getScriptOut();
        // Render an instance of the java script object for manipulating the list
        scriptOut.write("new TypedInputsEditor('");
        scriptOut.write(inputsList.getPath());
        scriptOut.write("', true, {");
        inputsList.renderScriptOptions(renderContext);
        scriptOut.append("});\n");

        // Render the list table
        inputsList.render(renderContext);
    }

    /**
     * Handles an edit of one cell: field names the column and nodeId the row, both trimmed and
     * turned into empty strings when absent.
     */
    @ProcessAction("updateField")
    public String processUpdateField(ActionContext actionContext) throws DataSourceException {
        // Read request parameters
        String field = StringUtils.trimToEmpty(actionContext.getParameter("field"));
        String nodeId = StringUtils.trimToEmpty(actionContext.getParameter("nodeId"));
        String value = actionContext.getParameter("value");

        // For dataType the submitted value is ignored and the type currently selected in the
        // dialog's TypeSelector is written instead.
        if ("dataType".equals(field)) {
            // Use the type currently selected in the type selector.
            TypeSelector tSelector = (TypeSelector)typeSelectorDialog.getComponent("");
            assert tSelector != null;

            Type type = tSelector.getSelectedType();
            model.updateField(field, nodeId, type, actionContext);
        } else {
            // Update content of a node.
            model.updateField(field, nodeId, value, actionContext);
        }

        // Key changes don't refresh the list.
        if ("key".equals(field)) {
            // Returning null sends no fragment back, so the rows are not redrawn after a key edit.
            return null;
        }
        // For every other field only the table's rows part is re-rendered, addressed by the list
        // table's path.
        actionContext.setPart("rows");
        return inputsList.getPath();
    }

    /**
     * Start editing a data type.
     * @param actionContext context
     * @return null
     */
    @SuppressWarnings({"unchecked"})
    @ProcessAction("startTypeInlineEditor")
    public String processStartTypeInlineEditor(@NotNull ActionContext actionContext) throws DataSourceException {
        // Unlike processEditType, this always clears the dialog's filter and records the node,
        // then loads the node's current type and returns no path.
        typeSelectorDialog.clearFilterModel();
        lastTypeEditItem = actionContext.getParameter("nodeId");
        assert lastTypeEditItem != null;

        Type type = getCurrentEditType(lastTypeEditItem);
        typeSelectorDialog.setType(type, actionContext);
        return null;
    }

    @ProcessAction("editType")
    public String processEditType(ActionContext actionContext) throws IOException {
        String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;
        // Reopening the dialog for the same node keeps its filter; switching to another node
        // clears it.
        if (!nodeId.equals(lastTypeEditItem)) {
            lastTypeEditItem = nodeId;
            typeSelectorDialog.clearFilterModel();
        }

        Type type = getCurrentEditType(nodeId);
        typeSelectorDialog.setType(type, actionContext);
        // The node id is also stored on the dialog as its unique id; processSetType later reads
        // the target node from the uniqueId parameter.
        typeSelectorDialog.setUniqueId(nodeId);
        return typeSelectorDialog.getPath();
    }

    /**
     * Determine the current datatype.
     * @return type data type
     */
    @NotNull
    private Type getCurrentEditType(@NotNull String nodeId) {
        // nodeId must name a node of the model; the node is cast to TypedInputNode without a type
        // check.
        TypedInputNode<T> node = (TypedInputNode<T>)model.getNode(nodeId);
        assert node != null;

        T input = node.getInput();

        Type type = null;
        if (input != null) {
            type = input.getValueType();
        }

        // A node without an input, or an input without a value type, falls back to
        // TypeRegistry.WCF_OBJECT, so the dialog always gets a non-null type.
        if (type == null) {
            type = TypeRegistry.WCF_OBJECT;
        }

        return type;
    }

    @ProcessAction("setType")
    public String processSetType(ActionContext actionContext) throws DataSourceException {
        // A non-null path from validateType is returned unchanged and the model is left untouched;
        // only a null result lets the type be applied.
        String resultPath = typeSelectorDialog.validateType(actionContext);
        if (resultPath != null) {
            return resultPath;
        }

        // Get node.
        String nodeId = StringUtils.trimToEmpty(actionContext.getParameter("uniqueId"));
        // The type is taken from the dialog itself, whereas processUpdateField asks the
        // TypeSelector for its selected type.
        Type type = typeSelectorDialog.getType();
        model.updateField("dataType", nodeId, type, actionContext);

        actionContext.setPart("rows");
        return inputsList.getPath();
    }

    @RenderPart(ERRORS_PART)
    public void renderErrors(FragmentContext fragmentContext) throws IOException {
        // Renders the errors part from the errors collected on the fragment context.
        List<String> errors = fragmentContext.getErrors();
        ComponentUtils.renderErrorsList(fragmentContext, errors);
    }

}
