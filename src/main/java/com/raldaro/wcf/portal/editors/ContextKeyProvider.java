package com.raldaro.wcf.portal.editors;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Meta data provider that also lists the context keys, and the time range keys, that an edited
 * definition can refer to. Each call returns a fresh set that the caller may extend.
 */
public interface ContextKeyProvider extends ContextKeyMetaDataProvider {
    @NotNull
    Set<String> getContextKeys(@NotNull ComponentContext componentContext, boolean canUseCurrentParameter);

    @NotNull
    Set<String> getTimeRangeKeys(@NotNull ComponentContext componentContext);
}
