/*
 * Builds an editing table for the type arguments of a type. When arguments exist, each becomes a
 * row labelled with the super type's parameter name at the same position, or with its index.
 * Otherwise each of the type's own parameters becomes a row whose initial value type is its
 * constraint. Only the valueType column is editable, and typed text is parsed against the stored
 * namespace and imports. The "arguments" property rebuilds a TypeArgument list from the rows in
 * order, and new rows can't be created because getNewObject throws.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeParameter;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model for edit the type arguments.
 */
public class TypeArgumentModel extends BaseTableModel<String, Editable> {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TypeArgumentModel");

    /**
     * The namespace and imports are used only to parse type text entered in setColumnValue.
     */
    protected Namespace namespace;
    protected Map<String, Resolvable> resolvedImports;

    protected TypeArgumentModel(@NotNull Type superType, @NotNull Locale locale, @NotNull Namespace namespace, @Nullable Map<String, Resolvable> resolvedImports) {
        super(TYPE, locale, null, null, null);

        this.namespace = namespace;
        this.resolvedImports = resolvedImports;

        List<TypeArgumentNode> list = new ArrayDataList(NODE_LIST);
        // The counter pairs the i-th argument with the i-th parameter of the super type.
        int i = 0;
        List<TypeArgument> typeArguments = superType.getTypeArguments();
        if (!typeArguments.isEmpty()) {
            for (Object arg : typeArguments) {
                assert arg instanceof TypeArgument : "The arg should be TypeArgument";
                // The default label is the position. For example, three arguments against a super
                // type with two parameters get the two parameter names and then "2".
                String name = String.valueOf(i);
                TypeArgument ta = (TypeArgument) arg;
                Type st = superType.getSuperType();
                if (st != null && i < st.getTypeParameters().size()) {
                    TypeParameter tp = (TypeParameter) st.getTypeParameters().get(i);
                    if (tp != null) {
                        name = tp.getName();
                    }
                }
                list.add(new TypeArgumentNode(name, ta.getType()));
                i++;
            }
        } else {
            // With no arguments, the type's own parameters are listed instead, each seeded with
            // its constraint.
            for (Object param : superType.getTypeParameters()) {
                assert param instanceof TypeParameter : "The param should be TypeParameter";
                TypeParameter tp = (TypeParameter) param;
                list.add(new TypeArgumentNode(tp.getName(), tp.getConstraint()));
            }
        }

        objects.addAll(list);
        timestamp = new Date();
    }


    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        // The last element of the path is the row being edited.
        TypeArgumentNode currentNode = (TypeArgumentNode) path.get(path.size() - 1);
        // Edits to other columns are ignored, and the superclass is not called.
        if ("valueType".equals(columnId)) {
            if (value instanceof String) {
                // Any result that is not a Type ends the edit without changing the row or the
                // timestamp.
                value = ForgeIDEFunctions.parseType((String) value, namespace, resolvedImports);
            }
            if (!(value instanceof Type)) {
                return;
            }
            currentNode.setValueType((Type) value);
            set("timestamp", new Date());
        }
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
        if ("arguments".equals(pName)) {
            // A new list is built on each read, in row order, so it always reflects the latest
            // edits.
            DataList<Object> types = new ArrayDataList(StandardType.OBJECT_LIST);
            for (BaseTableNode<?> obj : objects) {
                TypeArgumentNode tNode = (TypeArgumentNode) obj;
                types.add(new TypeArgument(tNode.getValueType()));
            }
            return types;
        } else {
            return super.getImpl(property, pName, aLocale);
        }
    }


    @Override
    @NotNull
    protected String getNewObject() {
        // Rows are fixed by the constructor, so adding one is refused.
        throw new IllegalStateException("Not supported operation");
    }
}
