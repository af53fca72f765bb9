package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;

/**
 * The renderers offered for a value: those that are not deprecated and that the current module may use.
 */
public class StandardRendererFilter extends NonDeprecatedEntityFilter<RendererEntity> {

    public StandardRendererFilter(Module currentModule) {
        super(currentModule);
    }
}
