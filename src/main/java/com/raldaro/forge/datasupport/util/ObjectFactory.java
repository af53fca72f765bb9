package com.raldaro.forge.datasupport.util;

import com.raldaro.forge.data.Type;
import org.jetbrains.annotations.NotNull;

/**
 * Creates and loads forge objects. The running application installs the implementation.
 */
public abstract class ObjectFactory {
    protected static ObjectFactory instance;

    /**
     * @return the user's object of that type and id, created when the user has none yet
     */
    @NotNull
    public static Object loadUserObject(@NotNull Type type, @NotNull String id) {
        return instance.loadUserObjectImpl(type, id);
    }

    @NotNull
    protected abstract Object loadUserObjectImpl(@NotNull Type type, @NotNull String id);
}
