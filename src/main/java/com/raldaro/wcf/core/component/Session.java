package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface implemented by a session implementation, such as a javax.servlet.http.HttpSession.
 */
public interface Session {
    /**
     * Never null. Because setting null removes an attribute, getAttribute cannot tell a removed
     * attribute from one never set.
     */
    @NotNull
    String getId();

    /**
     * Lookup a session attribute by name.
     * @param name the attribute name
     * @return the attribute, or <code>null</code> if no such attribute exists.
     */
    @Nullable
    Object getAttribute(@NotNull String name);

    /**
     * Set the value of a session attribute. If the val is <code>null</code>, this is equivalent
     * to <code>removeAttribute</code>.
     * @param name the attribute name
     * @param val the attribute value
     */
    void setAttribute(@NotNull String name, @Nullable Object val);

    /**
     * Unset a session attribute.
     * @param name the attribute name
     */
    void removeAttribute(@NotNull String name);
}
