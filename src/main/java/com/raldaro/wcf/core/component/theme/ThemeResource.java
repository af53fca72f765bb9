/*
 * Declares a resource that reports the theme it belongs to.
 */
package com.raldaro.wcf.core.component.theme;

import org.jetbrains.annotations.NotNull;

public interface ThemeResource
{
	@NotNull Theme getTheme();
}
