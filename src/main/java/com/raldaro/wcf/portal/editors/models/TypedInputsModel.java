/*
 * Keeps an editable, flat table of typed inputs, showing name, list flag and value type for each,
 * under one root that is always followed by a trailing "add" placeholder row. Subclasses only
 * supply fresh inputs through createTypedInput. setTypedInputs rebuilds the rows from a map,
 * updateField writes edited cells back into the wrapped inputs, and getTypedInputs and
 * getTypedInputNodes read them back keyed by name. Row IDs come from the root ID, the model ID and
 * a counter that cleanup resets.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.base.BaseTypedInput;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveMap;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypedInputsModel<T extends TypedInput> extends MoveableEditorTreeModel {

    public static final String KEY = "key";
    public static final String NAME = "name";
    public static final String LIST = "list";
    public static final String DATA_TYPE = "dataType";

    private static final String ADD_NODE_SUFFIX = "addNode";

    private static final Log LOG = LogFactory.getLog(TypedInputsModel.class);
    /**
     * Column order matches getValueAt: 0 is an empty column, 1 the key (name), 2 the list flag, 3
     * the value type.
     */
    private static final String[] COLUMN_NAMES = {"", KEY, LIST, DATA_TYPE};

    private final String id;
    /**
     * Counter for row IDs; it only grows until cleanup resets it, so IDs stay unique within one
     * fill of the table.
     */
    private int nextIndex;

    protected TypedInputsModel(final String id) {
        this(id, new SimpleTreeTableNode("/" + id, "ROOT", false), COLUMN_NAMES);
    }

    protected TypedInputsModel(final String id, final SimpleTreeTableNode root, final String[] columns) {
        super(root, columns, null);
        this.id = id;
    }

    /**
     * Nothing happens when the node is unknown or is the placeholder with no input; an
     * unrecognized field name is silently ignored.
     */
    public void updateField(@NotNull final String field, @NotNull final String nodeId, Object value,
                            @NotNull final ComponentContext componentContext)
        throws DataSourceException {
        final Locale locale = componentContext.getLocale();
        final TypedInputNode<T> typedInputNode = (TypedInputNode<T>)getNode(nodeId);
        if (typedInputNode == null) {
            LOG.error("unable to update " + field + " for nodeId: " + nodeId);
            return;
        }
        final BaseTypedInput input = (BaseTypedInput)typedInputNode.getInput();
        if (input == null) {
            return;
        }
        if (KEY.equals(field)) {
            // The key is trimmed, and the localized "not set" display text is stored as an empty
            // name rather than as literal text.
            value = StringUtils.trimToEmpty((String)value);
            final String notSet = Constants.I18N.getString(locale, "notSet");
            if (notSet.equals(value)) {
                value = "";
            }
            input.setName((String)value);
        } else if (DATA_TYPE.equals(field)) {
            Type type = (Type)value;
            // A missing type falls back to the generic object type, so an input never ends up
            // without a value type.
            if (type == null) {
                LOG.debug("type is unexpectedly null");
                type = TypeRegistry.WCF_OBJECT;
            }
            input.setValueType(type);
        } else if (LIST.equals(field)) {
            // The list column arrives as the text name of a TriState constant.
            input.setList(TriState.valueOf((String)value));
        }
    }

    public void refresh(@NotNull final ComponentContext componentContext) throws TreeModelException {
        // empty
    }

    public Object getValueAt(@NotNull final ComponentContext componentContext, @NotNull final Object node,
                             final int column) {
        // The placeholder row shows empty text in every column.
        if (isAddNode(node)) {
            return "";
        }
        final TypedInput typedInput = ((TypedInputNode)node).getInput();
        if (column == 0) {
            return "";
        } else if (column == 1) {
            return typedInput.getName();
        } else if (column == 2) {
            return typedInput.getList();
        } else if (column == 3) {
            return typedInput.getValueType();
        }
        // Any column index beyond 3 is rejected.
        throw new IllegalArgumentException("unexpected column index");
    }

    public String getEmptyMessage(@NotNull final ComponentContext componentContext) {
        return null;
    }

    /**
     * Uses getTypedInputNodes, so rows with a blank name can never be found by key.
     */
    public TypedInputNode<T> getNodeByKey(final String key) {
        return getTypedInputNodes().get(key);
    }

    public boolean isDeletable(@NotNull final Object node) {
        return !isAddNode(node);
    }

    @Nullable
    public TypedInputNode<T> addNode(@NotNull final String parentId, @NotNull ComponentContext componentContext) {
        // Rows are always appended under the root, whatever parentId is given.
        final TypedInputNode<T> newNode = new TypedInputNode<T>(generateUniqueId(), true);
        // The placeholder is taken out and re-added after the new row so it always stays the last
        // child.
        removeAddNode();
        root.addChild(newNode);
        newNode.setInput(createTypedInput());
        addAddNode(componentContext);
        return newNode;
    }

    protected abstract T createTypedInput();

    public boolean deleteNode(@NotNull final String nodeId, @NotNull final ComponentContext componentContext) {
        final SimpleTreeNode node = (SimpleTreeNode)getNode(nodeId);
        assert node != null;
        final SimpleTreeNode parentNode = node.getParent();
        assert parentNode != null;
        return parentNode.removeChild(nodeId) != null;
    }

    @NotNull
    public Set<String> getStyles(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        // Only rows without an input, that is the placeholder, are dimmed.
        return ((TypedInputNode)node).getInput() == null ? STYLE_DIM_SET : Collections.<String>emptySet();
    }

    public boolean isAddNode(@NotNull final Object node) {
        // Generated row IDs end with the counter digits, so only the placeholder ID ends with this
        // suffix.
        return ((SimpleTreeNode)node).getUniqueId().endsWith(ADD_NODE_SUFFIX);
    }

    public void setTypedInputs(@NotNull final ComponentContext componentContext,
                               @NotNull final Map<String, T> inputs) {
        cleanup();
        // An empty map still leaves the placeholder so the user has a row to start adding from.
        if (inputs.isEmpty()) {
            addAddNode(componentContext);
            return;
        }
        // Each addition re-adds the placeholder; with two inputs the rows end up as index 0, index
        // 1, then the placeholder.
        for (final T t : inputs.values()) {
            addTypedInput(componentContext, t);
        }
    }

    public void cleanup() {
        // Resets the ID counter together with clearing the root, so a rebuilt table starts again
        // at index 0.
        nextIndex = 0;
        root.clear();
    }

    public void addTypedInput(@NotNull final ComponentContext componentContext, @NotNull final T input) {
        // addNode first attaches a freshly created input, which is then replaced by the given one.
        final TypedInputNode<T> node = addNode(root.getUniqueId(), componentContext);
        assert node != null;
        node.setInput(input);
    }

    protected void addAddNode(@NotNull final ComponentContext componentContext) {
        root.addChild(new TypedInputNode<T>(getAddNodeId(), false));
    }

    @NotNull
    public Map<String, T> getTypedInputs() {
        // Keyed by input name in a CaseInsensitiveMap; when two rows share a key, the later row
        // wins.
        final Map<String, T> inputs = new CaseInsensitiveMap<String, T>(true);
        final List<? extends SimpleTreeNode> children = root.getChildren();
        for (final SimpleTreeNode simpleTreeNode : children) {
            final T input = ((TypedInputNode<T>)simpleTreeNode).getInput();
            if (input != null) {
                inputs.put(input.getName(), input);
            }
        }
        return inputs;
    }

    public Map<String, TypedInputNode<T>> getTypedInputNodes() {
        final Map<String, TypedInputNode<T>> inputNodes = new CaseInsensitiveMap<String, TypedInputNode<T>>(true);
        final List<? extends SimpleTreeNode> children = root.getChildren();
        for (final SimpleTreeNode simpleTreeNode : children) {
            final T input = ((TypedInputNode<T>)simpleTreeNode).getInput();
            if (input != null) {
                final String key = input.getName();
                // Unlike getTypedInputs, rows whose name is blank are left out here.
                if (StringUtils.isNotBlank(key)) {
                    //noinspection unchecked
                    inputNodes.put(key, (TypedInputNode<T>)simpleTreeNode);
                }
            }
        }
        return inputNodes;
    }

    protected String generateUniqueId() {
        // For a model ID "params" the IDs run "/params@|^params0", "/params@|^params1" and so on.
        return root.getUniqueId() + "@|^" + id + nextIndex++;
    }

    protected String getAddNodeId() {
        // Fixed ID shared by every placeholder of this model, which lets removeAddNode find it
        // without a reference.
        return root.getUniqueId() + "@|^" + ADD_NODE_SUFFIX;
    }

    protected void removeAddNode() {
        root.removeChild(getAddNodeId());
    }

}
