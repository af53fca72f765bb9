package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

/**
 * The type of the objects a portlet shows, and whether it shows a list of them.
 */
public class TypeInfo {
    private final Type type;
    private final boolean list;

    public TypeInfo(@NotNull Type type, boolean list) {
        this.type = type;
        this.list = list;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    public boolean isList() {
        return list;
    }
}
