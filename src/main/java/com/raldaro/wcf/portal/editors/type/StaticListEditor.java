/*
 * Edits a list value as a tree table with one row per entry, plus rows flagged as add nodes, which
 * getValue skips. setRenderData records the list type and whether a dedicated editor exists.
 * renderBody builds the tree table from a copy of the value and emits the client script object.
 * Later requests act on that table: the select part builds a popup menu for a row, the edit action
 * opens a value dialog holding an entry editor, and save or unset write into the table's model and
 * refresh it. The table, the current entry editor and the dialogs are instance state shared by
 * these requests, so the editor must be rendered before any action or getValue call.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.ValueDialog;
import com.raldaro.wcf.portal.editors.models.StaticListTreeModel;
import com.raldaro.wcf.portal.editors.models.StaticTypeTreeNode;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.menu.SubMenu;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Editor for a static list of values.
 */
public class StaticListEditor extends AbstractTypeEditor<List<?>> {

    /**
     * Safe private logger
     */
    private static final Log LOG = LogFactory.getLog(StaticListEditor.class);

    /**
     * Map from type name to config type for supported value types.
     */
    private static final Map<String, ConfigType> SUPPORTED_TYPES = new LinkedHashMap<String, ConfigType>();

    static {
        // Insertion order of this LinkedHashMap fixes the order in which addAnyTypeEditOptions
        // lists the type choices. The keys are the unlocalised type names, which also travel back
        // as edit modes that renderEdit looks up here.
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_STRING_TYPE.getName(), ConfigDataUtils.WCF_STRING_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_DATE_TYPE.getName(), ConfigDataUtils.WCF_DATE_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_IMAGE_REFERENCE_TYPE.getName(), ConfigDataUtils.WCF_IMAGE_REFERENCE_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_ASSOCIATION_REFERENCE_TYPE.getName(), ConfigDataUtils.WCF_ASSOCIATION_REFERENCE_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_VIEW_REFERENCE_TYPE.getName(), ConfigDataUtils.WCF_VIEW_REFERENCE_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_TYPE_REFERENCE_TYPE.getName(), ConfigDataUtils.WCF_TYPE_REFERENCE_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_FUNCTION_REFERENCE_TYPE.getName(), ConfigDataUtils.WCF_FUNCTION_REFERENCE_TYPE);
        SUPPORTED_TYPES.put(ConfigDataUtils.WCF_RICH_TEXT_TYPE.getName(), ConfigDataUtils.WCF_RICH_TEXT_TYPE);
    }

    /**
     * Map allow child components to be reachable by identifier.
     */
    private final Map<String, Component> components = new HashMap<String, Component>();

    /**
     * Tree table to render the entries of the list.
     */
    private TreeTable contents;

    /**
     * The type of the list.
     */
    private SimpleType<?, ?> listType;

    /**
     * flag if this component has a more advanced editor.
     */
    private boolean hasEditor;

    /**
     * The meta data of the value.
     */
    private Object valueMetaData;

    /**
     * The current type editor for a list entry.
     */
    private TypeEditor currentParamEditor;

    /**
     * Dialog for editing the value of a list entry.
     */
    private ValueDialog typeEditorDialog;

    /**
     * Message dialog shown when renderEdit finds no editor for a mode. It is created on the first
     * such request and reused afterwards, so its message is built with the mode of that first
     * request.
     */
    private Dialog messageDialog;

    /**
     * Part constants
     */
    private static final String ERRORS_PART = "errors";

    /**
     * Edit mode constants.
     */
    private static final String EDIT_MODE_EDIT = "edit";

    /**
     * Mode sent by the single-type menu item, which edits the entry through the static editor for
     * the list's type.
     */
    private static final String EDIT_MODE_STATIC = "static";

    /**
     * Special value type names.
     */
    private static final String ANY_TYPE_NAME = "Any";

    /**
     * Lists whose type has one of these names accept entries of every supported type, so the menu
     * offers each SUPPORTED_TYPES entry instead of one editor.
     */
    private static final String OBJECT_TYPE_NAME = "Object";

    public StaticListEditor() {
        super("list");
    }


    /**
     * A null value is replaced by an empty list so renderListContents can always copy it as a
     * collection. With configuration metadata, the property's value type supplies the list type,
     * and hasEditor is true when that type names an editor class. With plain value metadata, the
     * data object type is used and hasEditor is forced to true. Any other metadata leaves both
     * fields as earlier calls set them. The metadata is kept so that entry editors receive it too.
     */
    @Override
    public final void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
        if (valueToRender == null) {
            valueToRender = new ArrayList<Object>();
        }
        this.valueMetaData = valueMetaData;

        if (valueMetaData instanceof ConfigurationEditorMetaData) {
            ConfigurationEditorMetaData md = (ConfigurationEditorMetaData) valueMetaData;
            final ConfigType ct = md.getProperty().getValueType();
            this.hasEditor = (ct.getEditorClass() != null);
            this.listType = (SimpleType<?, ?>) ct;
        } else if (valueMetaData instanceof ValueMetaData) {
            ValueMetaData md = (ValueMetaData) valueMetaData;
            this.listType = (SimpleType<?, ?>) md.getDataObjectType();
            // assume always editor for a list, we'll figure out what one later
            this.hasEditor = true;
        }
        // The base call comes last, so it receives the substituted empty list rather than null.
        super.setRenderData(componentContext, valueToRender, valueMetaData);
    }

    /**
     * Reads from the model held by the tree table rather than from valueToRender, so the result
     * reflects every save and unset since rendering. Entries keep model order, and an entry
     * cleared by unset contributes null. contents must already have been built by
     * renderListContents.
     */
    @Override
    public List<?> getValue(ComponentContext componentContext) {
        StaticListTreeModel model = (StaticListTreeModel) contents.getTableState().getOriginalTreeTableModel();
        // Only the root's direct children are read.
        List<StaticTypeTreeNode> listNodes = (List<StaticTypeTreeNode>) model.getRoot().getChildren();
        List<Object> staticList = new ArrayList<Object>();
        for (StaticTypeTreeNode node : listNodes) {
            if (node.isAddNode()) {
                continue;
            }
            Object value = node.getValue();
            staticList.add(value);
        }
        return staticList;
    }

    /**
     * Renders the list table and its script object.
     *
     * @param renderContext The context to render to.
     * @throws IOException If there is a problem rendering.
     */
    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        // The table is written first. The script line then creates the editor's client object from
        // its guid and path, because the table is told not to create a script object of its own.
        renderListContents(renderContext);
        Writer scriptOut = renderContext.getScriptOut();
        scriptOut.append("new StaticListEditor('").append(guid).append("', '").append(path).append("')\n");
    }

    /**
     * Registers a child under its id so getComponent can route requests to it. A later component
     * with the same id replaces the earlier one.
     */
    private void addComponent(Component component) {
        this.components.put(component.getId(), component);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Component getComponent(@NotNull String componentId) {
        return components.get(componentId);
    }

    /**
     * Renders the entries of the list.
     *
     * @param renderContext The context to render to.
     * @throws IOException If there is a problem rendering.
     */
    private void renderListContents(RenderContext renderContext) throws IOException {
        // The model works on a copy, so edits in the tree leave the caller's list unchanged.
        // valueToRender must be a Collection here.
        List<Object> valueCopy = new ArrayList<Object>((Collection<?>) valueToRender);
        StaticListTreeModel model = new StaticListTreeModel(valueCopy);
        // Each render builds a fresh table and model, dropping whatever the previous model held.
        contents = new NoTooltipTreeTable(path, "EntriesTree", model);
        contents.setCreateJsObject(false);

        TreeTableState tableState = contents.getTableState();
        tableState.setRefreshOnRender(false);
        // Allows an already selected row to be selected again.
        tableState.setAllowReselection(true);
        contents.setHighlightSelected(false);

        // Column 1 gets the icon renderer with the addParameter and deleteParameter names, and
        // column 2 gets the value renderer. Column 0 keeps the table's default.
        contents.setColumnCellRenderer(1, new IconsCellRenderer("addParameter", "deleteParameter", true));
        contents.setColumnCellRenderer(2, new ValueCellRenderer());
        tableState.setSortable(false);
        tableState.setAutoLayout(false);
        // Only Internet Explorer user agents get a fixed 500px width. For other agents the width
        // stays unset.
        if (renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
            tableState.setWidth("500px");
        }
        // The icon column is held to 40px and kept on one line.
        TableColumn col1 = tableState.getColumns().get(1);
        col1.setWidth("40px");
        col1.setCellNowrap(Boolean.TRUE);
        // Registering the table lets getComponent return it for later requests addressed to its
        // id.
        addComponent(contents);

        // The model is loaded and every node expanded before markup is written, so all entries are
        // visible at once.
        refreshListModel(renderContext);
        contents.getTree().getTreeState().expandAllTree(renderContext);

        RenderUtils.renderHidden(renderContext.getOut(), "hasPONTree", "true");

        final Writer out = renderContext.getOut();
        // The table sits in a fixed 45em by 25em scrolling box, so a long list scrolls instead of
        // growing the page.
        out.write("<div class=\"nested\" style=\"width: 45em; height: 25em; overflow: auto;\">");
        contents.render(renderContext);
        out.write("</div>");
    }

    /**
     * Refreshes the list tree table model.
     *
     * @param componentContext The context.
     */
    private void refreshListModel(ComponentContext componentContext) {
        // A refresh failure is logged and not rethrown, so callers carry on without an exception.
        try {
            contents.getTableState().refreshModel(componentContext);
        } catch (TableModelException e) {
            LOG.error("Error refreshing parameters tree...", e);
        }
    }

    /**
     * Reloads and re-expands the table, asks for the rows part to be re-rendered, and returns the
     * table's path.
     */
    @ProcessAction("refreshList")
    public String processRefreshList(ActionContext actionContext) throws IOException {
        refreshListModel(actionContext);
        contents.getTree().getTreeState().expandAllTree(actionContext);

        actionContext.setPart("rows", new Object[0]);

        return contents.getPath();
    }

    /**
     * Builds the popup menu for the row named by nodeId. A row with a value gets an edit item plus
     * a changeTo submenu that holds the alternatives; an empty row gets the alternatives at top
     * level. For Any or Object lists the alternatives are the supported types; for other lists
     * with an editor there is one static-mode item; otherwise there are none. Example: a null
     * entry in a list whose type has an editor gives one top-level item, the setTo text filled
     * with the type's localised name.
     */
    @RenderPart("select")
    public void renderEditOptions(FragmentContext fragmentContext) throws IOException {
        StaticTypeTreeNode node = getNode(fragmentContext);
        Object value = node.getValue();

        PopupMenu mainMenu = new PopupMenu();
        Menu menuToAddTo = mainMenu;
        SubMenu changeTo = null;

        if (value != null) {
            mainMenu.addMenuItem(new ActionItem(Constants.I18N, "editCurrentSetting", EDIT_MODE_EDIT));
            changeTo = new SubMenu(Constants.I18N, "changeTo");
            mainMenu.addMenuItem(changeTo);
            menuToAddTo = changeTo;
        }
        Locale locale = fragmentContext.getLocale();
        // A null listType gives a null name, which matches neither special name.
        final String name = (listType != null ? listType.getName() : null);
        if (ANY_TYPE_NAME.equals(name) || OBJECT_TYPE_NAME.equals(name)) {
            // The key is setToValue for an empty row and value when the submenu sits under
            // changeTo.
            SubMenu subMenu = new SubMenu(Constants.I18N, (changeTo == null ? "setToValue" : "value"));
            menuToAddTo.addMenuItem(subMenu);
            addAnyTypeEditOptions(value, subMenu, locale);
        } else if (hasEditor) {
            String text;
            if (changeTo != null) {
                text = listType.getName(locale);
            } else {
                text = Constants.I18N.getString(locale, "setTo", new Object[]{listType.getName(locale)});
            }
            menuToAddTo.addMenuItem(new ActionItem(text, EDIT_MODE_STATIC));
        }
        mainMenu.render(fragmentContext);
    }

    /**
     * Adds the menu items for editing an Any type value.
     */
    private static void addAnyTypeEditOptions(Object value, Menu menu, Locale locale) {
        // A null value has no class, so every supported type is listed. Otherwise the type whose
        // instance class equals the value's exact class is left out; a subclass does not count as
        // equal.
        Class<?> valueClass = (value == null ? null : value.getClass());
        for (ConfigType configType : SUPPORTED_TYPES.values()) {
            if (!configType.getInstanceClass().equals(valueClass)) {
                String lName = configType.getName(locale);
                String name = configType.getName();
                // The label is localised, while the unlocalised name becomes the mode that
                // renderEdit looks up in SUPPORTED_TYPES.
                menu.addMenuItem(new ActionItem(lName, name));
            }
        }
    }

    /**
     * Chooses an entry editor by mode. Modes edit and static take the entry's current value with
     * the static editor for the list's type name. Any other mode is looked up as a SUPPORTED_TYPES
     * key and starts an editor of that type with no value. If an editor results, the value dialog
     * is prepared and its path returned; otherwise the path of the message dialog is returned.
     */
    @ProcessAction("edit")
    public String renderEdit(ActionContext actionContext) throws IOException {
        final String mode = actionContext.getParameter("mode");
        assert mode != null : "invalid assumption that mode is always set for edit action";

        StaticTypeTreeNode node = getNode(actionContext);
        // Stays null when switching type, so the new editor starts empty instead of receiving the
        // old value.
        Object value = null;
        if (EDIT_MODE_STATIC.equals(mode) || EDIT_MODE_EDIT.equals(mode)) {
            value = node.getValue();
            currentParamEditor = TypeEditorUtils.getStaticEditor(value, this.listType.getName(), TriState.FALSE, path);
        } else {
            ConfigType paramType = SUPPORTED_TYPES.get(mode);
            assert paramType != null : "unknown mode: " + mode;
            currentParamEditor = TypeEditorUtils.createEditor(paramType.getEditorClass(), path, null, TriState.FALSE);
        }
        if (currentParamEditor != null) {
            editParameterValue(value, node, actionContext);
            return typeEditorDialog.getPath();
        }
        if (messageDialog == null) {
            messageDialog = Dialog.createMessage(path, "messageDialog", Constants.I18N, "valueEditErrorTitle",
                    "editorForTypeNotYetImplemented", mode);
            addComponent(messageDialog);
        }
        return messageDialog.getPath();
    }

    /**
     * Sets up the editor dialog for the value of a list entry.
     *
     * @param value   The current entry value.
     * @param node    The tree node for the entry.
     * @param context The component context.
     * @throws IOException If there is a problem rendering.
     */
    private void editParameterValue(Object value, StaticTypeTreeNode node, ActionContext context) throws IOException {
        // The entry editor receives the entry value together with this list editor's own metadata.
        currentParamEditor.setRenderData(context, value, this.valueMetaData);
        // Registered so that save and validation requests can reach the entry editor by id.
        addComponent(currentParamEditor);
        // The dialog is built once and reused. Each call swaps in the new editor and retitles the
        // dialog with the node's localised text.
        if (typeEditorDialog == null) {
            typeEditorDialog = new ValueDialog(path, "typeEditorDialog");
            typeEditorDialog.setErrorBoxId("ListEditForm");
            addComponent(typeEditorDialog);
        }
        typeEditorDialog.setTitleText(node.getText(context.getLocale()));
        typeEditorDialog.setEditor(currentParamEditor);
    }


    /**
     * Sets the value of the node named by nodeId to null in the model, refreshes and re-expands
     * the table, and requests the rows part.
     */
    @ProcessAction("unset")
    public String processUnset(ActionContext actionContext) throws IOException {
        updateNodeValue(actionContext, null);

        updateList(actionContext);

        actionContext.setPart("rows", new Object[0]);

        return contents.getPath();
    }

    /**
     * Depends on an earlier edit action having set currentParamEditor. On validation errors, the
     * messages are appended to the request's errors, the errors part is requested and this
     * editor's path is returned, leaving the model untouched. Otherwise the editor's value
     * replaces the node's value and the rows are re-rendered.
     */
    @ProcessAction("save")
    public String processSave(ActionContext actionContext) throws IOException {
        assert currentParamEditor != null : "The current editor shouldn't be null";
        LogBuffer log = new LogBuffer();
        currentParamEditor.validate(actionContext, log);
        if (log.hasErrors()) {
            List<String> errors = actionContext.getErrors();
            errors.addAll(log.getErrors());
            actionContext.setPart(ERRORS_PART, new Object[0]);
            return this.path;
        }
        Object value = currentParamEditor.getValue(actionContext);

        updateNodeValue(actionContext, value);

        updateList(actionContext);

        actionContext.setPart("rows", new Object[0]);

        return contents.getPath();
    }

    /**
     * Writes into the live model held by the tree table, so getValue sees the change without a new
     * render.
     */
    private void updateNodeValue(ActionContext actionContext, Object value) {
        String nodeID = actionContext.getParameter("nodeId");
        assert nodeID != null : "nodeId is missing from request";
        StaticListTreeModel model = (StaticListTreeModel) contents.getTableState().getOriginalTreeTableModel();
        model.setNodeValue(nodeID, value);
    }

    /**
     * Renders the errors collected in the request, such as those added by processSave.
     */
    @RenderPart("errors")
    public void renderErrors(FragmentContext fragmentContext) throws IOException {
        List<String> errors = fragmentContext.getErrors();
        ComponentUtils.renderErrorsList(fragmentContext, errors);
    }

    /**
     * Looks up the row named by the nodeId request parameter in the table's model. Both checks are
     * assertions, so they run only when assertions are enabled.
     */
    @NotNull
    private StaticTypeTreeNode getNode(@NotNull ComponentContext componentContext) {
        String nodeId = componentContext.getParameter("nodeId");
        assert nodeId != null : "nodeId is missing from request";
        StaticListTreeModel model = (StaticListTreeModel) contents.getTableState().getOriginalTreeTableModel();
        StaticTypeTreeNode node = (StaticTypeTreeNode) model.getNode(nodeId);
        assert node != null : "unable to find node with id: " + nodeId;
        return node;
    }

    /**
     * Triggers a model refresh for the tree table.
     *
     * @param context The component context.
     */
    private void updateList(ComponentContext context) {
        // Shared by save and unset. The expand is repeated after each refresh, as in
        // renderListContents.
        refreshListModel(context);
        contents.getTree().getTreeState().expandAllTree(context);
    }
}
