/*
 * Renders a user's bookmarks as a sortable list and handles actions on it. render registers a
 * client-side BookmarksList object and writes a ul whose items come from the "items" part. The
 * action handlers reorder or delete bookmarks in the shared CustomSettings. The tooltip and
 * confirmDelete parts render fragments for one bookmark, chosen by the "id" parameter. selectedId
 * marks at most one list item as selected.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class BookmarkList extends AbstractComponent {

	private final String parentPath;
	private final String userModuleName;
	private final CustomSettings settings;
	private final String path;
	/**
	 * Holds a qualified bookmark ID, built from the user module name and the bookmark ID, not a
	 * raw ID. When null, no item is marked.
	 */
	private String selectedId;

	BookmarkList(@NotNull final String parentPath, @NotNull final String id, @NotNull final String userModuleName,
		@NotNull final CustomSettings settings) {
		super(id);

		this.parentPath = parentPath;
		this.userModuleName = userModuleName;
		this.settings = settings;

		// For example, parentPath "/main" and ID "bookmarks" give "/main/bookmarks".
		this.path = parentPath + '/' + id;
	}

	public void setSelectedId(final String selectedId) {
		this.selectedId = selectedId;
	}

	@Override
	public void render(@NotNull final RenderContext renderContext) throws IOException {
		// The last argument is a key prefix; a module named "mod" gives "bookmark:mod.".
		renderContext.getScriptOut().append("new BookmarksList('").append(guid).append("', '")
			.append(path).append("', '").append(parentPath).append("', '")
			.append("bookmark:").append(userModuleName).append(".');\n");

		final Writer out = renderContext.getOut();
		out.append("<ul id=\"").append(guid).append("\" class=\"sortable objects\">");

		// The first render reuses the "items" part, so the initial list matches later refreshes of
		// that part.
		renderItems(renderContext);

		out.append("</ul>");
	}

	@ProcessAction("reorderBookmarks")
	public String processReorderBookmarks(final ActionContext actionContext) {
		final String[] items = actionContext.getParameterValues("item");
		assert items != null : "The list of items must not be null";

		// The "item" values are passed in the order the request carries them.
		settings.reorderBookmarks(items);

		return null;
	}

	@ProcessAction("deleteBookmark")
	public String processDeleteBookmark(final ActionContext actionContext) {
		final String bookmarkId = actionContext.getParameter("id");
		assert bookmarkId != null : "The bookmark ID must not be null";

		settings.removeBookmark(bookmarkId);

		// Sets the part to "items" and returns this list's path, so the "items" part of this
		// component is re-rendered after a delete.
		actionContext.setPart("items");

		return path;
	}

	@RenderPart("tooltip")
	public void renderTooltip(final RenderContext renderContext) throws IOException {
		final String bookmarkId = renderContext.getParameter("id");
		assert bookmarkId != null : "The bookmark ID must not be null";

		final Bookmark bookmark = settings.getBookmark(bookmarkId);
		if (bookmark != null) {
			// Falls back to the display name when there is no description. An unknown ID writes
			// nothing.
			String tooltip = bookmark.getDescription();
			if (tooltip == null) {
				tooltip = bookmark.getDisplayName();
			}
			StringEscapeUtils.escapeHtml(renderContext.getOut(), tooltip);
		}
	}

	@RenderPart("items")
	public void renderItems(final RenderContext renderContext) throws IOException {
		final Collection<Bookmark> bookmarks = settings.getBookmarks();

		// An empty collection shows the localized "noBookmarks" text instead of items.
		if (bookmarks.isEmpty()) {
			final Locale locale = renderContext.getLocale();
			final Writer out = renderContext.getOut();

			out.append(Constants.I18N.getHtmlString(locale, "noBookmarks"));
		} else {
			renderBookmarks(renderContext, bookmarks);
		}
	}

	@RenderPart("confirmDelete")
	public void renderConfirmDelete(final FragmentContext fragmentContext) throws IOException {
		final String bookmarkId = fragmentContext.getParameter("id");
		assert bookmarkId != null : "The bookmark ID must not be null";

		final Bookmark bookmark = settings.getBookmark(bookmarkId);
		assert bookmark != null : "The bookmark must not be null";
		// With assertions disabled, an unknown ID renders nothing rather than failing.
		if (bookmark == null) {
			return;
		}

		final Locale locale = fragmentContext.getLocale();
		final Writer out = fragmentContext.getOut();

		// The bookmark ID is escaped for JavaScript first and then for HTML, because it sits in a
		// JavaScript string inside an onclick attribute.
		out.append("<div><label>")
			.append(Constants.I18N.getHtmlString(locale, "confirmDeleteBookmark", bookmark.getDisplayName()))
			.append("</label></div>")
			.append("<div class=\"popupButtons\">")
			.append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "delete"))
			.append("\" onclick=\"BookmarksList.deleteBookmark('").append(guid).append("', '")
			.append(StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(bookmarkId))).append("')\"/>")
			.append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(locale, "cancel"))
			.append("\" onclick=\"Popup.hide()\"/>")

			.append("</div>");
	}

	private void renderBookmarks(final RenderContext renderContext, final Collection<Bookmark> bookmarks) throws IOException {
		final String contextPath = renderContext.getContextPath();
		final Locale locale = renderContext.getLocale();
		final String themePath = renderContext.getTheme().getRequestUrl();
		final String imageExt = renderContext.getUserAgent().getImageExt();

		final Writer out = renderContext.getOut();

		for (final Bookmark bm : bookmarks) {
			final String bookmarkId = bm.getId();
			final String qualifiedId = ComponentUtils.getQualifiedBookmarkId(userModuleName, bookmarkId);
			// The ID is HTML-escaped in the attribute here, but URL-encoded as UTF-8 in the
			// tooltip request below.
			out.append("<li wcf:bookmark=\"").append(StringEscapeUtils.escapeHtml(bookmarkId));

			// Only the item whose qualified ID equals selectedId gets the "selected" class.
			if (qualifiedId.equals(selectedId)) {
				out.append("\" class=\"selected");
			}
			// The tooltip URL is the context path, "/fragment" and this list's path, with
			// "_part=tooltip&id=...". That request reaches renderTooltip with the same ID.
			out.append("\" onmouseover=\"this.className += ' hover'\" onmouseout=\"Util.removeClassName(this, 'hover', /\\bhover\\b/)\">")
				.append("<span style=\"cursor: pointer\" onmouseover=\"Tooltip.setup(this, '")
				.append(contextPath).append("/fragment").append(path)
				.append("', '").append("_part")
				.append("=tooltip&id=").append(URLEncoder.encode(bookmarkId, "UTF-8"))
				.append("', true)\">");

			StringEscapeUtils.escapeHtml(out, bm.getDisplayName());

			// The delete icon comes from the current theme's images, using the image extension
			// reported by the user agent.
			out.append("</span>")
				.append("<img src=\"").append(contextPath).append(themePath).append("/images/bookmarks/delete")
				.append(imageExt).append("\" alt=\"\" title=\"")
				.append(Constants.I18N.getHtmlString(locale, "remove"))
				.append("\" class=\"remove\" onmouseover=\"ImageHover.mouseOver(event)\" onmouseout=\"ImageHover.mouseOut(event)\"/>")
				.append("</li>");
		}
	}
}
