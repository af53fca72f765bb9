package com.raldaro.wcf.portal.editors.inputseditor;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataObjectRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.NullRuntimeValue;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.treetable.NamePairTreeTableNodeRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.ValueDialog;
import com.raldaro.wcf.portal.editors.models.DataNodeFilterModel;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractRuntimeValueEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.DataObjectRVEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.FunctionRVEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.ListRVEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.QueryRVEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.RuntimeValueEditMetaData;
import com.raldaro.wcf.portal.editors.util.EditOption;
import com.raldaro.wcf.portal.models.DataNode;
import com.raldaro.wcf.portal.models.DataResultsNode;
import com.raldaro.wcf.portal.models.DataResultsTreeTableModel;
import com.raldaro.wcf.portal.models.RootQueryNode;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class does most of the work to support the {@link InputsEditor} component.
 */
@SuppressWarnings("ClassWithTooManyFields")
public class InputsEditorHelper extends AbstractComponent implements Container, FilterActionHandler {
    public static final String ID = "helper";

    static final String EDIT_MODE_EDIT = "edit";
    static final String EDIT_MODE_RESET = "reset";

    private static final String EDIT_MODE_NULL = "null";

    private static final String DATA_SELECTOR = "dataSelector";
    private static final String ADVANCED_OPTION = "inputsEditorAdvancedMode";
    private static final String SHOW_ADVANCED_NAME = "showAdvanced";

    private static final String EDITOR_NOT_FOUND = "editorNotFound";
    private static final String NO_OPTIONS = "noOptions";
    private static final String OPTIONS = "options";

    private static final Log LOG = LogFactory.getLog(InputsEditorHelper.class);

    private static final Set<AbstractRuntimeValueEditor.EditMode> SUPPORTED_EDIT_MODES = Collections.unmodifiableSet(EnumSet.of(
            AbstractRuntimeValueEditor.EditMode.rvDataObject,
            AbstractRuntimeValueEditor.EditMode.rvQuery,
            AbstractRuntimeValueEditor.EditMode.rvFunction));
    private static final Set<AbstractRuntimeValueEditor.EditMode> SUPPORTED_EDIT_LIST_MODES = Collections.unmodifiableSet(EnumSet.of(
            AbstractRuntimeValueEditor.EditMode.rvDataObject,
            AbstractRuntimeValueEditor.EditMode.rvList,
            AbstractRuntimeValueEditor.EditMode.rvQuery,
            AbstractRuntimeValueEditor.EditMode.rvFunction));

    private final String path;
    private final ValueDialog valueDialog;
    private RuntimeValueEditMetaData metaData;
    protected TypedInput currentInput;
    private Map<TypedInput, SimpleDataSelectorModel> simpleSelectionModels = new HashMap<>();
    protected SimpleDataSelectorModel currentSimpleSelectionModel;
    private TreeTable normalDataSelector;
    private TreeTable dataSelector;
    private DataNodeFilterModel nodeFilterModel;
    private FilterForm nodeFilterForm;
    private final String parentId;
    private final Object lockObject = new Object();

    /**
     * Create a new InputsEditorHelper.
     *
     * @param parentPath the path of the InputsEditor
     * @param parentId   the parent id of the InputsEditor
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    public InputsEditorHelper(@NotNull String parentPath, @NotNull String parentId) {
        // For example, parentPath "a/b" gives "a/b/helper".
        this.path = new StringBuilder().append(parentPath).append("/").append(ID).toString();
        this.parentId = parentId;

        valueDialog = new ValueDialog(this.path);
    }

    /**
     * Get the editor that edits input values.
     *
     * @return the {@link TypeEditor}
     */
    public TypeEditor getEditor() {
        return this.valueDialog.getEditor();
    }

