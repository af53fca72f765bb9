/*
 * Declares two HTML renderings that a localized-summary object must provide: a short one that
 * needs only the locale, and a long one that also receives the current module, action path and
 * component context.
 */
package com.raldaro.wcf.core.module.summary;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.util.HasLocalizedSummary;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** An interface for objects that can provide localized HTML summaries of themselves. */
public interface HasHtmlLocalizedSummary extends HasLocalizedSummary {
	void renderShortHtmlSummary(Appendable out, @NotNull Locale locale) throws IOException;

	void renderLongHtmlSummary(@NotNull Appendable out, @NotNull Module module, @NotNull String actionPath, @NotNull ComponentContext componentContext) throws IOException;
}
