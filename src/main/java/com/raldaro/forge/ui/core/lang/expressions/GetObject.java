package com.raldaro.forge.ui.core.lang.expressions;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;

import org.jetbrains.annotations.NotNull;

/**
 * This expression is a wrapper for object getters. The GetObject expression
 * has a parameter with the getter for the participating namespace.
 */
public class GetObject extends CachingGetter<Object> {

    private final Expression namespaceGetter;
    private final String objectName;

    public GetObject(@NotNull Expression namespaceGetter,
                     @NotNull String objectName,
                     @NotNull Resolvable object) {
        super(object);
        this.namespaceGetter = namespaceGetter;
        this.objectName = objectName;
    }

    /**
     * A null namespace yields null instead of failing. A non-null value that is not a Namespace
     * throws ClassCastException.
     */
    @Override
    protected Object getObject(@NotNull Object[] variables) throws EvaluationException {
        Namespace namespace = (Namespace) namespaceGetter.getValue(variables);
        return namespace == null ? null : namespace.getObject(objectName);
    }

}
