/*
 * Base class for export generators: each holds the export view component and writes its own XML to
 * an XmlContext in render, using renderTabs for tab indentation.
 */
package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.XmlContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class BaseGenerator
{
    protected final ExportViewComponent viewComponent;

    protected BaseGenerator(@NotNull ExportViewComponent viewComponent)
    {
        this.viewComponent = viewComponent;
    }

    public abstract void render(@NotNull XmlContext xmlContext) throws IOException;

    /**
     * Outputs level tabs to the appendable.
     */
    @NotNull
    protected static Appendable renderTabs(@NotNull Appendable out, int level) throws IOException
    {
        // A level of zero or less writes nothing. Returning out lets callers chain append calls
        // onto the indentation.
        for (int i = 0; i < level; i++) { out.append('\t'); }
        return out;
    }

}
