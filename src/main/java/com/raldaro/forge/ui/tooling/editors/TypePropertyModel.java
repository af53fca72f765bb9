/*
 * Table model for the declared properties of an editable type, or, in meta mode, of that type's
 * own type. The info-model constructor takes the meta target from definition.getType(), and the
 * editor-model constructor takes it from the type of the editor's "copy". Each property becomes a
 * TypePropertyNode row, followed by a NewItemNode placeholder. Cell edits on StandardProperty rows
 * are recorded as undoable changes, and valueType text is parsed first.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.ConstructedProperty;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoablePropertyChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for type properties.
 */
public class TypePropertyModel extends EditableTypeTableModel<Property, EditableType> {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TypePropertyModel");

    private static final String DECLARED_PROPERTIES = "declaredProperties";

    private String defaultNameKey;
    private boolean metaType;

    public TypePropertyModel(@NotNull EntityInfoModel<?> infoModel, @NotNull Boolean metaType) {
        super(TYPE, infoModel, DECLARED_PROPERTIES);
        this.metaType = metaType;

        if (metaType) {
            // Meta mode swaps the definition for its own type, and parentObject follows so list
            // updates go to the same object.
            definition = (EditableType) (Object) definition.getType();
            parentObject = definition;
        }

        defaultNameKey = metaType ? "newTypeProperty" : "newProperty";
        init();
    }

    public TypePropertyModel(@NotNull EditorModel editorModel, @NotNull Boolean metaType, @NotNull Locale locale) {
        super(TYPE, locale, editorModel, null, DECLARED_PROPERTIES);
        this.metaType = metaType;

        if (metaType) {
            final Editable copy = (Editable) editorModel.get("copy");
            assert copy != null : "The original definition item should not be null";
            definition = (EditableType) (Object) copy.getType();
            parentObject = definition;
        }

        defaultNameKey = metaType ? "newTypeProperty" : "newProperty";
        init();
    }

    /**
     * This has to run after the definition is chosen, because it builds the rows from it.
     */
    private void init() {
        objects.clear();
        objects.addAll(createTypePropertyNodeList());
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        Structure currentNode = path.get(path.size() - 1);
        if (currentNode instanceof TypePropertyNode) {
            Property object = ((TypePropertyNode) currentNode).getObject();
            if (object instanceof StandardProperty) {
                // Text is parsed in the definition's namespace without imports, and anything that
                // is not a Type drops the edit.
                if ("valueType".equals(columnId)) {
                    if (value instanceof String) {
                        value = ForgeIDEFunctions.parseType((String) value, definition.getNamespace(), null);
                    }
                    if (!(value instanceof Type)) {
                        return;
                    }
                }
                // The change goes through the undo manager, while rows whose property is not a
                // StandardProperty are ignored.
                manager.add(new UndoablePropertyChange(definition, (StandardProperty) object, columnId, value));
            }
        } else {
            super.setColumnValue(path, columnId, value);
        }
    }

    @Override
    public Object getColumnValue(@NotNull Writable currentNode, @NotNull String columnId) {
        // The valueType column shows null for constructed properties, the registry object named
        // forge.ide.common.GLOBE for properties flagged "localized", and null otherwise.
        if ((currentNode instanceof TypePropertyNode) && "valueType".equals(columnId)) {
            Property property = ((TypePropertyNode) currentNode).getObject();
            if (property instanceof ConstructedProperty) {
                return null;
            }
            return ((property != null) && Boolean.TRUE.equals(property.get("localized"))) ? NameRegistry.getObject("forge.ide.common.GLOBE") : null;
        }
        return super.getColumnValue(currentNode, columnId);
    }

    @NotNull
    @Override
    protected Property getNewObject() {
        // Meta mode creates a TYPE_PROPERTY and other modes a PROPERTY, with a default name
        // distinct from the existing declared names and OBJECT as the value type.
        return new StandardProperty(metaType ? StandardType.TYPE_PROPERTY : StandardType.PROPERTY, getDefaultName(defaultNameKey, locale, definition.getDeclaredPropertyNames()), StandardType.OBJECT);
    }

    @NotNull
    private List<BaseTableNode<Property>> createTypePropertyNodeList() {
        final List<Property> typeProperties = new ArrayList<>();
        for (Property p : definition.getDeclaredProperties()) {
            typeProperties.add(p);
        }
        List<BaseTableNode<Property>> list = new ArrayDataList(NODE_LIST);
        for (Property p : typeProperties) {
            // Each row also receives the definition that owns the property.
            list.add(new TypePropertyNode(p, definition));
        }
        // The placeholder row is always appended last.
        list.add(new NewItemNode());
        return list;
    }
}
