/*
 * Edits a list of context keys with values as a table whose rows live in a tree model, and answers
 * key and meta data questions from that list on top of a parent provider. The table ends with a
 * special add row; setContext and setContextEntries clear the model and rebuild the rows with the
 * add row last. Renaming a key and saving a value arrive as actions that find the row by its node
 * id, and the value itself is picked through a handler that opens a type editor. Every key query
 * rebuilds the context from the rows, so edits count at once.
 */
package com.raldaro.wcf.portal.editors.context;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ContextEntry;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.models.MoveableEditorTreeModel;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractRuntimeValueEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractTypeEditorHandler;
import com.raldaro.wcf.portal.editors.runtimevalue.RuntimeValueEditMetaData;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.PopupMenu;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor of the additional context of a definition: a table of context keys and their values,
 * where keys are added, renamed and removed, and each value is edited in a value dialog. It also
 * provides the keys it defines, on top of those of its parent provider.
 */
public class ContextEditor extends AbstractComponent implements Container, ContextKeyProvider {
    /** Where the context is kept: on a definition, on a window of a composite view, or on a flow's reaction. */
    public enum ContextType {
        /**
         * The constant's name is written into the init script, so renaming a constant changes what
         * the script receives.
         */
        standaloneContext, windowContext, flowContext
    }

    /**
     * This component's id and the last step of its path; LIST_ID names the table below it.
     */
    private static final String ID = "contextEditor";
    private static final String LIST_ID = "contextList";
    /**
     * Part chosen as the result when a saved value fails validation.
     */
    private static final String ERRORS_PART = "errors";

    private final String path;
    /**
     * Asked first for every key set, and for the meta data of any key this editor does not hold.
     */
    private final ContextKeyProvider parentProvider;
    private final ContextType contextType;
    private final boolean showExtraContextAttrs;
    private final ContextModel model;
    private final TreeTable contextList;
    private final ValueEditorHandler valueEditorHandler;
    @Nullable
    private ContextKeyProvider rvEditMetaDataProvider;

    public ContextEditor(@NotNull String parentPath, @NotNull ContextKeyProvider parentProvider, @Nullable Module module,
                         @NotNull ContextType contextType) {
        this(parentPath, parentProvider, module, contextType, false);
    }

    public ContextEditor(@NotNull String parentPath, @NotNull ContextKeyProvider parentProvider, @Nullable Module module,
                         @NotNull ContextType contextType, boolean showExtraContextAttrs) {
        super(ID);
        // The path is the parent path plus "/contextEditor", e.g. "/m/v" gives
        // "/m/v/contextEditor"; the table and the value handler sit below it.
        this.path = parentPath + '/' + ID;
        this.parentProvider = parentProvider;
        this.contextType = contextType;
        this.showExtraContextAttrs = showExtraContextAttrs;
        model = new ContextModel();
        contextList = new TreeTable(path, LIST_ID, model);
        // Column 0 holds only the add and delete icons; the model returns an empty string for it.
        contextList.setColumnCellRenderer(0, new IconsCellRenderer("addContextEntry", "deleteContextEntry", true));
        // Sorting is off so the table shows rows in model order, the order getContext keeps.
        contextList.getTableState().setSortable(false);
        // The handler's meta data is built around this editor, so a value dialog resolves keys
        // through this provider.
        valueEditorHandler = new ValueEditorHandler(path, new RuntimeValueEditMetaData(this, module));
    }

    @Override
    @NotNull
    public String getPath() {
        return path;
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String id) {
        if (LIST_ID.equals(id)) {
            return contextList;
        }
        if (valueEditorHandler.getId().equals(id)) {
            return valueEditorHandler;
        }
        return null;
    }

    /** The context as keys and values, in the table's order; rows without a key are left out. */
    @NotNull
    public Map<String, Object> getContext() {
        // A LinkedHashMap keeps row order; if two rows share a key the later value wins, since put
        // replaces the earlier one.
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        for (EntryNode node : model.getEntries()) {
            // Blank keys are skipped, so a freshly added row with key "" stays out of the context
            // until it is renamed.
            if (StringUtils.isNotBlank(node.key)) {
                context.put(node.key, node.value);
            }
        }
        return context;
    }

