package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** A table of a configured table view, rendered through the view's ajax delegate. */
public interface AjaxTableComponent {
    AjaxTable getAjaxDelegate();

    /** Renders the table's shell (without its rows), as compared to tell whether it changed. */
    void renderInternal(@NotNull RenderContext renderContext) throws IOException;

    /** Whether the table's shell differs from the one last rendered. */
    boolean isShellChanged(@NotNull RenderContext renderContext) throws IOException;
}
