/*
 * Frame that keeps a WindowHistory of root components, creates a root component from a path,
 * renders a time range label and reports whether the reports menu may render. Its three string
 * constants share the "wcf." prefix used by the Frame state ids.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HistoryFrame extends Frame, SelectingContainer {
    public static final String FORCE_FULL_RENDER = "wcf.forceFullRender";

    public static final String CREATE_PORTAL = "wcf.createPortal";

    public static final String CREATE_REPORT = "wcf.createReport";

    @NotNull
    WindowHistory getHistory();

    /**
     * May be null, for example before any root component has been added to the history.
     */
    @Nullable RootComponent getCurrent();

    @NotNull
    RootComponent createRootComponent(String componentPath);

    void renderTimeRangeLabel(RenderContext context) throws IOException;

    boolean canRenderReportsMenu();

}
