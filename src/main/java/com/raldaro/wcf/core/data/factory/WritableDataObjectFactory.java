/*
 * Declares how a writable data object is obtained for a type, storage kind and optional ID.
 */
package com.raldaro.wcf.core.data.factory;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WritableDataObjectFactory
{
    /**
     * The implementation accepts a null ID only when storage is none.
     */
    public WritableDataObject create(@NotNull ComponentContext ctx, @NotNull Type type, @NotNull Storage storage, @Nullable String id);
}