    public void setContext(@Nullable Map<String, Object> context) {
        // Clearing also resets the id counter, so row ids start again at entry0.
        model.cleanup();
        if (context != null) {
            for (Map.Entry<String, Object> e : context.entrySet()) {
                // A plain map has no display name or evaluated-once flag, so the rows get null and
                // false here.
                model.addEntry(e.getKey(), e.getValue(), null, false);
            }
        }
        // The add row goes in after all entries, so it ends the table.
        model.addAddNode();
    }

    @NotNull
    public Collection<ContextEntry> getContextEntries() {
        List<ContextEntry> entries = new ArrayList<ContextEntry>();
        for (EntryNode node : model.getEntries()) {
            if (StringUtils.isNotBlank(node.key)) {
                // Each entry is a new object; renaming the row or saving a new value later does
                // not change it.
                entries.add(new Entry(node.key, node.value, node.displayName, node.evaluatedOnce));
            }
        }
        return entries;
    }

    public void setContextEntries(@Nullable Collection<ContextEntry> entries) {
        model.cleanup();
        if (entries != null) {
            for (ContextEntry entry : entries) {
                model.addEntry(entry.getKey(), entry.getValue(), entry.getDisplayName(), entry.isEvaluatedOnce());
            }
        }
        model.addAddNode();
    }

    public void cleanup() {
        model.cleanup();
    }

    /** The provider that resolves the keys of the edited values; this editor unless one is set. */
    @NotNull
    public ContextKeyProvider getRVEditMetaDataProvider() {
        return rvEditMetaDataProvider != null ? rvEditMetaDataProvider : this;
    }

    public void setRVEditMetaDataProvider(@Nullable ContextKeyProvider provider) {
        this.rvEditMetaDataProvider = provider;
    }

