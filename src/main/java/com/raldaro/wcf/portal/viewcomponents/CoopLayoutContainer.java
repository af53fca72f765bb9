package com.raldaro.wcf.portal.viewcomponents;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container whose nested components of one type may be laid out together.
 */
public interface CoopLayoutContainer {

    /**
     * Whether a container lays out its components together: on, off, or as its enclosing container does.
     */
    enum CoopLayout {
        on,
        off,
        inherit
    }

    /**
     * Returns whether the container lays out its components together.
     *
     * @return <code>true</code> when cooperative layout is on.
     */
    boolean isCoopLayout();

    /**
     * Returns whether the container follows its enclosing container.
     *
     * @return <code>true</code> when the setting is inherited.
     */
    boolean isInheritedCoopLayout();

    /**
     * Joins a component, and with <code>recursive</code> the components nested in it, to the managers of their types.
     *
     * @param component The component checked.
     * @param recursive Set to <code>true</code> to check the nested components too.
     * @param reset Set to <code>true</code> to start a new manager for the component's type.
     * @param managers The managers by type, or <code>null</code> for the container's own.
     */
    void checkComponentForCoopLayout(@NotNull com.raldaro.wcf.core.component.ViewComponent component, boolean recursive, boolean reset, @Nullable Map<String, CoopLayoutManager> managers);

    /**
     * Works out the managers for all nested components again.
     */
    void initCoopLayout();
}
