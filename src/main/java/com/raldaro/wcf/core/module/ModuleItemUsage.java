package com.raldaro.wcf.core.module;

import com.raldaro.wcf.services.usage.Usage;

/**
 * A "usage" of a definition by a ModuleItem.
 *
 */
public interface ModuleItemUsage extends Usage {
    /**
     * Get the item that produced the usage.
     *
     * @return the ModuleItem that produced the usage. Can be {@code null}
     */
    Object getModuleItem();

}