    @Override
    @NotNull
    public Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter) {
        // Starts from the parent's set and adds this editor's keys; it relies on the parent
        // returning a set it may change.
        Set<String> keys = parentProvider.getContextKeys(componentContext, canUseCurrentParameter);
        keys.addAll(getContext().keySet());
        return keys;
    }

    @Override
    @NotNull
    public Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext) {
        Set<String> keys = parentProvider.getTimeRangeKeys(componentContext);
        // Keys of this editor whose value resolves to a time range type are added; keys already in
        // the parent's set stay whatever their type here.
        for (String key : getContext().keySet()) {
            Type type = getMetaData(key, componentContext).getDataObjectType();
            if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_TIME_RANGE, type)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    @NotNull
    public ValueMetaData getMetaData(String contextKey, @NotNull ComponentContext componentContext) {
        // A row with a null value, or with a blank key, is not found here, so the parent answers
        // for that key.
        Object value = getContext().get(contextKey);
        if (value != null) {
            // A value that refers to its own key reads that key from the parent.
            ContextKeyMetaDataProvider provider = ContextUtils.isSelfReferencingContextRV(value, contextKey)
                    ? parentProvider : this;
            // E.g. a value under key "x" that reads "x" itself is resolved by the parent, so the
            // lookup does not come back to this key.
            return DataSupport.getMetaData(value, provider, componentContext);
        }
        return parentProvider.getMetaData(contextKey, componentContext);
    }

    @Override
    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return parentProvider;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        renderInitScript(renderContext);
        contextList.render(renderContext);
    }

    /** Writes the script object that edits the table. */
    public void renderInitScript(@NotNull RenderContext renderContext) throws IOException {
        Writer scriptOut = renderContext.getScriptOut();
        // Writes, e.g., new ContextEditor('<table path>', '<handler path>', {contextType:
        // 'flowContext', extraAttrs: false, ...}); with the table's own options inside the same
        // object literal.
        scriptOut.append("new ContextEditor('").append(contextList.getPath()).append("', '")
                 .append(valueEditorHandler.getPath()).append("', {contextType: '").append(contextType.name())
                 .append("', extraAttrs: ").append(Boolean.toString(showExtraContextAttrs)).append(", ");
        contextList.renderScriptOptions(renderContext);
        scriptOut.append("});\n");
    }

    /** Renames a row's key. */
    @ProcessAction("updateKey")
    public String processUpdateKey(@NotNull ActionContext actionContext) {
        // A missing or unknown node id, or the id of the add row, gives null and the action does
        // nothing.
        EntryNode node = model.getEntry(actionContext.getParameter("nodeId"));
        if (node != null) {
            // The key is trimmed and null becomes "", so a blank name drops the row out of
            // getContext without deleting it.
            node.key = StringUtils.trimToEmpty(actionContext.getParameter("value"));
        }
        return null;
    }

    /** Stores the value of the value dialog in its row. */
    @ProcessAction("saveValue")
    public String processSaveValue(@NotNull ActionContext actionContext) {
        EntryNode node = model.getEntry(actionContext.getParameter("nodeId"));
        TypeEditor typeEditor = valueEditorHandler.getTypeEditor();
        // Without a row or an open type editor there is nothing to store.
        if (node == null || typeEditor == null) {
            return null;
        }
        LogBuffer log = new LogBuffer();
        // Validation runs before getValue, so an invalid value never reaches the row.
        typeEditor.validate(actionContext, log);
        if (log.hasErrors()) {
            actionContext.getErrors().addAll(log.getErrors());
            // On errors the result is this editor's path with its errors part, and the row keeps
            // its old value.
            actionContext.setPart(ERRORS_PART);
            return path;
        }
        node.value = typeEditor.getValue(actionContext);
        // On success the result is the table's rows part, which now shows the new value.
        actionContext.setPart("rows");
        return contextList.getPath();
    }

    /** One row: a key with its value. */
    private static final class EntryNode extends SimpleTreeTableNode {
        /**
         * Mutable so the actions can rename the key and replace the value in place; the add row
         * leaves them null and false.
         */
        private String key;
        private Object value;
        private String displayName;
        private boolean evaluatedOnce;

        private EntryNode(@NotNull String uniqueId, boolean selectable) {
            // The node's own text is empty; getText shows the key instead.
            super(uniqueId, "", selectable);
        }

        @Override
        @NotNull
        public String getText(@NotNull Locale locale) {
            return key == null ? "" : key;
        }
    }

    /**
     * Fixed copy of one row's key, value, display name and flag, handed out by getContextEntries.
     */
    private static final class Entry implements ContextEntry {
        private final String key;
        private final Object value;
        private final String displayName;
        private final boolean evaluatedOnce;

        private Entry(String key, Object value, String displayName, boolean evaluatedOnce) {
            this.key = key;
            this.value = value;
            this.displayName = displayName;
            this.evaluatedOnce = evaluatedOnce;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isEvaluatedOnce() {
            return evaluatedOnce;
        }
    }

    /** The rows of the table, ending with the row that adds a key. */
    private static final class ContextModel extends MoveableEditorTreeModel {
        private static final String ADD_NODE_SUFFIX = "addNode";
        /**
         * Matches getValueAt: column 0 the icons, 1 the key, 2 the value.
         */
        private static final String[] COLUMN_NAMES = {"", "key", "value"};
        /**
         * Numbers the entry ids and only grows until cleanup, so ids of deleted rows are not
         * reused before then.
         */
        private int nextIndex;

        private ContextModel() {
            super(new SimpleTreeTableNode("/" + LIST_ID, "ROOT", false), COLUMN_NAMES, null);
        }

        private List<EntryNode> getEntries() {
            List<EntryNode> entries = new ArrayList<EntryNode>();
            for (SimpleTreeNode child : root.getChildren()) {
                // The add row is skipped, so only real rows are returned, in table order.
                if (!isAddNode(child)) {
                    entries.add((EntryNode) child);
                }
            }
            return entries;
        }

        @Nullable
        private EntryNode getEntry(@Nullable String nodeId) {
            Object node = nodeId == null ? null : getNode(nodeId);
            // Only real rows come back; the add row, other node types and unknown ids give null.
            return node instanceof EntryNode && !isAddNode(node) ? (EntryNode) node : null;
        }

        private EntryNode addEntry(String key, Object value, String displayName, boolean evaluatedOnce) {
            // Ids are the root id, the separator and "entry" with the counter, e.g. entry0 then
            // entry1.
            EntryNode node = new EntryNode(root.getUniqueId() + SEPARATOR + "entry" + nextIndex++, true);
            node.key = key;
            node.value = value;
            node.displayName = displayName;
            node.evaluatedOnce = evaluatedOnce;
            root.addChild(node);
            return node;
        }

        private String getAddNodeId() {
            // The add row's id ends with "addNode", which isAddNode tests for.
            return root.getUniqueId() + SEPARATOR + ADD_NODE_SUFFIX;
        }

        private void addAddNode() {
            // Added as not selectable, unlike the entry rows.
            root.addChild(new EntryNode(getAddNodeId(), false));
        }

        private void cleanup() {
            nextIndex = 0;
            root.clear();
        }

        /**
         * Nothing is reloaded here; the rows are kept in the model itself.
         */
        public void refresh(@NotNull ComponentContext componentContext) {
        }

        public String getEmptyMessage(@NotNull ComponentContext componentContext) {
            return null;
        }

        public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            // The add row shows empty cells in every column.
            if (isAddNode(node)) {
                return "";
            }
            EntryNode entry = (EntryNode) node;
            switch (column) {
                case 0:
                    return "";
                case 1:
                    return entry.key;
                case 2:
                    return entry.value;
                default:
                    // Only three columns exist.
                    throw new IllegalArgumentException("unexpected column index");
            }
        }

        @Override
        public boolean isAddNode(@NotNull Object node) {
            // Tested by id suffix; an entry id such as entry3 ends in a digit, so only the add row
            // matches.
            return ((SimpleTreeNode) node).getUniqueId().endsWith(ADD_NODE_SUFFIX);
        }

        @Override
        public boolean isDeletable(@NotNull Object node) {
            return !isAddNode(node);
        }

        @Override
        @Nullable
        public Object addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
            // The add row is taken off and put back after the new row so it stays last; the new
            // row starts with an empty key and stays out of the context until renamed.
            root.removeChild(getAddNodeId());
            EntryNode node = addEntry("", null, null, false);
            addAddNode();
            return node;
        }

        @Override
        public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext) {
            // True only when a child with that id existed and was removed.
            return root.removeChild(uniqueId) != null;
        }
    }

    /** Picks the editor of a row's value and hosts it in the value dialog. */
    private final class ValueEditorHandler extends AbstractTypeEditorHandler<EntryNode> {
        private ValueEditorHandler(String parentPath, RuntimeValueEditMetaData metaData) {
            super(parentPath, metaData);
        }

        @ProcessAction("showEditOptions")
        public String processShowEditOptions(ActionContext actionContext) throws IOException {
            // Both actions find the row by the nodeId parameter; the add row or an unknown id
            // passes null to the handler.
            return handleEditOptions(actionContext, getNode(actionContext));
        }

        @ProcessAction("edit")
        public String processEdit(ActionContext actionContext) throws IOException {
            return handleEdit(actionContext, getNode(actionContext));
        }

        private EntryNode getNode(ComponentContext componentContext) {
            return model.getEntry(componentContext.getParameter("nodeId"));
        }

        @Override
        protected PopupMenu getEditMenu(EntryNode node, ComponentContext context) {
            PopupMenu menu = new PopupMenu();
            // Editing the current setting is offered only when the row already has a value; the
            // runtime value options follow either way.
            if (node.value != null) {
                menu.addMenuItem(new ActionItem(com.raldaro.wcf.portal.Constants.I18N, "editCurrentSetting", "edit"));
            }
            AbstractRuntimeValueEditor.addRVEditOptions(node.value, metaData.isUserModule(), menu);
            return menu;
        }

        @Override
        protected Object getValue(EntryNode node, ComponentContext componentContext) {
            return node.value;
        }

        @Override
        protected String getEditDialogTitleSuffix(EntryNode node, ComponentContext componentContext) {
            // The row's key is used as the suffix of the dialog title.
            return node.key;
        }

        @Override
        @NotNull
        protected Type getNodeType(EntryNode node, ComponentContext componentContext) {
            // Every row is edited as a generic object, whatever its current value.
            return TypeRegistry.WCF_OBJECT;
        }
    }
}
