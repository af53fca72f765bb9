/*
 * Ordered history of RootComponent entries with a current index. Callers can select an entry by
 * index, step to the previous page, drill down to a new root, add or replace an entry, and restart
 * from a root or from an entry id. Entries can be looked up by id, and the lookup may return null.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WindowHistory {
    int getCurrentIndex();

    @Nullable
    RootComponent getCurrent();

    @NotNull
    List<RootComponent> getCurrentHistory();

    @Nullable
    RootComponent getComponent(@NotNull String id);

    void restart(@NotNull RootComponent root);

    void restartFrom(@NotNull String id, @NotNull RootComponent root);

    void select(int index);

    void drilldown(@NotNull RootComponent root);

    void addOrReplace(@NotNull ComponentContext context, @NotNull RootComponent root);

    void previousPage();
}
