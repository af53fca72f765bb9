/*
 * Builds a portal root component from a stored bookmark, resolving the bookmark's view when the
 * caller supplies none. On success it starts from a deep copy of the bookmark's page state, or the
 * view's saved state if the bookmark has none, and creates a properties dialog and an email menu
 * option. If the bookmark or its view is missing, it starts with an error message instead, and the
 * dialog and email option stay null. The "updateBookmark" action changes the bookmark's
 * description and expiry. A non-empty description replaces the inherited context help with an
 * escaped copy of that text.
 */
package com.raldaro.wcf.portal.portalcomponents;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.PageState;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.menu.AbstractMenuOption;
import com.raldaro.wcf.portal.dialogs.BookmarkDialog;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root component for bookmarks.
 */

public class BookmarkRootComponent extends BaseRootComponent {
  /**
   * Used only to record view ids that could not be resolved.
   */
  private static final Log LOG = LogFactory.getLog(BookmarkRootComponent.class);

  private final Bookmark bookmark;
  /** The bookmark dialog. */
  private final BookmarkDialog bookmarkDialog;
  private final EmailOption emailOption;

  /**
   * Created on first request in getContextHelp and reused afterwards.
   */
  private Component contextHelp;


  /**
   * Creates a new BookmarkRootComponent.
   *
   * @param id         the id for this component.
   * @param container  the container for the rootcomponent.
   * @param qualifiedId the qualified ID of the bookmark.
   * @param portalSession the portal session details.
   */
  public BookmarkRootComponent(@NotNull final String id, @NotNull final Container container,
                               @NotNull final String qualifiedId, @NotNull final PortalSession portalSession) {
    // Passes a null view so that the full constructor resolves it from the bookmark's view id.
    this(id, container, qualifiedId, portalSession, null, ComponentUtils.getBookmarkFromQualifiedId(qualifiedId));
  }

  public BookmarkRootComponent(@NotNull final String id, @NotNull final Container container,
                               @NotNull final String qualifiedId, @NotNull final PortalSession portalSession,
                               @Nullable View view, @Nullable final Bookmark bookmark) {
    super(id, container, qualifiedId, portalSession);
    this.bookmark = bookmark;


    // A DefinitionNotFoundException is only logged and leaves view null, which sends construction
    // down the error branch below.
    if(view == null && bookmark != null) {
      final String viewId = bookmark.getViewId();
      try {
        view = ModuleManager.getResolvedView(viewId);
      } catch (DefinitionNotFoundException e) {
        LOG.info("View not found: " + viewId);
      }
    }

    if(view != null) {
      assert bookmark != null : "The bookmark should not be null";
      final PageState pageState = bookmark.getState();
      // The deep clone gives the page its own copy of the state rather than the bookmark's stored
      // PageState object.
      init(new SimpleWindow(view), pageState != null ? pageState.deepClone() : loadSavedState(view));
      bookmarkDialog = new BookmarkDialog(path);
      bookmarkDialog.setBookmark(bookmark);
      emailOption = new EmailOption(qualifiedId);
    } else {
      // The error key names the missing piece: for example, a bookmark whose view id fails to
      // resolve gives "viewNotFound" with that view id, while a failed bookmark lookup gives
      // "bookmarkNotFound" with the qualified id.
      if(bookmark == null) {
        initWithError(qualifiedId, "bookmarkNotFound", qualifiedId);
      } else {
        initWithError(qualifiedId, "viewNotFound", bookmark.getViewId());
      }
      // Both stay null after an error, which is why getComponent and updateMenu check them before
      // use.
      bookmarkDialog = null;
      emailOption = null;
    }

  }

  public Component getComponent(@NotNull final String componentId) {
    // Only the bookmark dialog's own id is handled here; every other id goes to the inherited
    // lookup.
    if (bookmarkDialog != null && componentId.equals(bookmarkDialog.getId())) {
      return bookmarkDialog;
    } else {
      return super.getComponent(componentId);
    }
  }

  @NotNull
  public Component getContextHelp() {
    // The inherited help is used when there is no bookmark or its description is null or empty.
    if(bookmark == null || StringUtils.isEmpty(bookmark.getDescription())) {
      return super.getContextHelp();
    }
    
    if (contextHelp == null) {
      contextHelp = createContextHelp();
    }
    return contextHelp;
  }


  public void updateMenu(final ComponentContext componentContext, final Map<String, MenuSection> sections) {
    super.updateMenu(componentContext, sections);

    if (emailOption != null) {
      // The email option is placed in the "actions" section before the common options are added.
      final MenuSection actions = sections.get("actions");
      actions.addOption(emailOption);
    }

    addCommonOptions(componentContext, sections);
  }

  /**
   * Updates the properties of the bookmark.
   *
   * @param actionContext the action context.
   * @return null
   */
  @ProcessAction("updateBookmark")
  public String processUpdateBookmark(final ActionContext actionContext) {
    // Zero is kept as the expiry when "number" is missing or empty; otherwise the expiry is now
    // plus that many days in milliseconds. For example, "7" gives the current time plus 7 days,
    // and non-numeric text makes parseInt throw NumberFormatException.
    long expires = 0;
    final String number = actionContext.getParameter("number");
    if (!StringUtils.isEmpty(number)) {
      final Calendar c = Calendar.getInstance();
      c.add(Calendar.DATE, Integer.parseInt(number));
      expires = c.getTimeInMillis();
    }
    // trimToNull turns a blank description into null, so getContextHelp then falls back to the
    // inherited help.
    bookmark.setDescription(StringUtils.trimToNull(actionContext.getParameter("description")));
    bookmark.setExpires(expires);

    return null;
  }

  protected void renderEditOptions(final Writer out, final Locale locale, final String contextPath) throws IOException {
    // The link passes the dialog's path to the client script and is written before the inherited
    // edit options.
    out.append("<div>")
       .append("<a href=\"#\" onclick=\"return Portal.showBookmarkPropertiesDialog('")
       .append(bookmarkDialog.getPath())
       .append("')\">")
       .append(Constants.I18N.getHtmlString(locale, "editBookmarkProperties..."))
       .append("</a>")
       .append("</div>");


    super.renderEditOptions(out, locale, contextPath);
  }

  @NotNull
  private Component createContextHelp() {
    return new ContextHelp();
  }


  /**
   * The email option for the menu.
   */
  private final class EmailOption extends AbstractMenuOption {
    private final String bookmarkId;

    /**
     * Creates a new EmailOption.
     */
    public EmailOption(final String bookmarkId) {
      this.bookmarkId = bookmarkId;
    }

    /**
     * {@inheritDoc}
     */
    protected String getScript(final ComponentContext componentContext) {
      // The script navigates the browser to a mail URL built from the bookmark and its path.
      return "location = '" + ComponentUtils.getBookmarkMailURL(componentContext, bookmark, ComponentUtils.getBookmarkPath(componentContext, bookmarkId)) + "'";
    }

    /**
     * {@inheritDoc}
     */
    protected String getLabel(final ComponentContext componentContext) {
      return Constants.I18N.getString(componentContext.getLocale(), "email...");
    }
  }

  private class ContextHelp extends AbstractComponent {
    /**
     * {@inheritDoc}
     */
    public void render(@NotNull final RenderContext renderContext) throws IOException {
      // Escaping the description keeps any markup in it from being output as HTML.
      StringEscapeUtils.escapeHtml(renderContext.getOut(), bookmark.getDescription());
    }
  }
}
