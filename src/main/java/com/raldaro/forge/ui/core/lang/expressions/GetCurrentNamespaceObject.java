/*
 * Wraps a named object of one namespace as an expression, passing the object found at build time
 * to the CachingGetter superclass.
 */
package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypedObject;

import org.jetbrains.annotations.NotNull;

/**
 * This expression is a wrapper for objects of the current Namespace.
 */
public class GetCurrentNamespaceObject extends CachingGetter<TypedObject> {

    private final Namespace namespace;
    private final String name;

    public GetCurrentNamespaceObject(@NotNull Namespace namespace, @NotNull String name,
                                     @NotNull TypedObject object) {
        super(object);
        this.namespace = namespace;
        this.name = name;
    }

    @Override
    protected TypedObject getObject(@NotNull Object[] variables) {
        // Looks the name up in the namespace again on each call and casts without a check, so a
        // non-null entry that is not a TypedObject throws ClassCastException.
        return (TypedObject) namespace.getObject(name);
    }

}
