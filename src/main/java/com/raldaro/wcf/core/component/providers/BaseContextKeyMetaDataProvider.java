/*
 * Holds the next provider in a lookup chain, fixed at construction, so subclasses can pass keys
 * they cannot resolve to it through the parent field or getParent.
 */
package com.raldaro.wcf.core.component.providers;

import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;

import org.jetbrains.annotations.Nullable;

public abstract class BaseContextKeyMetaDataProvider implements ContextKeyMetaDataProvider {
    protected final ContextKeyMetaDataProvider parent;
    protected BaseContextKeyMetaDataProvider(ContextKeyMetaDataProvider parent) {
        this.parent = parent;
    }

    @Override
    @Nullable
    public ContextKeyMetaDataProvider getParent() {
        return parent;
    }
}
