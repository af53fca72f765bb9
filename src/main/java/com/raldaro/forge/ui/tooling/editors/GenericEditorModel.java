/*
 * Backs a property-sheet editor for one writable object. It builds a tree of property nodes from
 * the object's type and turns edits, resets and removals into undoable operations handed to the
 * inherited `manager`. `getObjectList` creates the nodes for one level, and each node holds the
 * property's current value. `setColumnValue` and `resetColumnValue` find the edited node's owner.
 * `setNodeValue` then climbs the parent chain, creating missing structures or lists on the way,
 * until an owner can take an undoable change. Top-level nodes have no parent node, so their
 * changes go straight to `inputObj`.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyReset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericEditorModel extends BaseTableModel<Object, Definition> {

    /**
     * Logger for failures to instantiate structure types while filling in missing intermediate
     * objects.
     */
    private static final Log LOG = LogFactory.getLog(GenericEditorModel.class);
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("GenericEditorModel");
    private static final Type UNIT_TYPE = (Type) NameRegistry.getObject("forge.data.Unit");
    /**
     * Nodes whose value type is exactly this type are always reported as holding a default value
     * by `isDefaultValue` (identity comparison, not assignability).
     */
    private static final Type LAYOUT_CONSTRAINT = NamespaceLoader.getType("LayoutConstraint");
    /**
     * The object whose properties are edited; top-level nodes (no parent node) read from and write
     * changes to it.
     */
    private Writable inputObj;

    /**
     * Property names left out of the tree only when `getObjectList` is called with
     * `hideViewTypeProperties` true, as `init` does; the match is an exact, case-sensitive name
     * comparison.
     */
    private static final String[] HIDDEN_PROPERTIES = new String[]{
            "children",
            "declaredEvents",
            "declaredMethods",
            "declaredProperties",
            "events",
            "imports",
            "interfaces",
            "instanceClass",
            "methods",
            "name",
            "namespace",
            "private",
            "properties",
            "qualifiedName",
            "reloadable",
            "state",
            "staticInstances",
            "superType",
            "subtypes",
            "timestamp",
            "typeParameters",
            "uniqueId",
            "childSpecs"
    };

    public GenericEditorModel(@NotNull Writable inputObj ,
                              @NotNull EditorModel editorModel,
                              @NotNull Locale locale) {
        // The two null arguments are passed to the base model unchanged; the edited object is held
        // here rather than given to the base constructor.
        super(TYPE, locale, editorModel, null, null);
        // Must be assigned before `init`, which reads the edited object's type and values.
        this.inputObj = inputObj;
        init();
    }

    /**
     * Rebuilds the top-level node list from scratch and refreshes the timestamp; nodes are created
     * with a null parent, which marks them as properties of `inputObj` for the set and reset
     * logic.
     */
    private void init() {
        objects.clear();
        objects.addAll(getObjectList(inputObj.getType(), inputObj, true, getNamespace(), null));
        timestamp = new Date();
    }

    /**
     * Inserts a new element node just before the current last child: with three children, index is
     * 2 and the new node takes that slot, so the last child stays last. Structure-typed lists get
     * a non-list property node that can be expanded, other lists get a `ListItemNode` with no
     * value; only the timestamp is changed, the underlying list is untouched until a value is set.
     */
    public void addListItemNode(@NotNull GenericPropertyNode parentNode) {
        DataList<BaseTableNode<Object>> children = parentNode.getChildren();
        final boolean structureType = StandardType.STRUCTURE.isAssignableFrom(parentNode.getValueType());
        int index = children.size() - 1;
        children.add(index,
                structureType ?
                        new GenericPropertyNode(parentNode.getProp(), parentNode, index, false, getNamespace()) :
                        new ListItemNode(null, index, parentNode));
        set("timestamp", new Date());
    }

    /**
     * Same insertion position as `addListItemNode`, but the element node is built for an
     * explicitly chosen item type, for example a subtype of the list's declared element type.
     */
    public void addListItemNodeWithType(@NotNull GenericPropertyNode parentNode, @NotNull Type listItemType) {
        DataList<BaseTableNode<Object>> children = parentNode.getChildren();
        int index = children.size() - 1;
        children.add(index, new GenericPropertyNode(parentNode.getProp(), parentNode, index, getNamespace(), listItemType));
        set("timestamp", new Date());
    }

    @Override
    public void remove(@NotNull BaseTableNode<Object> currentNode) {
        BaseTableNode<?> parentNode = currentNode.getParentNode();
        if (parentNode != null && parentNode instanceof GenericPropertyNode) {
            GenericPropertyNode genericPropertyNode = (GenericPropertyNode) parentNode;
            genericPropertyNode.getChildren().remove(currentNode);

            Object parentObj = genericPropertyNode.getObject();
            if (parentObj instanceof List) {
                BaseTableNode<?> grandParent = genericPropertyNode.getParentNode();
                // A list node with no parent node is a top-level property, so the base model's
                // `definition` stands in as the owner of the list property.
                Object grandParentObj = grandParent == null ? definition : grandParent.getObject();
                // If the owner is not writable, the node is already gone from the tree but no undo
                // entry is recorded.
                if ((grandParentObj instanceof Writable)) {
                    manager.add(updateListProperty(definition, (Writable) grandParentObj, genericPropertyNode.getProp().getName(), currentNode.getObject(), null));
                }
            } else {
                set("timestamp", new Date());
            }
        }
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
        // Exposes the edited object as a readable `inputObject` property of this model.
        if("inputObject".equals(pName)) {
            return inputObj;
        }
        return super.getImpl(property, pName, aLocale);
    }

    @Override
    @NotNull
    protected Object getNewObject() {
        // This model only edits an existing object, so the base model's hook for creating a fresh
        // object is rejected.
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public String getValueSetText(@NotNull BaseTableNode<?> currentNode) {
        if (currentNode instanceof GenericPropertyNode) {
            GenericPropertyNode propertyNode = (GenericPropertyNode) currentNode;
            Object object = currentNode.getObject();
            if (propertyNode.isListNode() && object instanceof List) {
                return "";
            } else {
                final Type valueType = propertyNode.getValueType();
                if(UNIT_TYPE.isAssignableFrom(valueType)) {
                    return object != null ? ((TypedObject)object).getType().getResolvablePath() + "|" + object.toString() : "";
                } else if (StandardType.KEYED_OBJECT.isAssignableFrom(valueType)) {
                    return object == null ? "" : object.toString();
                } else if (object instanceof Type) {
                    return ((Type)object).getRelativeName(((Type)object).getNamespace(), null);
                } else if (object instanceof Resolvable) {
                    return ((Resolvable) object).getResolvablePath();
                }
                else if (StandardType.STRUCTURE.isAssignableFrom(valueType)) {
                    return super.getValueSetText(currentNode);
                }
                return object != null ? object.toString() : "";
            }
        }
        return super.getValueSetText(currentNode);
    }

    @Override
    public Object getColumnValue(@NotNull Writable currentNode, @NotNull String columnId) {
        if ((currentNode instanceof GenericPropertyNode) && "valueType".equals(columnId)) {
            return Boolean.TRUE.equals(((GenericPropertyNode) currentNode).getProp().get("localized")) ?
                    NameRegistry.getObject("forge.ide.common.GLOBE") : null;
        }
        return null;
    }

    /**
     * Reads the property from the base model's `parentObject` for this model's locale and returns
     * its string form, or null when no value is stored.
     */
    @Nullable
    public String getLocalizedValue(@NotNull Property property) {
        // TODO: we can check property here to know what kind of localized value we are looking for,
        // but we just treat them all as string for now
        final Object valueObject = parentObject.get(property, locale);
        return (valueObject != null) ? valueObject.toString() : null;
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        Structure currentNode = path.get(path.size() - 1);
        if (currentNode instanceof GenericPropertyNode) {
            GenericPropertyNode cNode = (GenericPropertyNode) currentNode;
            final Type valueType = cNode.getValueType();
            if (StandardType.STRING.isAssignableFrom(valueType) && value != null) {
                value = StringUtils.stripToNull(value.toString());
            }
            if (value != null) {
                // setting to new value
                ((Writable)currentNode).set("object", value);
                setNodeValue((GenericPropertyNode)currentNode, value, false);
            } else if (cNode.isListNode()) { // setting to null value
                setNodeValue(cNode, null, false);
            } else {
                BaseTableNode<?> parentNode = cNode.getParentNode();
                Writable parentObj = null;
                if (parentNode instanceof GenericPropertyNode) {
                    GenericPropertyNode pNode = (GenericPropertyNode) parentNode;
                    // An element of a list is never removed by clearing it; it is replaced with a
                    // fresh empty structure, or with null for references and non-structure types,
                    // and `replaceList` makes the list update replace the old element.
                    if (pNode.isListNode()) {
                        // we need to make sure we are dealing with a structure instead of an uninitialized reference
                        Object reGeneratedObj = null;
                        if (!cNode.isReferenceNode() && StandardType.STRUCTURE.isAssignableFrom(valueType)) {
                            try {
                                reGeneratedObj = ObjectReader.createObject(valueType);
                            } catch (Exception e) {
                                LOG.error("Failed to create an object for the type: '" + valueType.getResolvablePath() + "'");
                            }
                        }
                        setNodeValue(cNode, reGeneratedObj, true);
                        return;
                    }
                    parentObj = (Writable)pNode.getObject();
                } else {
                    parentObj = inputObj;
                }

                // Clearing an ordinary property writes null only if the property is explicitly set
                // on its owner; clearing an unset property changes nothing.
                if (parentObj != null && parentObj.isSet(cNode.getProp())) {
                    ((Writable)currentNode).set("object", value);
                    setNodeValue((BaseTableNode<Object>)currentNode, value, false);
                }
            }
        } else if (currentNode instanceof ListItemNode) {
            final ListItemNode itemNode = (ListItemNode) currentNode;
            final GenericPropertyNode parentNode = (GenericPropertyNode) itemNode.getParentNode();
            assert parentNode != null:"The parentNode should not be null and a GenericPropertyNode";
            final List<Object> listObj = (List<Object>) parentNode.getObject();
            assert listObj != null:"The list object should not be null when setting is happening";
            // An index at or past the end appends: with a two-element list, index 2 adds a third
            // element, while index 1 overwrites the second. The whole modified list is then
            // propagated as the new value.
            int index = itemNode.getIndex();
            if (index >= listObj.size()) {
                listObj.add(value);
            } else {
                listObj.set(index, value);
            }
            setNodeValue((BaseTableNode<Object>) currentNode, listObj, false);
        }
    }

    @Override
    public void resetColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId) {
        Structure currentNode = path.get(path.size() - 1);
        if (currentNode instanceof GenericPropertyNode) {
            final GenericPropertyNode cNode = (GenericPropertyNode) currentNode;
            if (cNode.isListNode()) {
                resetNodeValue(cNode);
            } else {
                BaseTableNode<?> parentNode = cNode.getParentNode();
                Writable parentObj = null;
                if (parentNode instanceof GenericPropertyNode) {
                    GenericPropertyNode pNode = (GenericPropertyNode)parentNode;
                    if (pNode.isListNode()) {
                        resetNodeValue(cNode);
                        return;
                    }
                    parentObj = (Writable) pNode.getObject();
                } else {
                    parentObj = inputObj;
                }
                final Property prop = cNode.getProp();
                if (parentObj != null && parentObj.isSet(prop)) {
                    manager.add(new UndoablePropertyReset(definition, parentObj, prop.getName()));
                }
            }
        }
    }

    @Override
    public boolean isDefaultValue(@NotNull BaseTableNode<?> currentNode) {
        if (currentNode instanceof GenericPropertyNode) {
            final GenericPropertyNode current = (GenericPropertyNode)currentNode;
            if (LAYOUT_CONSTRAINT == current.getValueType()) {
                return true;
            }
            BaseTableNode<?> parentNode = current.getParentNode();
            final Property prop = ((GenericPropertyNode)currentNode).getProp();
            Object object = current.getObject();
            if (parentNode == null) {
                return (!inputObj.isSet(prop)) && (object != null);
            } else {
                Object parentObj = parentNode.getObject();
                if (parentObj instanceof Writable) {
                    return (!((Writable)parentObj).isSet(prop)) && (object != null);
                }
            }
        }
        return false;
    }

    /**
     * Only children of list nodes are removable: always when the list node already holds a real
     * list, otherwise only while it has more than one child.
     */
    public Boolean removable(@NotNull BaseTableNode<?> currentNode) {
        BaseTableNode<?> parentNode = currentNode.getParentNode();
        if (parentNode instanceof GenericPropertyNode) {
            final GenericPropertyNode parent = (GenericPropertyNode) parentNode;
            return parent.isListNode() && (
                   parent.getObject() instanceof List
                  || parent.getChildren().size() > 1);
        }
        return false;
    }

    @NotNull
    public static List<BaseTableNode<Object>> getObjectList(@NotNull Type type,
                                                            @Nullable Object obj,
                                                            boolean hideViewTypeProperties,
                                                            @Nullable Namespace namespace,
                                                            @Nullable BaseTableNode<?> parentNode) {
        // Non-structure types produce an empty list, so leaf values get no child nodes.
        List<BaseTableNode<Object>> list = new ArrayDataList<BaseTableNode<Object>>(NODE_LIST);

        if (StandardType.STRUCTURE.isAssignableFrom(type)) {
            Structure dObj = (Structure) obj;
            // The runtime type of a present object is used instead of the declared type, so
            // properties of a subtype are listed too; for meta types the super type's properties
            // are used instead.
            Type realType = obj != null ? dObj.getType() : type;
            final List<String> strings = Arrays.asList(HIDDEN_PROPERTIES);

            // Counts only the nodes actually added, so indices stay contiguous when transient or
            // hidden properties are skipped.
            int i = 0;
            Type superType = realType.getSuperType();
            if (TypeUtils.isMetaType(realType) && superType != null) {
                realType = superType;
            }

            for (Property p : realType.getProperties()) {
                // The `transient` flag must be exactly Boolean TRUE to exclude a property; a
                // missing flag keeps it.
                if (!Boolean.TRUE.equals(p.get("transient"))
                        && (!hideViewTypeProperties || !strings.contains(p.getName()))) {

                    list.add(createGenericEditorNode(p, dObj, parentNode, i, namespace));
                    i++;
                }
            }
        }
        return list;
    }

    @NotNull
    private static GenericPropertyNode createGenericEditorNode(@NotNull Property property,
                                                               @Nullable Object parentObj,
                                                               @Nullable BaseTableNode<?> parentNode,
                                                               int index,
                                                               @Nullable Namespace namespace) {
        // The list flag comes from the declared value type, so a list property becomes a list node
        // even while its value is still null.
        GenericPropertyNode node = new GenericPropertyNode(property,
                parentNode,
                index,
                StandardType.LIST.isAssignableFrom(property.getValueType()),
                namespace);
        // When there is no owner object, the node is left without a value, which `setNodeValue`
        // later treats as an owner that has to be created.
        if (parentObj instanceof Structure) {
            node.setObject(((Structure) parentObj).get(property));
        }
        return node;
    }

    /**
     * Walks up from the edited node until an owner can take an undoable change. A list owner gets
     * a list update on the object holding the list. A writable owner gets a property change. A
     * missing owner is created, given the value, and the walk repeats one level higher. For
     * example, setting field x of an unset top-level structure s creates s, sets x on it, and
     * records a change of s on `inputObj`.
     */
    private void setNodeValue(@NotNull BaseTableNode<?> currentNode, @Nullable Object value, boolean replaceList) {
        final GenericPropertyNode parentNode = (GenericPropertyNode)currentNode.getParentNode();
        if (parentNode == null) {
            if (currentNode instanceof GenericPropertyNode) {
                manager.add(new UndoablePropertyChange(definition, inputObj, ((GenericPropertyNode) currentNode).getProp().getName(), value));
            }
        } else {
            Object parentObj = parentNode.getObject();
            BaseTableNode<?> grandParent = parentNode.getParentNode();
            if (parentObj instanceof List) {
                List<Object> parentObjList = (List<Object>) parentObj;
                // As in `remove`, a top-level list node uses `definition` as the owner of its list
                // property; with `replaceList` the node's current object is passed as the element
                // being replaced.
                Object pObj = grandParent == null ? definition : grandParent.getObject();
                if (pObj instanceof Writable) {
                    manager.add(updateListProperty(definition, (Writable)pObj, parentNode.getProp().getName(), replaceList ? currentNode.getObject() : null, value));
                } else if ((pObj == null) && (grandParent instanceof GenericPropertyNode)) {
                    final GenericPropertyNode grandParentNode = (GenericPropertyNode)grandParent;
                    final Type valueType = grandParentNode.getValueType();
                    if (StandardType.STRUCTURE.isAssignableFrom(valueType)) {
                        try {
                            pObj = ObjectReader.createObject(valueType);
                        } catch (Exception e) {
                            LOG.error("Failed to create an object for the type: '" + valueType.getResolvablePath() + "'");
                        }
                    }
                    if (pObj != null && value instanceof List) {
                        ((Writable) pObj).set(parentNode.getProp(), parentObjList);
                    }
                    setNodeValue(grandParentNode, pObj, replaceList);
                }
            } else if (parentObj instanceof Writable) {
                if (currentNode instanceof GenericPropertyNode) {
                    manager.add(new UndoablePropertyChange(definition, (Writable) parentObj, ((GenericPropertyNode) currentNode).getProp().getName(), value));
                }
            } else if (parentObj == null) {
                final Type valueType = parentNode.getValueType();
                if (StandardType.STRUCTURE.isAssignableFrom(valueType)) {
                    try {
                        parentObj = ObjectReader.createObject(valueType);
                    } catch (Exception e) {
                        LOG.error("Failed to create an object for the type: '" + valueType.getResolvablePath() + "'");
                    }
                } else {
                    parentObj = value;
                }

                // A list node's new value becomes a mutable one-element list holding that object;
                // a structure instead receives the edited property by name before being stored on
                // the parent node and propagated upward.
                if (parentNode.isListNode()) {
                    parentObj = new ArrayList<Object>(Collections.singletonList(parentObj));
                } else if (parentObj instanceof Writable && currentNode instanceof GenericPropertyNode) {
                    ((Writable)parentObj).set(((GenericPropertyNode) currentNode).getProp().getName(), value);
                }
                parentNode.setObject(parentObj);
                setNodeValue(parentNode, parentObj, replaceList);
            }
        }
    }

    /**
     * Mirrors `setNodeValue` for resets but never creates objects: an element of a list resets the
     * entire list property on the list's owner, and a missing or non-writable owner records
     * nothing.
     */
    private void resetNodeValue(@NotNull BaseTableNode<?> currentNode) {
        final GenericPropertyNode parentNode = (GenericPropertyNode)currentNode.getParentNode();
        if (parentNode == null) {
            if (currentNode instanceof GenericPropertyNode) {
                manager.add(new UndoablePropertyReset(definition, inputObj, ((GenericPropertyNode)currentNode).getProp().getName()));
            }
        } else {
            Object parentObj = parentNode.getObject();
            BaseTableNode<?> grandParent = parentNode.getParentNode();

            if (parentObj instanceof List) {
                final Object pObj = grandParent == null ? definition : grandParent.getObject();
                if (pObj instanceof Writable) {
                    manager.add(new UndoablePropertyReset(definition, (Writable)pObj, parentNode.getProp().getName()));
                }
            } else if ((parentObj instanceof Writable) && (currentNode instanceof GenericPropertyNode)) {
                manager.add(new UndoablePropertyReset(definition, (Writable) parentObj, ((GenericPropertyNode) currentNode).getProp().getName()));
            }
        }
    }
}
