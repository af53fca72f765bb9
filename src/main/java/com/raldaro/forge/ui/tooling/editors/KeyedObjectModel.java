package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table model for the KeyedObject static instances of an editable type.
 *
 * @see BaseTableModel
 */
public class KeyedObjectModel extends BaseTableModel<KeyedObject, EditableType> {
    // *** Static and Instance Members ***
    private final static Log LOG = LogFactory.getLog(KeyedObjectModel.class);
    /**
     * The KeyedObjectModel type, used when the shorter constructor does not supply a type.
     */
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("KeyedObjectModel");
    /**
     * Name of the parent's edited property; it is handed to the superclass and later used as the
     * property written by undoable changes.
     */
    protected static final String OBJECTS = "staticInstances";
    /**
     * Initial key value for every new object created by getNewObject.
     */
    private static final String EMPTY_KEY = "";
    private static final String KEY_PROPERTY = "keyProperty";

    /**
     * This is the namespace that will be used for resolving the types in KeyedObject's properties
     */
    protected Namespace namespace;
    /**
     * This is the imports that will be used for resolving the types in KeyedObject's properties
     */
    protected Map<String, Resolvable> resolvedImports;

    // *** Constructors ***
    /**
     * Creates the model; the parent object is assumed to be an EditableType.
     * @param type  The KeyedObject type.
     * @param parentObject  The editable type.
     */
    public KeyedObjectModel(@NotNull Type type, @NotNull Writable parentObject, @NotNull Namespace namespace, @Nullable Map<String, Resolvable> resolvedImports, @NotNull Locale locale, @Nullable EditorModel editorModel) {
        // parentObject must be an EditableType, since init reads its static instances right after
        // this call.
        super(type, locale, editorModel, parentObject, OBJECTS);
        this.namespace = namespace;
        this.resolvedImports = resolvedImports;
        init();
    }

    protected KeyedObjectModel(@NotNull Writable parentObject, @NotNull Namespace namespace, @Nullable Map<String, Resolvable> resolvedImports, @NotNull Locale locale, @Nullable EditorModel editorModel) {
        this(TYPE, parentObject, namespace, resolvedImports, locale, editorModel);
    }

    // *** Getters and Setters ***
    private void init() {
        // Rebuilds one node per static instance plus a trailing NewItemNode; it runs again after
        // every cloned edit so the nodes show the parent's current list.
        objects.clear();
        objects.addAll(createNodeList());
        timestamp = new Date();
    }

    // *** Public Methods ***
    /**
     * @see BaseTableModel#add()
     */
    @Override
    public void add() {
        // Adds nothing to the superclass behaviour.
        super.add();
    }

    /**
     * @see BaseTableModel#remove(BaseTableNode)
     */
    @Override
    public void remove(@NotNull BaseTableNode<KeyedObject> currentNode) {
        super.remove(currentNode);
    }

    /**
     * Returns a new KeyedObject whose key property is set to an empty string.
     */
    @Override
    @NotNull
    protected KeyedObject getNewObject() {
        // The parent serves as the new object's type and also names the property that holds the
        // key.
        final KeyedObject object = new KeyedObject((Type) parentObject);
        // give a proper value for the keyProperty, default value is an empty string.
        final String keyProperty = (String) parentObject.get(KEY_PROPERTY);
        assert keyProperty != null : "Property 'keyProperty' must not be null";
        object.set(keyProperty, EMPTY_KEY);

        return object;
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        final Structure currentNode = path.get(path.size() - 1);

        // For the "valueType" column the text is parsed into a Type using the namespace and
        // resolved imports; null or unparseable input leaves the object unchanged.
        if ("valueType".equals(columnId)) {
            if (value == null) {
                return;
            }
            value = ForgeIDEFunctions.parseType((String) value, namespace, resolvedImports);
            if (value == null) {
                return;
            }
        }

        // With an undo manager and a regular node the edit is made on a copy and recorded;
        // otherwise the superclass applies it.
        if (manager != null && currentNode instanceof BaseTableNode) {
            final KeyedObject oldK = ((BaseTableNode<KeyedObject>) currentNode).getObject();
            assert oldK != null : "The current object should not be null";
            try {
                // Editing a deep clone leaves the old object intact inside currentList, so the old
                // list still describes the state before the edit.
                final KeyedObject newK = ObjectReader.deepClone(oldK);
                final DataList<? extends Structure> currentList = ((EditableType)parentObject).getStaticInstances();
                final DataList<Structure> newList = new ArrayDataList<Structure>(currentList.getType(), currentList.size());
                for (Structure object : currentList) {
                    // The edited object is found by identity and only it is replaced; for example
                    // [k1, k2, k3] edited at k2 becomes [k1, k2', k3], with k1 and k3 reused.
                    if (oldK == object) {
                        newK.set(columnId, value);
                        newList.add(newK);
                    } else {
                        newList.add(object);
                    }
                }
                ((BaseTableNode<KeyedObject>) currentNode).setObject(newK);
                // send for undo
                manager.add(updateListProperty(definition, parentObject, propertyName, currentList, newList));
                // rebuild table model.
                init();
            } catch (CloneException e) {
                // When cloning fails, only an error is logged; the node, the list and the undo
                // history stay unchanged.
                LOG.error("Failed to clone a non WritableDataObject");
            }
        } else {
            super.setColumnValue(path, columnId, value);
        }
    }

    @NotNull
    private List<BaseTableNode<KeyedObject>> createNodeList() {
        final List<BaseTableNode<KeyedObject>> list = new ArrayDataList<BaseTableNode<KeyedObject>>(NODE_LIST);
        for (Structure object : ((EditableType) parentObject).getStaticInstances()) {
            // Every static instance is expected to be a KeyedObject, which the assertion checks
            // when assertions are enabled.
            assert object instanceof KeyedObject : "The object should be a KeyedObject";
            list.add(new BaseTableNode<KeyedObject>((KeyedObject) object));
        }
        // The trailing NewItemNode provides the row used to add a new object.
        list.add(new NewItemNode<KeyedObject>());
        return list;
    }

}
