/*
 * Wraps one configured item of a key-value view together with its cell error and null renderers,
 * resolved once at construction, its running number across the view, and mutable slots for the
 * value and state produced at render time. The configuration, number and renderers are fixed;
 * value and state start null and change only through the setters.
 */
package com.raldaro.wcf.components.keyvalue;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

import org.jetbrains.annotations.NotNull;

/**
 * One item of a key-value view: its configuration (label, value, state, renderers), its number
 * among all items (for its actions) and the value and state last rendered.
 */
public class KeyValueItemConfig {
    private final ConfigDataObject config;
    final int itemNumber;
    private final ErrorRenderer cellErrorRenderer;
    private final NullRenderer cellNullRenderer;
    /**
     * Both null until set; nothing here resets them between renders, so they keep the last values
     * stored.
     */
    private DataPoint value;
    private Object state;

    KeyValueItemConfig(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config, int itemNumber) {
        this.config = config;
        this.itemNumber = itemNumber;
        // Each renderer is resolved from its reference once, with the context given at
        // construction; an unset reference leaves the renderer null, so both getters may return
        // null.
        ErrorRendererReference errorRef = (ErrorRendererReference) config.get("errorRenderer");
        cellErrorRenderer = errorRef == null ? null : errorRef.getRenderer(componentContext);
        NullRendererReference nullRef = (NullRendererReference) config.get("nullRenderer");
        cellNullRenderer = nullRef == null ? null : nullRef.getRenderer(componentContext);
    }

    @NotNull
    public ConfigDataObject getConfig() {
        return config;
    }

    public ErrorRenderer getCellErrorRenderer() {
        return cellErrorRenderer;
    }

    public NullRenderer getCellNullRenderer() {
        return cellNullRenderer;
    }

    public DataPoint getValue() {
        return value;
    }

    public void setValue(DataPoint value) {
        this.value = value;
    }

    /** The state last rendered: its image URL or its data point. */
    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
