/*
 * Table row wrapping one method, with a lazily looked-up editor type and "name" and "script"
 * values read from the method.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table node for a type's method.
 */
public class TypeMethodNode extends BaseTableNode<Method> {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("TypeMethodNode");

    public TypeMethodNode() {
        super(TYPE, null);
    }

    public TypeMethodNode(@NotNull Method method) {
        // Uses the default node type.
        this(TYPE, method);
    }

    public TypeMethodNode(@NotNull Type type, @Nullable Method method) {
        super(type, method);
    }

    public TypeMethodNode deepClone() {
        // The clone wraps the same method reference in a new node that has the default type.
        return new TypeMethodNode(object);
    }

    @Override
    public Type getTypeEditor() {
        // The editor type is looked up by name once and then cached.
        if (typeEditor == null) {
            typeEditor = (Type) NameRegistry.getObject("forge.ide.editor.entity.GenericMethodEditor");
        }
        return typeEditor;
    }

    @Nullable
    @Override
    protected Object getPropertyValue(@NotNull String property, @NotNull Locale locale) {
        // The name comes from the method's accessor, the script from its generic get, and other
        // properties go to the base node.
        if ("name".equals(property)) {
            return object.getName();
        } else if ("script".equals(property)) {
            return object.get("script");
        } else {
            return super.getPropertyValue(property, locale);
        }
    }
}
