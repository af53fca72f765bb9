/*
 * Base contract extended by the portal's component interfaces. A component has an id and a
 * non-null GUID. Its action handling may return null, and it can render itself whole to a
 * RenderContext or render a named fragment with optional arguments.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Component {
    String getId();

    @NotNull
    String getGuid();

    @Nullable
    String processAction(@NotNull ActionContext context, @Nullable String actionName)
        throws IOException;

    void render(@NotNull RenderContext context) throws IOException;

    void renderFragment(
            @NotNull FragmentContext context,
            @NotNull String componentId,
            @Nullable Object args[]
    ) throws IOException;
}
