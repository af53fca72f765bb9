/*
 * Renders the form for creating or editing a bookmark of a view, and checks a proposed bookmark
 * name against the user's saved bookmarks. When no bookmark is set, the body offers an editable
 * name prefilled from the view component's title plus email and state options, and posts
 * createBookmark. When a bookmark is set, its name is read-only, its expiry and description are
 * prefilled, and updateBookmark is posted. The caller must set either a bookmark or a view
 * component before rendering, because the no-bookmark path reads the title from the view
 * component.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.settings.Bookmark;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog allowing users to bookmark the current view.
 */
public class BookmarkDialog extends Dialog {
    public static final String ID = "wcf.bookmark";

    /**
     * Client handler attached to both keep-for radio buttons so the page can react when the choice
     * between forever and a day count changes.
     */
    private static final String[][] KEEP_FOR_ATTRS = new String[][] { { "onclick", "Portal.handleBookmarkKeepForChange(this)" } };
    /**
     * Clicking the preserve-state checkbox enables the time-range checkbox only while state
     * preservation is checked. It is attached only when that time-range checkbox is actually
     * rendered.
     */
    private static final String[][] PRESERVE_STATE_ATTRS = new String[][] { { "onclick", "form.preserveTimerange.disabled = !this.checked" } };
    private Bookmark bookmark;
    private ViewComponent viewComponent;
    /**
     * Controls whether the extra preserve-time-range option is rendered for new bookmarks; fixed
     * at construction.
     */
    private final boolean showTimeRange;

    /**
     * Defaults to no time-range option.
     */
    public BookmarkDialog(String parentPath) {
        this(parentPath, false);
    }

    public BookmarkDialog(String parentPath, boolean showTimeRange) {
        // Form submission goes through Portal.postBookmarkDialog with this dialog's parent path,
        // and returns its result so the script decides whether the browser submits.
        super(
            parentPath, ID,
            Constants.I18N, "bookmark",
            null,
            new String[][] { { "onsubmit", "return Portal.postBookmarkDialog(this, '" + parentPath + "')" } }
        );

        this.showTimeRange = showTimeRange;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public void setViewComponent(ViewComponent viewComponent) {
        this.viewComponent = viewComponent;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        String name = null;
        boolean forever = true;
        String number = null;
        String description = null;

        if (bookmark != null) {
            name = bookmark.getDisplayName();

            long expires = bookmark.getExpires();
            // An expiry of zero means the bookmark never expires; any other value is an absolute
            // time in milliseconds, compared against the current clock.
            forever = expires == 0L;
            if (!forever) {
                long millis = expires - System.currentTimeMillis();
                // Example: 36 hours left is 129,600,000 ms; adding 43,200,000 gives 172,800,000,
                // and dividing by 86,400,000 gives 2 days, while 30 hours left gives 1. Bookmarks
                // that have already expired show 0 days.
                if (millis > 0) {
                    // Add 12 hours so the division rounds to the nearest day.
                    final long days = (millis + (12 * 60 * 60 * 1000)) / (24 * 60 * 60 * 1000);
                    number = String.valueOf(Math.round(days));
                } else {
                    number = "0";
                }
            }

            description = bookmark.getDescription();
        }

        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        out.append("<table>");
        if (bookmark == null) {

            // The title is read while the view component is pushed as current on the render
            // context, then popped, so later rendering sees the same component stack as before.
            renderContext.pushViewComponent(viewComponent);

            name = viewComponent.getTitleText(renderContext);

            renderContext.popViewComponent();

            RenderUtils.renderTextField(out, Constants.I18N, locale, "name", "name", "50", name, false, true, null);
        } else {
            // An existing bookmark keeps its name, which is shown as escaped text rather than an
            // input, so no name field is submitted.
            out.append("<tr><td>");
            RenderUtils.renderLabel(out, Constants.I18N, locale, "name");
            out.append("</td><td>").append(StringEscapeUtils.escapeHtml(name)).append("</td></tr>");
        }

        out.append("<tr><td>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "keepFor");
        out.append("</td><td>");
        RenderUtils.renderRadioField(out, Constants.I18N, locale, "forever", "keepFor", "forever", forever, false, KEEP_FOR_ATTRS);

        out.append("</td></tr><tr><td></td><td>");
        // The selected state is the inverse of forever, so exactly one of the two keep-for options
        // starts checked.
        RenderUtils.renderRadio(out, "keepFor", "time", !forever, false, KEEP_FOR_ATTRS);
        RenderUtils.renderTextInput(out, "number", "4", number, forever, null);
        out.append(Constants.I18N.getHtmlString(locale, "days"));
        out.append("</td></tr></table>");

        // Email and state options apply only to newly created bookmarks.
        if (bookmark == null) {
            out.append("<div>");
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "sendBookmarkEmail", "sendEmail", null, null, false, false, null);
            out.append("</div>");

            out.append("<div>");
            RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "preserveState", "preserveState", null, null, false, false, showTimeRange ? PRESERVE_STATE_ATTRS : null);
            out.append("</div>");

            if (showTimeRange) {
                out.append("<div style=\"margin-left: 2em\">");
                RenderUtils.renderCheckboxField(out, Constants.I18N, locale, "preserveTimeRange", "preserveTimerange", null, null, false, true, null);
                out.append("</div>");
            }
        }

        out.append("<div>");
        RenderUtils.renderLabel(out, Constants.I18N, locale, "description", "description");
        out.append("</div><div>");
        RenderUtils.renderTextArea(out, "description", "80", "5", description, false);
        // The submitted action name tells the server whether to create a new bookmark or update
        // the one being edited.
        RenderUtils.renderHidden(out, "_action", bookmark == null ? "createBookmark" : "updateBookmark");
        out.append("</div>");
    }

    /**
     * Sends a warning when a bookmark with the requested display name already exists.
     *
     * @param actionContext provides access to the current WCF state (e.g. user, portal style, etc)
     * @return always null
     * @throws IOException
     */
    @ProcessAction ("checkDisplayName")
    public String processCheckDisplayName(ActionContext actionContext) throws IOException {
        final String userModuleName = actionContext.getUserModuleName();
        CustomSettings settings = CustomSettings.getUserSettings(userModuleName);
        final String n = actionContext.getParameter("name");
        // Stops at the first bookmark whose display name equals the submitted name, so at most one
        // warning is sent; when nothing matches, nothing is sent.
        for(Bookmark b : settings.getBookmarks()) {
            if(b.getDisplayName().equals(n)) {
                actionContext.sendWarning(Constants.I18N, "validation.name.duplicated");
                break;
            }
        }
        return null;
    }

}
