/*
 * Adds the render-specific flags of a source RenderContext to the derived context, and gives each
 * output channel its own in-memory writer.
 */
package com.raldaro.wcf.core.util.component;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Render context which buffers its output, script and styles in memory
 */
public class DerivedRenderContext extends DerivedComponentContext implements RenderContext {
    private final boolean   isFragmentRequest;
    private final boolean   isPrintFmt;
    /**
     * Markup, script and styles each go to a separate StringWriter and never reach the source's
     * writers. Callers read the text back from the returned writer; include is not available.
     */
    private final Writer    bufferOut = new StringWriter();
    private final Writer    bufferScriptOut = new StringWriter();
    private final Writer    bufferStylesOut = new StringWriter();

    public DerivedRenderContext(@NotNull RenderContext renderContext) {
        super(renderContext);
        isFragmentRequest = renderContext.isFragmentRequest();
        isPrintFmt        = renderContext.isPrintFmt();
    }

    public boolean isFragmentRequest() {
        return isFragmentRequest;
    }

    public boolean isPrintFmt() {
        return isPrintFmt;
    }

    @NotNull
    public Writer getOut() throws IOException {
        return bufferOut;
    }

    @NotNull
    public Writer getScriptOut() throws IOException {
        return bufferScriptOut;
    }

    @NotNull
    public Writer getStylesOut() throws IOException {
        return bufferStylesOut;
    }

    public void include(String path) throws IOException {
        throw new UnsupportedOperationException("include is not supported");
    }
}
