/*
 * Holds per-cell display settings read from configuration: a header flag, a highlight flag, an
 * optional no-wrap flag, and optional error and null renderers. setProperties applies one
 * configuration object and treats fields differently: some are changed only when present, and
 * others are always replaced. toString summarizes only the flags that are true.
 */
package com.raldaro.wcf.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;

import org.jetbrains.annotations.NotNull;

public class TableCellVisualProperties {
    
    private boolean isHeader;
    private boolean isHighlighted;
    /**
     * Boxed so that null can mean the configuration did not set it, separate from an explicit true
     * or false.
     */
    private Boolean noWrap;

    private NullRenderer nullRenderer;
    private ErrorRenderer errorRenderer;
    
    public TableCellVisualProperties() {
    }
    
    public void setProperties(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject dataObject) {
        // The flags change only when their keys are set, so values from an earlier setProperties
        // call survive when a key is absent.
        if (dataObject.isSet("is-header")) {
            isHeader = dataObject.getBoolean("is-header");
        }
        if (dataObject.isSet("is-highlighted")) {
            isHighlighted = dataObject.getBoolean("is-highlighted");
        }
        
        // Unlike the flags, this is replaced on every call, and becomes null when the key is
        // missing.
        noWrap = (Boolean)dataObject.get("no-wrap");

        ErrorRendererReference errorRef = (ErrorRendererReference) dataObject.get("errorRenderer");
        // Renderers are resolved through the component context only when a reference exists.
        // Otherwise any previously set renderer is kept.
        if(errorRef != null){
            this.errorRenderer = errorRef.getRenderer(componentContext);
        }
        
        NullRendererReference nullRef = (NullRendererReference) dataObject.get("nullRenderer");
        if(nullRef != null){
            this.nullRenderer = nullRef.getRenderer(componentContext);
        }
    }

    public boolean isHeader() {
        return isHeader;
    }
    
    public boolean isHighlighted() {
        return isHighlighted;
    }
    
    /**
     * May return null, so callers that unbox it directly risk a NullPointerException.
     */
    public Boolean isNoWrap() {
        return noWrap;
    }

    public ErrorRenderer getErrorRenderer() {
        return errorRenderer;
    }

    public void setErrorRenderer(ErrorRenderer errorRenderer) {
        this.errorRenderer = errorRenderer;
    }

    public NullRenderer getNullRenderer() {
        return nullRenderer;
    }

    public void setNullRenderer(NullRenderer nullRenderer) {
        this.nullRenderer = nullRenderer;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);

        if (isHeader) {
            sb.append("\tisHeader: true\n");
        }
        if (isHighlighted) {
            sb.append("\tisHighlighted: true\n");
        }
        // When neither flag is true, a fixed placeholder line is returned so the result is never
        // empty. Renderers and noWrap are not included.
        if (sb.length() == 0)
            sb.append("\tNo bindings for this cell\n");

        return sb.toString();
    }
}
