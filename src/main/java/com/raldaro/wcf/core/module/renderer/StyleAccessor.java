package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.RenderConfig;

import org.jetbrains.annotations.Nullable;

/**
 * implemented by renderer types that can allow no text wrap.
 */
public interface StyleAccessor {
    /**
     * returns the noWrap status for this cell
     *
     * @param renderConfig the renderConfig for this cell
     * @return the noWrap status for this cell
     */
    boolean isNowrap(@Nullable RenderConfig renderConfig);
}