    /**
     * Set the meta data for this helper.
     *
     * @param metaData the {@link RuntimeValueEditMetaData}
     */
    public void setMetaData(@NotNull RuntimeValueEditMetaData metaData) {
        this.metaData = metaData;
        // Cached models are dropped so that every input gets a fresh model the next time it is
        // requested after a meta data change.
        simpleSelectionModels.clear();
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getPath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getComponent(@NotNull String componentId) {
        // Returns null for an unknown id, and for the data selector or filter form before a popup
        // has built them.
        if ("TypeEditorForm".equals(componentId)) {
            return valueDialog;
        }
        if (DATA_SELECTOR.equals(componentId)) {
            return dataSelector;
        }

        if ("filterForm".equals(componentId)) {
            return nodeFilterForm;
        }

        TypeEditor typeEditor = valueDialog.getEditor();
        if (typeEditor != null && typeEditor.getId().equals(componentId)) {
            return typeEditor;
        }

        return null;
    }


    /**
     * <p>Renders filtering menu for data selector.</p>
     *
     * @param fragmentContext The {@link com.raldaro.wcf.portal.FragmentContext}.
     * @throws java.io.IOException if any error occurs during rendering.
     */

    @RenderPart("filterMenu")
    public void renderFilterMenu(@NotNull FragmentContext fragmentContext) throws IOException {
        String nodeId = fragmentContext.getParameter("nodeId");
        assert nodeId != null : "The nodeId parameter should not be null";
        // This relies on getSimpleModel and createTable having run for the open popup. Otherwise
        // the current model or the filter model is null.
        DataNode filterNode = (DataNode) currentSimpleSelectionModel.getNode(nodeId);
        assert filterNode != null : "Node not found: " + nodeId;
        nodeFilterModel.setNode(filterNode);
        nodeFilterForm.render(fragmentContext);
        RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException {
        // The filtered table reuses the same path and id as the normal one, so it takes its place
        // in getComponent. normalDataSelector is kept so that clearing the filter can restore it.
        DataResultsTreeTableModel filteredModel = new DataResultsTreeTableModel(true, null, currentSimpleSelectionModel);
        filteredModel.setShowNamePairs(true);
        filteredModel.setRoot(nodeFilterModel);
        dataSelector = new TreeTable(path, DATA_SELECTOR, filteredModel);
        dataSelector.getTableState().setFilterModel(nodeFilterModel);
        dataSelector.setFilterForm(nodeFilterForm);
        setupTable(dataSelector, parentId);
        return dataSelector.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
        // The unfiltered table is restored as it was, without being rebuilt.
        dataSelector = normalDataSelector;
        return dataSelector.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Object getLockObject() {
        return lockObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preFilterHandling() {

    }


    /**
     * Render the helper component.
     *
     * @param renderContext ignored
     * @throws IOException if any error occurs during rendering
     * @throws IllegalStateException always
     */
    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // This helper produces output only through its named render parts.
        throw new IllegalStateException("This component is not meant for rendering");
    }

    /**
     * Save the data selection.
     *
     * @param actionContext    the {@link ActionContext}
     * @param input            the input
     * @param selectedNodeId the selected node id, or {@code null} to take it from the request
     * @return the selected runtime value.
     */
    @SuppressWarnings("MethodMayBeStatic")
    @Nullable
    public RuntimeValue processSaveDataSelection(@NotNull ActionContext actionContext, @NotNull TypedInput input, @Nullable String selectedNodeId) {
        Object node = null;
        if (selectedNodeId == null) {
            // Without an explicit id, the request parameter is tried first, then the tree's
            // selection. The node is then looked up in the displayed table's model, which may be
            // the filtered one.
            selectedNodeId = actionContext.getParameter("nodeId");
            if (selectedNodeId == null) {
                selectedNodeId = dataSelector.getTree().getSelectedNodeId(actionContext);
            }

            if (selectedNodeId != null) {
                node = dataSelector.getTableState().getTreeTableModel().getNode(selectedNodeId);
            }
        } else {
            node = currentSimpleSelectionModel.getNode(selectedNodeId);
        }

        if (node != null) {
            RuntimeValue rv;
            // A DataResultsNode fills a fresh data object runtime value. Any other node is treated
            // as a RootQueryNode.
            if (node instanceof DataResultsNode) {
                DataResultsNode drNode = (DataResultsNode) node;
                rv = new DataObjectRuntimeValueImpl();
                drNode.updateRuntimeValue((DataObjectRuntimeValue) rv);
            } else {
                assert node instanceof RootQueryNode;
                RootQueryNode rqNode = (RootQueryNode) node;
                rv = rqNode.createRuntimeValue();
            }
            return rv;
        } else {
            // The message names currentInput, not the input argument.
            actionContext.getErrors().add(Constants.I18N.getString(actionContext.getLocale(), "selectedNodeMissingForKey", new Object[]{currentInput.getName()}));
            return null;
        }
    }

    /**
     * Update the advanced flag.
     *
     * @param actionContext the {@link ActionContext}
     * @return always {@code null}
     */
    @ProcessAction("advanced")
    @SuppressWarnings("UnusedDeclaration")
    public String processAdvanced(ActionContext actionContext) {
        CustomSettings settings = CustomSettings.getUserSettings(actionContext.getUserModuleName());
        // Only the exact string "true" turns the option on. A missing parameter turns it off.
        settings.getOptions().set(ADVANCED_OPTION, "true".equals(actionContext.getParameter("value")));
        return null;
    }

    /**
     * Render selection editor.
     *
     * @param renderContext  the {@link RenderContext}
     * @param showDataSelector if {@code true} show the simple data selection popup
     * @param showAdvanced   if {@code true} show the advanced options
     * @param editOptions    the edit options to show as advanced options
     * @throws IOException if an error occurs writing to the web page
     */
    @RenderPart(OPTIONS)
    public void renderOptions(RenderContext renderContext, @NotNull final Boolean showDataSelector, @NotNull final Boolean showAdvanced, @NotNull final Set<EditOption> editOptions) throws IOException {
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();
        
        out.write("<div style=\"");
        if (showDataSelector) {
            out.write("width: 30em; height: 23em;\">");
        } else {
            out.write("width: 10em;\">");
        }

        if (showDataSelector) {
            // Data Selector
            out.write("<div class=\"dialogTitle\" style=\"padding: 3px\">");
            final String[] displayInfo = TypeUtils.getDisplayTypeInfo(locale, currentInput.getValueType(), currentInput.getList());
            RenderUtils.renderLabel(out, Constants.I18N, locale, "selectObject", null, new Object[]{displayInfo[0], displayInfo[1]});
            out.write("</div>");
        }

        // The user setting is read only when both panels exist. With no data selector,
        // checkAdvanced stays false and the advanced panel is shown.
        boolean checkAdvanced = false;
        if (showDataSelector && showAdvanced) {
            checkAdvanced = showAdvanced(renderContext);
            // The helper path is passed so the client script can address this component.
            final String[][] showAdvancedAttrs = new String[][]{{"onclick", "EditPopup.showAdvancedChanged(this, '" + path + "')"}};
            out.write("<div style=\"padding: 3px\">");
            RenderUtils.renderCheckbox(out, SHOW_ADVANCED_NAME, SHOW_ADVANCED_NAME, null, checkAdvanced, false, showAdvancedAttrs);
            RenderUtils.renderLabel(out, Constants.I18N, locale, SHOW_ADVANCED_NAME, SHOW_ADVANCED_NAME, new Object[0]);
            out.write("</div>");
        }

        if (showDataSelector) {
            out.write("<div id=\"editPopupSimple\" style=\"padding: 3px; overflow: auto; ");
            // The inner area is 18em when the checkbox row takes space and 20em otherwise, inside
            // a 23em popup.
            if (showAdvanced) {
                out.write("height: 18em;");
            } else {
                out.write("height: 20em;");
            }
            // When both panels are rendered, exactly one is visible: a checked advanced box hides
            // the simple panel, and an unchecked one hides the advanced panel.
            if (showAdvanced && checkAdvanced) {
                out.write(" display: none\">");
            } else {
                out.write("\">");
            }

            // The unfiltered table is always rendered here. createTable has just reset
            // dataSelector to it anyway.
            normalDataSelector.render(renderContext);

            out.write("</div>");

            // Scripts and styles collected while rendering the table are written out with this
            // fragment.
            RenderUtils.renderScript(out, renderContext.getScriptOut(), false);
            RenderUtils.renderStyle(out, renderContext.getStylesOut());
        }

        if (showAdvanced) {
            out.write("<div id=\"editPopupAdvanced\" style=\"padding: 3px; margin-left: 6px;");
            if (showDataSelector && !checkAdvanced) {
                out.write(" display: none\">");
            } else {
                out.write("\">");
            }
            out.write("<ul class=\"menuSection\" style=\"white-space: nowrap\">");
            TypeEditorUtils.renderEditMenuOptions(editOptions, renderContext);
            out.write("</ul></div>");
        }

        out.write("</div>");
    }

    /**
     * Create the main table.
     *
     * @param componentContext the {@link ComponentContext}
     * @param model            the {@link SimpleDataSelectorModel}
     */
    private void createTable(@NotNull ComponentContext componentContext, @NotNull SimpleDataSelectorModel model) {
        // A new table is built for every popup, and dataSelector is reset to it, which drops any
        // filter applied earlier.
        normalDataSelector = new TreeTable(path, DATA_SELECTOR, model);
        dataSelector = normalDataSelector;
        normalDataSelector.setOption("actionHandler", "DataNodeFiltering");
        TreeTableState tableState = normalDataSelector.getTableState();
        nodeFilterModel = new DataNodeFilterModel(tableState, DATA_SELECTOR);
        nodeFilterForm = new FilterForm(path, nodeFilterModel, this);

        setupTable(normalDataSelector, parentId);
        // The model was already refreshed in getSimpleModel, so rendering does not refresh it
        // again.
        tableState.setRefreshOnRender(false);

        Object root = model.getRoot();
        assert root != null;
        TreeForTreeTableState treeState = tableState.getTreeState();
        // The root is expanded, and a lone child is opened automatically.
        treeState.expandParents(root);
        treeState.expandChildIfOnlyOne(root, componentContext);
    }


    /**
     * Setup the tree table.
     *
     * @param treeTable the {@link TreeTable}
     * @param parentId  the id of the parent component
     */
    private static void setupTable(@NotNull TreeTable treeTable, @NotNull String parentId) {
        // The value is quoted so the option is emitted as a script string literal, e.g. parentId
        // editor1 becomes "editor1".
        treeTable.setOption("parentId", '"' + parentId + '"');

        TreeTableState tableState = treeTable.getTableState();
        tableState.setSortable(false);

        TreeForTreeTable tree = treeTable.getTree();
        TreeForTreeTableState treeState = tree.getTreeState();
        treeState.setProgressiveDisclosureMode(true);
        // Children are disclosed in sets of 10.
        treeState.setProgressiveDisclosureSetSize(10);

        List<TableColumn> tableColumns = treeTable.getTableState().getColumns();
        // Column 1 is always hidden, so at least two columns are expected. Column 2 is hidden only
        // when it exists.
        tableColumns.get(1).setVisible(false);
        if (tableColumns.size() > 2) {
            tableColumns.get(2).setVisible(false);
        }
        // The root is not drawn; its children appear at the top level.
        treeState.setRenderRoot(false);

        treeTable.setTreeColumnCellRenderer(new NamePairTreeTableNodeRenderer(treeTable));
    }

    /**
     * Render an error message that the editor was not found.
     *
     * @param renderContext the {@link RenderContext}
     * @throws IOException if thrown by {@code renderContext}
     */
    @RenderPart(EDITOR_NOT_FOUND)
    @SuppressWarnings("UnusedDeclaration")
    public void renderErrors(RenderContext renderContext) throws IOException {
        Dialog.renderKeyedMessage(renderContext, Constants.I18N, "valueEditErrorTitle", EDITOR_NOT_FOUND);
    }

    /**
     * Render no options available.
     *
     * @param renderContext the {@link RenderContext}
     * @throws IOException if thrown by {@code renderContext}
     */
    @RenderPart(NO_OPTIONS)
    @SuppressWarnings("UnusedDeclaration")
    public void renderNoOptions(RenderContext renderContext) throws IOException {
        final Writer out = renderContext.getOut();
        out.write("<div style=\"width: 10em;\">");
        out.write(Constants.I18N.getString(renderContext.getLocale(), "noOptionsAvailable"));
        out.write("</div>");
    }

    /**
     * Set up the value dialog.
     *
     * @param actionContext the {@link ActionContext}
     * @param input         the {@link TypedInput}
     * @param editMode      the edit mode
     * @param value         the value to be edited
     * @return the path of the value dialog
     */
    protected String setupValueDialog(@NotNull ActionContext actionContext, @NotNull TypedInput input, @NotNull String editMode, @Nullable Object value) {
        TypeEditor editor = getEditor(actionContext, editMode, input, value);
        if (editor == null) {
            // The error part is rendered by the helper, so the helper's own path is returned
            // instead of the dialog's.
            actionContext.setPart(EDITOR_NOT_FOUND, new Object[0]);
            return path;
        }

        valueDialog.setTitleText(input.getName());
        valueDialog.setEditor(editor);
        return valueDialog.getPath();
    }

    /**
     * Get the model for the data selector.
     *
     * @param input            the input field
     * @param componentContext a {@link com.raldaro.wcf.core.component.ComponentContext}
     * @param refresh          if {@code true} refresh the model
     * @return the {@link SimpleDataSelectorModel}
     */
    @NotNull
    protected SimpleDataSelectorModel getSimpleModel(@NotNull TypedInput input, @NotNull ComponentContext componentContext, boolean refresh) {
        // Models are cached per input until setMetaData is called.
        SimpleDataSelectorModel model = simpleSelectionModels.get(input);
        if (model == null) {
            model = new SimpleDataSelectorModel(input.getValueType(), input.getList());
            simpleSelectionModels.put(input, model);
        }

        // A model whose root is already loaded is never reloaded, even when refresh is true. A
        // failed refresh is only logged and leaves the root null, so the next call tries again.
        // setupEditPopup then reports an error when the root is null.
        if (refresh && model.getRoot() == null) {
            try {
                model.refresh(componentContext);
            } catch (TreeModelException e) {
                LOG.error("Error refreshing model", e);
            }
        }

        // Side effect: this model becomes the current one. renderFilterMenu, postHandleApplyFilter
        // and processSaveDataSelection (when given an id) all read the current model, so it must
        // match the input whose popup is open.
        currentSimpleSelectionModel = model;
        return model;
    }


    /**
     * Setup the popup to edit/choose the value.
     *
     * @param actionContext the {@link ActionContext}
     * @param input         the {@link TypedInput}
     * @param value         a {@link RuntimeValue}
     * @return the new path of the helper
     * @throws IOException if an error occurs writing to the web page
     */
    protected String setupEditPopup(@NotNull ActionContext actionContext, @NotNull TypedInput input, @Nullable Object value) throws IOException {
        SimpleDataSelectorModel model = getSimpleModel(input, actionContext, true);
        Object root = model.getRoot();
        if (root == null) {
            actionContext.setPart(EDITOR_NOT_FOUND, new Object[0]);
            return path;
        }
        boolean showDataSelector = model.hasVisibleChildren(root, actionContext);

        final Locale locale = actionContext.getLocale();
        Set<EditOption> editOptions = getOptions(input, value, locale);
        int numOptions = editOptions.size();
        // This shortcut applies only when there is exactly one option and nothing to select. The
        // header tells the client that the response is the editor itself rather than the options
        // popup. The "changeTo" separator is counted in the size, but it is only added alongside
        // at least one more option, so it never produces a size of 1 on its own.
        if (numOptions == 1 && !showDataSelector) {
            // setup edit mode directly
            assert editOptions.size() == 1;
            String editMode = editOptions.iterator().next().getValue();
            actionContext.addHeader("X-WCF-ResponseContent", "editor");
            return setupValueDialog(actionContext, input, editMode, value);
        }

        // Advanced options appear only when there is more than one option.
        boolean showAdvanced = numOptions > 1;
        if (!(showDataSelector || showAdvanced)) {
            actionContext.setPart(NO_OPTIONS, new Object[0]);
        } else {

            // currentInput is set only on this path, and before the table is built. renderOptions
            // and the missing-node error in processSaveDataSelection read it.
            this.currentInput = input;
            createTable(actionContext, model);

            actionContext.setPart(OPTIONS, new Object[]{showDataSelector, showAdvanced, editOptions});
        }
        return path;
    }

    /**
     * Determine whether advanced mode is in effect.
     *
     * @param componentContext the {@link ComponentContext}
     * @return {@code true} if advanced mode is in effect
     */
    private static boolean showAdvanced(@NotNull ComponentContext componentContext) {
        CustomSettings settings = CustomSettings.getUserSettings(componentContext.getUserModuleName());
        // The option is expected to always hold a value; a null would fail on unboxing.
        Boolean tmpBool = (Boolean) settings.getOptions().get(ADVANCED_OPTION);
        assert tmpBool != null;
        return tmpBool;
    }

    /**
     * Get the edit options.
     *
     * @param input  the {@link TypedInput}
     * @param value  the current value
     * @param locale the {@link Locale}
     * @return the {@link Set} of possible {@link com.raldaro.wcf.portal.editors.util.EditOption}s
     */
    @NotNull
    private Set<EditOption> getOptions(@NotNull TypedInput input, @Nullable Object value, @NotNull Locale locale) {
        final boolean valueSet = value != null;
        final boolean valueIsRuntimeValue = valueSet && value instanceof RuntimeValue;
        final boolean valueIsNullRv = valueSet && value instanceof NullRuntimeValue;

        boolean hasStaticEditor = false;
        boolean valueIsStatic = false;
        boolean inputTypeIsEnum = false;

        // Insertion order is the menu order: enum instances, edit, reset, the "changeTo" separator
        // (value ""), static type options, runtime value options, then null.
        Set<EditOption> options = new LinkedHashSet<>();
        Type inputType = input.getValueType();
        if (inputType != null) {
            hasStaticEditor = TypeEditorUtils.hasStaticEditor(inputType);
            // Any List counts as a static value, whatever its element type.
            valueIsStatic = value != null &&
                    (value instanceof List || inputType.getInstanceClass().isAssignableFrom(value.getClass()));

            // if the type is an enum with instances, offer its instances as options
            inputTypeIsEnum = inputType.isEnum();
            if (inputTypeIsEnum) {
                Collection<? extends DataObject> enums = inputType.getInstances();
                // An enum type with no instances is treated as a non-enum.
                if (enums.isEmpty()) {
                    inputTypeIsEnum = false;
                } else {
                    TypeEditorUtils.addEnumOptions(enums, null, options, true, locale);
                }
            }
        }

        // The static option and the runtime value options exclude each other. The static option is
        // skipped when the value is already static, because "edit" covers that case.
        final boolean addStaticOption = hasStaticEditor && !valueIsStatic;
        final boolean addRvOptions = !hasStaticEditor;
        final boolean addNullOption = !valueIsNullRv;

        boolean changeToAdded = false;
        if (valueSet) {
            // Edit is withheld for a NullRuntimeValue, for a plain enum value (it is picked from
            // the enum options instead), and for a runtime value on a type that has a static
            // editor, since no runtime value editor is offered there.
            boolean showEdit = true;
            // don't show edit if there's no edit support.
            if (valueIsNullRv ||
                    (inputTypeIsEnum && !valueIsRuntimeValue) ||
                    (hasStaticEditor && valueIsRuntimeValue)) {
                showEdit = false;
            }

            if (showEdit) {
                options.add(new EditOption(Constants.I18N.getString(locale, EDIT_MODE_EDIT), EDIT_MODE_EDIT));
            }

            if (input.getUsage() != TypedInput.Usage.required && input instanceof ContextInput) {
                // allow reset to default, as long as the value differs from the default
                Object defaultValue = ((ContextInput) input).getDefaultValue();
                // A null default never equals a non-null value, so reset is offered whenever the
                // default is null.
                if (!value.equals(defaultValue)) {
                    options.add(new EditOption(Constants.I18N.getString(locale, EDIT_MODE_RESET), EDIT_MODE_RESET));
                }
            }

            // if there are RV options or a null option, we want to separate these from edit/reset
            if (addRvOptions || addNullOption) {
                options.add(new EditOption(Constants.I18N.getString(locale, "changeTo"), ""));
                changeToAdded = true;
            }
        }
        if (addStaticOption) {
            // Three non-breaking spaces indent the entries listed under the "changeTo" separator.
            String prefix = changeToAdded ? "\u00a0\u00a0\u00a0" : "";
            // TRUE offers only the list entry and FALSE offers only the single entry; any other
            // state offers both. inputType is non-null here, because hasStaticEditor can only be
            // true when a type exists.
            if (input.getList() != TriState.TRUE) {
                options.add(new EditOption(prefix + inputType.getName(locale), inputType.getName()));
            }
            if (input.getList() != TriState.FALSE) {
                options.add(new EditOption(prefix + Constants.I18N.getString(locale, "listOfSomething", new Object[]{inputType.getName(locale)}), "List"));
            }
        }
        if (addRvOptions) {
            final Set<AbstractRuntimeValueEditor.EditMode> editModes;
            // Only an input that is strictly not a list excludes the rvList mode.
            if (input.getList() == TriState.FALSE) {
                editModes = SUPPORTED_EDIT_MODES;
            } else {
                editModes = SUPPORTED_EDIT_LIST_MODES;
            }
            // metaData must already have been set through setMetaData.
            AbstractRuntimeValueEditor.addRVEditOptions(value, editModes, null, options, metaData.isUserModule(), locale);
        }
        if (addNullOption) {
            // The null option is indented whenever a value is set. In that case addNullOption
            // being true guarantees that the separator was added above it.
            options.add(new EditOption((valueSet ? "\u00a0\u00a0\u00a0" : "") + Constants.I18N.getString(locale, EDIT_MODE_NULL), EDIT_MODE_NULL));
        }

        return options;
    }


    /**
     * Get an editor to edit the given mode, using value as the initial value.
     *
     * @param componentContext the {@link ComponentContext}
     * @param editMode         the current {@link EditOption#getValue()}
     * @param input            the {@link TypedInput}
     * @param value            the value to initialise the editor with
     * @return an editor
     */
    @Nullable
    private TypeEditor getEditor(@NotNull ComponentContext componentContext, @NotNull String editMode, @NotNull TypedInput input, @Nullable Object value) {
        final TypeEditor editor;
        // The value's own class is checked alongside editMode, and list is tested first. A
        // ListRuntimeValue therefore always gets the list editor, whatever mode was chosen.
        if (value instanceof ListRuntimeValue || AbstractRuntimeValueEditor.EditMode.rvList.name().equals(editMode)) {
            editor = new ListRVEditor(SUPPORTED_EDIT_LIST_MODES);
            initRvEditor(componentContext, editor, input, value, path, metaData);
        } else if (value instanceof DataObjectRuntimeValue ||
                AbstractRuntimeValueEditor.EditMode.rvDataObject.name().equals(editMode)) {
            editor = new DataObjectRVEditor();
            initRvEditor(componentContext, editor, input, value, path, metaData);
        } else if (value instanceof QuerySelectionRuntimeValue ||
                AbstractRuntimeValueEditor.EditMode.rvQuery.name().equals(editMode)) {
            editor = new QueryRVEditor(SUPPORTED_EDIT_LIST_MODES);
            initRvEditor(componentContext, editor, input, value, path, metaData);
        } else if (value instanceof FunctionRuntimeValue ||
                AbstractRuntimeValueEditor.EditMode.rvFunction.name().equals(editMode)) {
            editor = new FunctionRVEditor(SUPPORTED_EDIT_LIST_MODES);
            initRvEditor(componentContext, editor, input, value, path, metaData);
        } else {
            TriState list = input.getList();
            // TRUE, and an unset list state when the list option was chosen or the value is a
            // list, use the generic "wcf"/"List" config type editor.
            if (list == TriState.TRUE || (list != TriState.FALSE && ("List".equals(editMode) || value instanceof List))) {
                ConfigType listType = ConfigTypeRegistry.getType("wcf", "List");

                //noinspection ConstantConditions
                if (listType != null) { // should never be null
                    editor = TypeEditorUtils.createEditor(listType.getEditorClass(), path, null, list);
                } else {
                    editor = null;
                }
            } else {
                String typeName = editMode;
                // Only "edit" is mapped to the input's type name. Any other mode is already the
                // option value, such as a type name or "null".
                if (EDIT_MODE_EDIT.equals(editMode)) {
                    Type inputType = input.getValueType();
                    if (inputType != null) {
                        typeName = inputType.getName();
                    }
                }
                editor = TypeEditorUtils.getStaticEditor(value, typeName, list, path);
            }
            if (editor != null) {
                final Type it = input.getValueType();

                final ValueMetaData vmd = it != null ? new ValueMetaDataImpl(it, list) : null;
                // A NullRuntimeValue is passed on as null so the editor starts empty. vmd is null
                // when the input has no type.
                editor.setRenderData(componentContext, value instanceof NullRuntimeValue ? null : value, vmd);
            }
        }
        return editor;
    }

    /**
     * Initialise the given RV editor.
     *
     * @param componentContext the {@link ComponentContext}
     * @param editor           the {@link TypeEditor} to initialise
     * @param input            the {@link TypedInput} that the editor is to edit
     * @param value            the {@link RuntimeValue} that will be used to initialise the editor
     * @param path             the path of the helper
     * @param metaData         the {@link RuntimeValueEditMetaData} that applies
     */
    private static void initRvEditor(ComponentContext componentContext, TypeEditor editor, TypedInput input, Object value, String path, RuntimeValueEditMetaData metaData) {
        editor.init(path, input.getValueType(), input.getList());
        // Runtime value editors receive the RuntimeValueEditMetaData as their render data, while
        // static editors get a ValueMetaDataImpl.
        editor.setRenderData(componentContext, value, metaData);
    }

    /**
     * Validate that a value is compatible with the given type.
     *
     * @param componentContext the {@link ComponentContext}
     * @param input            the {@link TypedInput}
     * @param value            the value to be type checked
     * @param log              where errors are written
     */
    public static void validate(@NotNull ComponentContext componentContext, @NotNull TypedInput input, @Nullable Object value, LogBuffer log) {
        final Locale locale = componentContext.getLocale();
        if (value instanceof RuntimeValue) {
            try {
                // A runtime value is evaluated over the context's time range before checking. If
                // evaluation fails, the failure is logged and nothing else is checked.
                value = ((RuntimeValue) value).getValue(componentContext, componentContext.getTimeRange());
            } catch (RuntimeValueException e) {
                log.error(Constants.I18N.getString(locale, "rvInputEvalFailed", new Object[]{input.getName(), e.getMessage()}));
                return;
            }
        }
        Type desiredType = input.getValueType();
        String typeNameInError = null;
        final DataObject dataObj;
        if (value == null) {
            // Null is an error only for a required input.
            if (input.getUsage() == TypedInput.Usage.required) {
                log.error(Constants.I18N.getString(locale, "resultsShouldNotBeNull", new Object[]{input.getName()}));
            }
            return;
        } else {
            if (value instanceof List) {
                if (input.getList() == TriState.FALSE) {
                    log.error(Constants.I18N.getString(locale, "resultsShouldNotBeList", new Object[]{input.getName()}));
                    return;
                }
                List<?> valueList = (List<?>) value;
                if (!valueList.isEmpty()) {
                    // a malformed result set is reported as an unknown type
                    final ValueMetaData md = DataSupport.getMetaData(valueList, DefaultMetaDataProvider.INSTANCE, componentContext);
                    if (md.getErrorMessage() != null) {
                        typeNameInError = Constants.I18N.getString(locale, "unknown");
                    } else {
                        final Type type = md.getDataObjectType();

                        if (!TypeSupport.isAssignableFrom(desiredType, type)) {
                            final String[] strings = TypeUtils.getDataTypeNames(type, locale);
                            typeNameInError = StringUtils.join(strings, ':');
                        }
                    }
                } else {
                    // An empty list is always reported, even for an optional input.
                    log.error(Constants.I18N.getString(locale, "resultsShouldNotBeEmpty", new Object[]{input.getName()}));
                    return;
                }
            } else {
                if (input.getList() == TriState.TRUE) {
                    log.error(Constants.I18N.getString(locale, "resultsShouldBeList", new Object[]{input.getName()}));
                    return;
                }
                if (value instanceof DataObject) {
                    dataObj = (DataObject) value;
                    if (!TypeSupport.isInstance(dataObj, desiredType)) {
                        final String[] strings = TypeUtils.getDataTypeNames(dataObj.getType(), locale);
                        typeNameInError = StringUtils.join(strings, ':');
                    }
                } else {
                    final Class<?> valueClass = value.getClass();
                    // With no declared type, any non-DataObject value is reported as a mismatch
                    // under the input's type name.
                    if (desiredType == null) {
                        typeNameInError = input.getTypeName(locale);
                    } else if (!desiredType.getInstanceClass().isAssignableFrom(valueClass)) {  // wrong class
                        typeNameInError = valueClass.getName();
                    }
                }
            }
        }

        if (typeNameInError != null) {
            // Type names are joined with ':', e.g. ["a","b"] gives "a:b".
            final String[] desiredStrings = TypeUtils.getDataTypeNames(desiredType, locale);
            final String desiredType2 = StringUtils.join(desiredStrings, ':');
            log.error(Constants.I18N.getString(locale, "resultsWrongType", new Object[]{input.getName(), typeNameInError, desiredType2}));
        }
    }
}
