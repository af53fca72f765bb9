/*
 * Base class of the header components: it holds the window history and answers whether the time
 * range and reports menus can be shown. For a view that allows the time range menu, the label is
 * the real-time range text for a monitor view with a positive refresh interval when no descendant
 * refreshes faster, and the absolute range text for any other view with no refreshing monitor
 * descendant. A generic localized label is used when neither case applies. When the view is absent
 * or hides the menu, the plain timestamp from PageHeaderUtils is used. It also writes the monitor
 * or diagnostic toggle icon in an action-attribute form or an inline-script form.
 */
package com.raldaro.wcf.portal.components.header;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.WindowHistory;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.util.PortalActionScriptHandler;
import com.raldaro.wcf.portal.util.TimeRangeRenderUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ViewComponentHeader extends AbstractComponent {

    /**
     * Source of the current root component and breadcrumb entries. Subclasses read it on every
     * render.
     */
    protected final WindowHistory history;

    /**
     * For headers that take no id of their own.
     */
    protected ViewComponentHeader(@NotNull WindowHistory history) {
        this(null, history);
    }

    protected ViewComponentHeader(@Nullable String id, @NotNull WindowHistory history) {
        super(id);
        this.history = history;
    }

    public abstract void renderTimeRangeMenu(@NotNull RenderContext renderContext) throws IOException;

    public void renderTimeRangeLabel(@NotNull RenderContext renderContext,
                                     @NotNull RootComponent rootComponent) throws IOException {
        // Writes the label without escaping.
        renderContext.getOut().append(getTimeRangeLabel(renderContext, rootComponent.getViewComponent()));
    }

    @NotNull
    protected String getTimeRangeLabel(@NotNull RenderContext renderContext, @NotNull ViewComponent topLevelView) {
        View view = topLevelView.getView();
        String timeLabel = null;

        if (view != null && view.getShowTimeRangeMenu()) {
            String userModuleName = renderContext.getUserModuleName();
            int refresh = view.getRefreshInterval(userModuleName);
            if (view.hasPurpose(View.Purpose.monitor) && refresh > 0) {
                // The recursion first tests the top view itself, but its interval equals refresh
                // and so is not smaller. Only faster descendants can block the real-time label.
                if (!doChildrenHaveSmallerRefreshInterval(topLevelView, view, userModuleName, refresh)) {
                    timeLabel = getTimeLabelText(renderContext, TimeRangeRenderUtils.Style.real);
                }
            } else if (!doesViewHasMonitorChildren(topLevelView, view, userModuleName)) {
                timeLabel = getTimeLabelText(renderContext, TimeRangeRenderUtils.Style.absolute);
            }
        } else {
            timeLabel = PageHeaderUtils.getTimeRangeLabel(renderContext);
        }
        // A null label means a refreshing descendant conflicts with the top view, so the localized
        // "timeRangeMenu" text is shown instead.
        return timeLabel != null ? timeLabel : Constants.I18N.getString(renderContext.getLocale(), "timeRangeMenu");
    }

    protected boolean canRenderMenu(RenderContext renderContext) {
        if (!renderContext.isPrintFmt()) {
            RootComponent rootComponent = history.getCurrent();
            if (rootComponent != null) {
                View view = rootComponent.getViewComponent().getView();
                // A missing view counts the same as one that hides the time range menu.
                if (view != null && view.getShowTimeRangeMenu()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean canRenderReportsMenu() {
        RootComponent rootComponent = history.getCurrent();
        if (rootComponent != null) {
            Container container = rootComponent.getContainer();
            // Any other kind of container, or no current root, means no reports menu.
            return container instanceof HistoryFrame
                && ((HistoryFrame) container).canRenderReportsMenu();
        }
        return false;
    }

    private static String getTimeLabelText(@NotNull RenderContext renderContext,
                                           @NotNull TimeRangeRenderUtils.Style style) {
        TimeRange timeRange = renderContext.getTimeRange();
        return TimeRangeRenderUtils.getTimeRangeInfoLabel(timeRange, renderContext, style, false, false);
    }

    /**
     * Depth-first search. A component whose view is null is skipped along with its whole subtree,
     * and the first strictly smaller positive interval ends the search.
     */
    private static boolean doChildrenHaveSmallerRefreshInterval(@NotNull ViewComponent viewComponent,
                                                                @NotNull View view,
                                                                @NotNull String userModuleName,
                                                                int currentRefreshInterval) {
        if (view.hasPurpose(View.Purpose.monitor)) {
            int seconds = view.getRefreshInterval(userModuleName);
            if (seconds > 0 && seconds < currentRefreshInterval) {
                return true;
            }
        }
        Collection<ViewComponent> viewComponents = viewComponent.getComponents();
        for (ViewComponent vc : viewComponents) {
            View v = vc.getView();
            if (v != null) {
                boolean resultValue = doChildrenHaveSmallerRefreshInterval(vc, v, userModuleName,
                        currentRefreshInterval);
                if (resultValue) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same traversal as above. It stops at the first monitor view with a positive refresh
     * interval, counting the starting view itself.
     */
    private static boolean doesViewHasMonitorChildren(
            @NotNull ViewComponent viewComponent,
            @NotNull View view,
            @NotNull String userModuleName) {
        if (view.hasPurpose(View.Purpose.monitor)) {
            int seconds = view.getRefreshInterval(userModuleName);
            if (seconds > 0) {
                return true;
            }
        }
        Collection<ViewComponent> viewComponents = viewComponent.getComponents();
        for (ViewComponent vc : viewComponents) {
            View v = vc.getView();
            if (v != null) {
                boolean resultValue = doesViewHasMonitorChildren(vc, v, userModuleName);
                if (resultValue) {
                    return true;
                }
            }
        }

        return false;
    }

    protected static void renderIcon(RenderContext renderContext,
                                     RootComponent rootComponent,
                                     TimeRange current, boolean advanced) throws IOException {
        String path = rootComponent.getPath();
        // The range counts as monitoring when it includes the root's timestamp. That picks the
        // monitor image, tooltip and freeze action; otherwise it uses the diagnostic ones with the
        // thaw action.
        boolean monitor = current.includesNow(rootComponent.getTimestamp());
        String contextPath = renderContext.getContextPath();
        Locale locale = renderContext.getLocale();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();
        Writer out = renderContext.getOut();
        String name = monitor ? "monitor" : "diagnostic";
        String title = Constants.I18N.getString(locale,
            monitor ? "timeRangeTooltipMonitor" : "timeRangeTooltipDiagnostic");
        String action = monitor ? "freezeTimeRange" : "thawTimeRange";

        out.append("<img src=\"").append(contextPath).append(themePath).append("/images/timerange/").append(name).append(imageExt)
            .append("\" width=\"11\" height=\"11\" alt=\"\" title=\"").append(title)
                .append("\" class=\"timeRangeToggle");

        // In advanced form the action name goes into a wcf:action attribute. Otherwise a portal
        // action script for the root's path is rendered inline as the onclick handler.
        if (advanced) {
            out.append("\" wcf:action=\"").append(action);
        } else {
            out.append("\" onclick=\"");
            new PortalActionScriptHandler(ActionScriptHandler.Type.normal, path, action).render(out);
        }
        out.append("\"/>");
    }
}
