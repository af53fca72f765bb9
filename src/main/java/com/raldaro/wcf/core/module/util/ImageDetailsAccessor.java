/*
 * Lets a data renderer supply image details for a value; IconUtils checks whether a data point's
 * renderer implements this and calls it with a null render config.
 */
package com.raldaro.wcf.core.module.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.module.IconSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImageDetailsAccessor
{
	/**
	 * May return null, which IconUtils passes straight back to its caller.
	 */
	@Nullable
	IconUtils.ImageDetails getDefaultImageDetails(@NotNull ComponentContext context, @Nullable Object value, @NotNull IconSize size, @Nullable RenderConfig renderConfig);
}
