/*
 * Custom logic for the tree component whose validate step adds no errors, so every tree component
 * entity passes it.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TreeCustomLogic extends AbstractComponentCustomLogic {
    /**
     * Leaves the errors list untouched for any entity, context or provider.
     */
    public void validate(@NotNull ComponentEntity componentEntity,
                         @NotNull List<String> errors,
                         @NotNull ComponentContext componentContext,
                         @NotNull ContextKeyMetaDataProvider provider) {
    }
}
