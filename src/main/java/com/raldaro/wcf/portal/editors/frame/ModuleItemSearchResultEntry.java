/*
 * Wraps one module SearchResult as an entry in the portal's search listing. It supplies the item's
 * name, a localized "type and module" description, an image URL built from the item type, and a
 * fixed hit count of one. When the entry is activated, its action handler looks up the
 * "wcf.definitions" component in the book. If that component is a DefinitionsFrame, the handler
 * passes it the wrapped result to inspect; otherwise it returns null.
 */
package com.raldaro.wcf.portal.editors.frame;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.SearchResultActionHandler;
import com.raldaro.wcf.portal.SearchResultEntry;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleItemSearchResultEntry implements SearchResultEntry {
	private final SearchResult result;
	private final String guid;

	public ModuleItemSearchResultEntry(@NotNull SearchResult result) {
		this.result = result;
		// Built once from this object's hash code, which is Object's identity hash because the
		// class does not override it. getUniqueId therefore returns the same "mi_" plus digits
		// string for the life of the entry.
		this.guid = "mi_" + hashCode();
	}

	@NotNull
	public String getUniqueId() {
		return guid;
	}

	@NotNull
	public String getName(@NotNull Locale locale) {
		return result.getItemName(locale);
	}

	public String getShortDescription(@NotNull Locale locale) {
		Module module = result.getItemModule();
		// The item type fills the first slot of the message. The module name fills the second, and
		// the localized "unknown" text is used when the result has no module.
		return Constants.I18N.getHtmlString(locale, "definitionsTypeAndModule",
				new Object[]{result.getItemType(locale),
				module == null ? Constants.I18N.getHtmlString(locale, "unknown") : module.getDisplayName(locale)});
	}

	public String getLongDescription(@NotNull Locale locale) {
		return getShortDescription(locale);
	}

	@Nullable
	public String getImageUrl(@NotNull RenderContext renderContext) {
		// The URL is context path, then theme URL, then "/images/definitions/", then the item
		// type's enum name, then the image extension the user agent reports. Each item type
		// therefore needs one image file per extension under the theme.
		return renderContext.getContextPath()
				+ renderContext.getTheme().getRequestUrl()
				+ "/images/definitions/"
				+ result.getItemType().name()
				+ renderContext.getUserAgent().getImageExt();
	}

	public int getHits() {
		return 1;
	}

	public boolean newWindowMode() {
		return false;
	}

	@NotNull
	public SearchResult getItem() {
		return result;
	}

	public SearchResultActionHandler getActionHandler() {
		// A new handler is made on each call. As an inner class it reads this entry's result field
		// directly.
		return new ModuleItemSearchResultActionHandler();
	}

	public String getProviderName(@NotNull Locale locale) {
		return Constants.I18N.getHtmlString(locale, "definitions");
	}

	private class ModuleItemSearchResultActionHandler implements SearchResultActionHandler {
		public String handleAction(@NotNull ActionContext actionContext, @NotNull Book book) throws IOException {
			// The book is cast to Container, so a Book that is not a Container makes this throw
			// ClassCastException.
			Component definitionFrame = ((Container) book).getComponent("wcf.definitions");
			if (definitionFrame instanceof DefinitionsFrame) {
				return ((DefinitionsFrame) definitionFrame).inspect(actionContext, result);
			}
			return null;
		}
	}
}
