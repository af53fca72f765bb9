/*
 * Table model behind the imports editor, keeping a working list of import id strings and one table
 * node per entry, plus a trailing new-item row. add, remove and setColumnValue change the list and
 * the nodes together, then setChanged compares the list with the snapshot taken at construction
 * and fires "isChanged". Properties such as the resolved imports, the candidate objects and a
 * search provider are served through getImpl; resolution always runs against the stored namespace.
 * updateImports sorts the list, rebuilds the nodes and adds an undoable change that writes the
 * list to the definition's "imports" property.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.SearchProvider;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.StringBundle;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.validators.EntityDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.LogBuffer;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.impl.NoOpLog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportsModel<P extends EditableType> extends EditableTypeTableModel<String, P> {
    /**
     * Passed to parseImport's resolution so the messages from a single lookup are thrown away.
     */
    private static final NoOpLog    NO_OP_LOG         = new NoOpLog();
    private static final Type       TYPE              = (Type) Constants.NAMESPACE.getObject("ImportsModel");
    private static final String     IMPORTS_FIELD     = "imports";
    /**
     * Keeps every candidate that is neither a Namespace nor a StringBundle when the list of
     * importable objects is built.
     */
    private static final Function   IMPORTS_FILTER    = new NotStringBundleNamespaceFilter();

    /**
     * Working list of import ids; its order matches the node order in objects, because
     * setColumnValue uses a node's position in objects as the index into this list.
     */
    private DataList<String> imports = new ArrayDataList<String>(StandardType.LIST.construct(new TypeArgument[]{new TypeArgument(StandardType.STRING, true)}));
    /**
     * True when the working list differs from original, as decided by checkForChange.
     */
    private boolean                    isChanged;
    /**
     * Refilled by the editor constructor, getResolvedImports and validateImports, so it reflects
     * whichever of these ran last.
     */
    protected HashDataMap<String, Resolvable> resolvedImports = new HashDataMap<String, Resolvable>(StandardType.STRING_OBJECT_MAP);
    private DataList<Resolvable>       allImportObjects;
    /**
     * Baseline for change detection, or null when no list was given; it is a separate list object
     * from imports, so edits to imports leave it untouched.
     */
    private DataList<String>           original;
    private Namespace namespace;
    private SearchProvider searchProvider;

    /**
     * Leaves namespace, original and the node list unset, so parseImport returns null and
     * getResolvedImports resolves against a null namespace.
     */
    public ImportsModel() {
        super(TYPE, ContextManager.getContext().getLocale(), null, null, null);
    }

    public ImportsModel(@Nullable DataList<String> list, @NotNull Namespace namespace) {
        super(TYPE, ContextManager.getContext().getLocale(), null, null, null);

        if (list != null) {
            final ArrayDataList<String> strings = new ArrayDataList<String>(StandardType.STRING_LIST, list);
            imports.addAll(strings);
            original = strings;
        }
        this.namespace = namespace;
        isChanged = false;
        // Rebuilt as one node per import followed by a NewItemNode, the layout add and
        // setColumnValue rely on.
        objects.clear();
        objects.addAll(createImportNodeList());
        timestamp = new Date();

    }

    public ImportsModel(@NotNull EditorModel editorModel, @NotNull Locale locale) {
        super(TYPE, locale, editorModel, null, IMPORTS_FIELD);

        // The definition comes from the superclass, which receives the editor model and the
        // "imports" field name.
        final List<String> list = ((EditableType) definition).getImports();
        if (list != null) {
            final ArrayDataList<String> strings = new ArrayDataList<String>(StandardType.STRING_LIST, list);
            imports.addAll(strings);
            resolvedImports.clear();
            // Resolution messages go to a fresh LogBuffer that is not kept.
            resolvedImports.putAll(((EditableType) definition).resolveImports(new LogBuffer()));
            original = strings;
        }
        namespace = ((EditableType) definition).getNamespace();
        isChanged = false;
        objects.clear();
        objects.addAll(createImportNodeList());
        timestamp = new Date();
    }

    @Override
    public void add() {
        // At most one blank entry can exist: while an empty import is pending, add does nothing.
        if (!imports.contains("")) {
            final String newObject = getNewObject();
            imports.add(newObject);
            // Inserted just before the trailing NewItemNode so node positions keep matching list
            // indexes, e.g. imports [a, b] with nodes [a, b, New] become [a, b, ""] with nodes [a,
            // b, "", New].
            objects.add(objects.size() - 1, createNewNode(newObject));
            set("timestamp", new Date());
            setChanged();
        }
    }

    @Override
    public void remove(@NotNull BaseTableNode<String> currentNode) {
        final String currentObject = currentNode.getObject();
        // The NewItemNode holds a null object, so removing it changes nothing.
        if (currentObject != null) {
            // Removes the first equal string; add and setColumnValue keep entries distinct, so
            // that is the one behind this node.
            imports.remove(currentObject);
            objects.remove(currentNode);
            set("timestamp", new Date());
            setChanged();
        }
    }

    @NotNull
    @Override
    protected String getNewObject() {
        // The empty string marks a not-yet-edited import and is what add tests for.
        return "";
    }

    @NotNull
    @Override
    protected HashDataMap<String, Resolvable> getResolvedImports() {
        // Recomputed from the current list and namespace on every call instead of returning a
        // cached map.
        resolvedImports.clear();
        resolvedImports.putAll(com.raldaro.forge.ui.core.lang.compiler.Compiler.resolveImports(new LogBuffer(), imports, namespace));
        return resolvedImports;
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
        if (IMPORTS_FIELD.equals(pName)) {
            // An empty list is reported as null rather than as an empty list.
            return imports.isEmpty() ? null : imports;
        } else if ("isChanged".equals(pName)) {
            return isChanged;
        } else if ("resolvedImports".equals(pName)) {
            return getResolvedImports();
        } else if ("allImportObjects".equals(pName)) {
            return getSelectorObjects();
        } else if ("searchProvider".equals(pName)) {
            if (searchProvider == null) {
                // Created once from the cached candidate list and reused afterwards.
                searchProvider = new SimpleResolvableObjectsSearchProvider(getSelectorObjects());
            }
            return searchProvider;
        } else {
            return super.getImpl(property, pName, aLocale);
        }
    }

    @NotNull
    private List<Resolvable> getSelectorObjects() {
        if (allImportObjects == null) {
            // Collected on first use and cached for the model's lifetime, so objects created later
            // are not offered.
            allImportObjects = ForgeIDEFunctions.<Resolvable>getAllObjects(StandardType.STRUCTURE, IMPORTS_FILTER);
        }

        return allImportObjects;
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        final Structure currentNode = path.get(path.size() - 1);
        // A node's position in objects equals the import's index. A node that is not found, or a
        // value already in the list, leaves everything unchanged, which keeps imports unique. The
        // column id is not consulted.
        int index = objects.indexOf(currentNode);
        if (index != -1 && !imports.contains(value)) {
            //noinspection SuspiciousMethodCalls
            imports.set(index, (String) value);
            BaseTableNode<String> node = (BaseTableNode) currentNode;
            node.setObject((String) value);
            setChanged();
        }

    }

    /**
     * Parses the given id returning the corresponding Resolvable, or null if the parse is unsuccessful.
     * @param id    The type id to parse.
     * @return A module resolved from the given id, or null if parse is unsuccessful.
     */
    @Nullable
    public Resolvable parseImport(@Nullable String id) {
        // Returns null when there is no id or no namespace.
        if (id != null && namespace != null) {
            final DataList<String> tmpImports = DataListUtils.fromArray(StandardType.STRING_LIST, new String[]{id});
            // Resolves a one-element list and returns the first resolved value, or null if nothing
            // resolved.
            final Map<String, Resolvable> resolved = com.raldaro.forge.ui.core.lang.compiler.Compiler.resolveImports(NO_OP_LOG, tmpImports, namespace);
            if (!resolved.isEmpty()) {
                return resolved.values().iterator().next();
            }
        }
        return null;
    }

    @NotNull
    public ValidationLog validateImports(@NotNull ValidationLog validationLog) {
        // Without a namespace the log is returned unchanged and resolvedImports keeps its previous
        // content.
        if (namespace != null) {
            resolvedImports.clear();
            resolvedImports.putAll(EntityDefinitionValidator.validateImports(namespace, imports, validationLog, false));
        }

        return validationLog;
    }

    @Override
    public void updateImports(@NotNull List<UndoableChange> changes) {
        // Does nothing unless an edit changed the list and a definition is attached.
        if (isChanged && definition != null) {
            Collections.sort(imports);
            // The nodes are rebuilt so that their order keeps matching the sorted imports.
            objects.clear();
            objects.addAll(createImportNodeList());
            set("timestamp", new Date());
            // The change is recorded with a null old value and the sorted working list as the new
            // value.
            changes.add(updateListProperty(definition, definition, IMPORTS_FIELD, null, imports));
            // original is not replaced here, so later edits are still compared with the list from
            // construction.
            isChanged = false;
        }
    }

    private void setChanged() {
        // checkForChange returns an autoboxed Boolean, and boxing true yields the cached
        // Boolean.TRUE, so this identity test matches a true result.
        isChanged = Boolean.TRUE == checkForChange();
        emitPropertyChanged("isChanged", isChanged);
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    @NotNull
    private DataList<BaseTableNode<String>> createImportNodeList() {
        final DataList<BaseTableNode<String>> list = new ArrayDataList<BaseTableNode<String>>(NODE_LIST);

        for (String importItem : imports) {
            list.add(new BaseTableNode<String>(importItem));
        }

        list.add(new NewItemNode<String>());
        return list;
    }

    /**
     * Order is ignored: the lists count as equal when they have the same size and every current
     * import is in original, so original [a, b] against imports [b, a] gives false. When imports
     * is empty, the result is false only if original is non-null and empty, so clearing a
     * non-empty list, or an empty list with no baseline, both give true.
     */
    private Boolean checkForChange() {
        final boolean nonEmptyOrigin = null == original ||  !original.isEmpty();
        if ((imports != null && !imports.isEmpty()) || !nonEmptyOrigin) {
            if (imports != null && !imports.isEmpty()) {
                if (original == null || original.size() != imports.size()) {
                    return true;
                }
                for (String im : imports) {
                    if (!original.contains(im)) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    private static class NotStringBundleNamespaceFilter implements Function {
        @Override
        public Object invoke(Object... arguments) throws InvocationException {
            // Returns true when the first argument is neither a Namespace nor a StringBundle.
            return !(arguments[0] instanceof Namespace || arguments[0] instanceof StringBundle);
        }
    }
}
