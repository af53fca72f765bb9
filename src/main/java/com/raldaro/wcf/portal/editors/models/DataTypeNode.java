package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A data type in the type tree; its subtypes are loaded when it is first opened, unless child
 * loading is turned off.
 */
public class DataTypeNode extends TypeNode {
    private final Type type;
    private boolean childrenLoaded;

    public DataTypeNode(@NotNull Type type, @NotNull TypeNode parentNode) {
        super(parentNode.getModel(), type.getQualifiedName(), type.getName(), true);
        this.type = type;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale) {
        return type.getName(locale);
    }

    /** Leaves the node without children. */
    public void disableChildLoad() {
        childrenLoaded = true;
    }

    /** Loads the direct subtypes below the node, once. */
    public void loadChildren(@NotNull Locale locale) {
        if (!childrenLoaded) {
            childrenLoaded = true;
            TypeTreeModel.loadChildSubTypes(type, this, locale);
        }
    }
}
