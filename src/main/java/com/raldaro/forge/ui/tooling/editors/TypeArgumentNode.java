/*
 * One row of the type argument table, holding a row name and a value type that TypeArgumentModel
 * replaces on edit and exposes through the "type" property.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node for the TypeArgumentModel.
 */
public class TypeArgumentNode extends BaseTableNode<String> {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TypeArgumentNode");

    private Type valueType;

    public TypeArgumentNode(@NotNull String nodeName, @NotNull Type valueType) {
        super(TYPE, nodeName);
        this.valueType = valueType;
    }

    public void setValueType(@NotNull Type valueType) {
        this.valueType = valueType;
    }

    @NotNull
    public Type getValueType() {
        return valueType;
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale locale) {
        // Reading "type" returns the current value type, so edits show through this property,
        // while other names go to the base node.
        if ("type".equals(pName)) {
            return getValueType();
        } else {
            return super.getImpl(property, pName, locale);
        }
    }
}
