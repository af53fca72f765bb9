/*
 * Table model for the declared methods of an editable type, or, in meta mode, of the type taken
 * from the editor's "copy". Rows are built from the declared methods plus a trailing NewItemNode.
 * List replacement and cell edits are recorded through the undo manager instead of being written
 * directly. validateMethod runs the definition validator on one method and then appends error
 * messages supplied through the "customMessages" property.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoableBatchChange;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;
import com.raldaro.forge.ui.tooling.validators.BaseDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.MessageLevel;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.ArrayStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for a type's methods.
 */
public class TypeMethodModel extends EditableTypeTableModel<Method, EditableType> {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TypeMethodModel");

    /**
     * This is the list property on the definition that edit updates.
     */
    private static final String DECLARED_METHODS = "declaredMethods";

    private String defaultNameKey;
    /**
     * Decides which definition is edited, which node class wraps each method and which
     * default-name key is used.
     */
    private boolean metaType;
    /**
     * Starts as an empty list, so validateMethod can iterate before "customMessages" has been set.
     */
    private DataList<Message> customMessageList = DataListUtils.empty(Message.LIST_TYPE);

    public TypeMethodModel(@NotNull EntityInfoModel<?> infoModel, boolean metaType) {
        super(TYPE, infoModel, DECLARED_METHODS);
        init(metaType);
    }

    protected TypeMethodModel(@NotNull EditorModel editorModel, boolean metaType, @NotNull Locale locale) {
        super(TYPE, locale, editorModel, null, DECLARED_METHODS);
        init(metaType);
    }

    /**
     * Both constructors share this, and it runs after the superclass constructor, whose
     * editorModel and definition it reads.
     */
    private void init(boolean meta) {
        metaType = meta;
        if (metaType) {
            // In meta mode the target becomes the type of the editor's copy. parentObject follows
            // it, so edit updates that same object.
            final Editable copy = (Editable) editorModel.get("copy");
            assert copy != null : "The original definition item should not be null";
            definition = (EditableType) (Object) copy.getType();
            parentObject = definition;
        }

        // This key is passed to getDefaultName when a new method is created.
        defaultNameKey = metaType ? "newTypeMethod" : "newMethod";

        objects.clear();
        objects.addAll(createTypeMethodNodeList());
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("customMessages".equals(propertyName)) {
            customMessageList = (DataList<Message>) value;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public void edit(@NotNull BaseTableNode<Method> currentNode, @Nullable Method newObj) {
        // Import updates and the list replacement are collected into one batch, so a single undo
        // reverts them together, and an empty batch is not recorded.
        List<UndoableChange> changes = new ArrayList<UndoableChange>();
        updateImports(changes);
        if (parentObject != null) {
            // Replaces the row's current method with newObj inside the list property named by
            // propertyName.
            changes.add(updateListProperty(definition, parentObject, propertyName, currentNode.getObject(), newObj));
        }

        if (!changes.isEmpty()) {
            manager.add(new UndoableBatchChange(changes));
        }
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        Structure currentNode = path.get(path.size() - 1);
        // Only StandardMethod objects in TypeMethodNode rows are edited, through an undoable
        // property change. Other method objects are ignored, and rows of other kinds go to the
        // superclass.
        if (currentNode instanceof TypeMethodNode) {
            Method object = ((TypeMethodNode) currentNode).getObject();
            if (object instanceof StandardMethod) {
                manager.add(new UndoablePropertyChange(definition, (StandardMethod) object, columnId, value));
            }
        } else {
            super.setColumnValue(path, columnId, value);
        }
    }

    @Override
    public Object getColumnValue(@NotNull Writable currentNode, @NotNull String columnId) {
        return super.getColumnValue(currentNode, columnId);
    }

    @NotNull
    @Override
    protected Method getNewObject() {
        // A new method gets a default name from the key that differs from the existing declared
        // method names, a void return type, false for the boolean flag and no parameters.
        return new StandardMethod(getDefaultName(defaultNameKey, locale, definition.getDeclaredMethodNames()), StandardType.VOID, false, new StandardParameter[0]);
    }

    @NotNull
    private List<BaseTableNode<Method>> createTypeMethodNodeList() {
        final List<Method> typeMethods = new ArrayList<>();
        for (Method p : definition.getDeclaredMethods()) {
            typeMethods.add(p);
        }
        List<BaseTableNode<Method>> list = new ArrayDataList(NODE_LIST);
        for (Method m : typeMethods) {
            // Meta mode uses TypeMethodNode rows, and other rows use InstanceMethodNode.
            list.add(metaType ? new TypeMethodNode(m) : new InstanceMethodNode(m));
        }
        list.add(new NewItemNode());
        return list;
    }

    public void validateMethod(@NotNull Method method, @NotNull ImportsModel<?> iModel, @NotNull Boolean showAggregateMessage) {
        // Each call uses a new log, and import checks are written to the same log as the method
        // checks.
        ValidationLog validationLog = new ValidationLog(Constants.I18N);
        iModel.validateImports(validationLog);

        BaseDefinitionValidator.validateMethod(definition, iModel.getResolvedImports(), method, new ArrayStack(), validationLog, showAggregateMessage);
        // This replaces the previous validationMessages instead of appending to them.
        validationMessages = new ArrayDataList(Message.LIST_TYPE, validationLog.getMessages());

        // custom error messages set through the customMessages property
        for (Object obj : customMessageList) {
            Writable aMessage = (Writable) obj;
            ArrayStack path = new ArrayStack();
            String key = (String) aMessage.get("key");
            assert key != null : "The key should not be null";
            String pth = (String) aMessage.get("path");
            assert pth != null : "The path string should not be null";
            path.push(pth);
            validationMessages.add(new Message(MessageLevel.ERROR, path, key, Constants.I18N, aMessage.get("args")));
        }
    }
}
