/*
 * Writes the page header markup and the script that sets it up on the client, in one of two
 * layouts. canRenderMenu picks the layout. When it is true, the script builds a PageHeader from
 * config flags, the concrete time range and the list of available ranges, and the markup is a div
 * holding the breadcrumb history, the time range label and the reports menu. Otherwise a
 * BreadcrumbTrail call and a two-column table with a plain timestamp label are written. The dock
 * and setCurrentTab actions write values into config, and the next render reads them back into the
 * PageHeader arguments.
 */
package com.raldaro.wcf.portal.components.header;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.RootViewComponent;
import com.raldaro.wcf.portal.WindowHistory;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class AdvancedHeader extends ViewComponentHeader {

    /**
     * Looked up once when the class loads and shared by every instance; renderReportMenu uses it
     * to decide whether the reports entry appears.
     */
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);

    private final String parentPath;
    /**
     * Holds the "docked" and "currentTab" values. The two process actions write them and render
     * reads them.
     */
    private final ConfigDataObject config;

    public AdvancedHeader(@NotNull String parentPath,
                          @NotNull String id,
                          @NotNull WindowHistory history,
                          @NotNull ConfigDataObject config) {
        super(id, history);
        this.parentPath = parentPath;
        this.config = config;
    }

    public void render(@NotNull final RenderContext renderContext) throws IOException {
        Writer scriptOut = renderContext.getScriptOut();
        Writer out = renderContext.getOut();

        // True only when not printing, history has a current root and its view allows the time
        // range menu, so the advanced layout can rely on a non-null current root.
        if (canRenderMenu(renderContext)) {
            RootComponent rootComponent = history.getCurrent();
            assert rootComponent != null : "rootComponent shouldn't be null";
            RootViewComponent rootViewComponent = rootComponent.getRootViewComponent();
            Locale locale = renderContext.getLocale();
            // Argument order is element id, parentPath, this header's id, root id, three booleans,
            // docked, currentTab, the time range object, then the range array. docked is appended
            // unquoted, so its string form becomes a literal in the script. currentTab is escaped
            // and quoted.
            scriptOut.append("new PageHeader('pageHeader', '").append(parentPath)
                .append("', '").append(id).append("', '").append(rootComponent.getId()).append("', ")
                .append(String.valueOf(rootViewComponent.isCustomTimeRangeAllowed())).append(", ")
                .append(String.valueOf(rootViewComponent.hasMetric())).append(", ")
                .append(String.valueOf(rootViewComponent.hasEvents())).append(", ")
                .append(config.getString("docked"))
                .append(", '").append(StringEscapeUtils.escapeJavaScript(config.getString("currentTab"))).append("', ");
            // Writes the time range object straight into scriptOut, between the comma above and
            // the array that follows.
            renderTimeRangeParameters(renderContext);
            scriptOut.append(", [");
            List<TimeRange> ranges = rootViewComponent.getTimeRanges();
            // An explicit iterator lets the separator go only between entries: three ranges give
            // "{..}, {..}, {..}" and an empty list gives "[]".
            for (Iterator<TimeRange> it = ranges.iterator(); it.hasNext(); ) {
                TimeRange timeRange = it.next();
                scriptOut.append("{label:'");
                // A range ending now is listed by its short name and marked quick:true. Any other
                // range gets its full name and no flag.
                if (timeRange.endsWithNow()) {
                    scriptOut.append(StringEscapeUtils.escapeJavaScript(timeRange.getShortName(locale))).append("', quick:true");
                } else {
                    scriptOut.append(StringEscapeUtils.escapeJavaScript(timeRange.getName(locale))).append("'");
                }
                scriptOut.append("}");
                if (it.hasNext()) {
                    scriptOut.append(", ");
                }
            }
            // Closes the array and the constructor call. The newline separates it from later
            // script statements.
            scriptOut.append("])\n");

            out.append("<div id=\"pageHeader\"><div class=\"history\">");
            renderHistory(renderContext);
            out.append("</div>");

            out.append("<div class=\"actionContainer\">");
            out.append("<span id=\"timeRangeMenu\">");
            // Writes the label markup directly, without renderZonarUpdate, because the constructor
            // call above already received the same time range parameters.
            renderAdvancedTimeRangeMenu(renderContext, rootComponent);
            out.append("</span>");
            renderReportMenu(renderContext);
            out.append("</div><div class=\"panel popup\"></div></div>");
        } else {
            // Fallback layout for print format or for views that hide the time range menu.
            scriptOut.append("BreadcrumbTrail.inNormalHeader('pageHeader', '").append(parentPath).append("')\n");

            out.append("<table id=\"pageHeader\" cellspacing=\"0\"")
                .append(" cellpadding=\"0\" width=\"100%\">")
                .append("<colgroup span=\"2\" width=\"50%\"/>")
                .append("<tr>").append("<td class=\"history\">");
            renderHistory(renderContext);
            out.append("</td><td>");
            out.append("<div class=\"actionContainer\">");
            // canRenderMenu is false in this branch, so this call writes the plain timestamp label
            // from PageHeaderUtils.
            renderTimeRangeMenu(renderContext);
            renderReportMenu(renderContext);
            out.append("</div>");
            out.append("</td></tr></table>");
        }
    }

    /**
     * Writes nothing unless the current container is a HistoryFrame that allows the reports menu
     * and the user holds at least one of the three report permissions.
     */
    private void renderReportMenu(@NotNull final RenderContext renderContext) throws IOException {
        if (!canRenderReportsMenu()) {
            return;
        }
        // Any one of the three permissions is enough to show the menu.
        if (!AUTHORIZATION_SERVICE.checkPermission("createReport")
            && !AUTHORIZATION_SERVICE.checkPermission("runReport")
            && !AUTHORIZATION_SERVICE.checkPermission("manageReport")) {
            return;
        }

        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // The label is fetched already HTML-formatted and is used both as the image title and as
        // the visible text.
        String createReport = Constants.I18N.getHtmlString(locale, "reports");
        out.append("<span class=\"verticalSeparator\" style=\"margin: 0pt 8px;\"></span>");
        // The click handler receives the fixed key "wcf.createReport", parentPath and the number
        // 2.
        out.append("<span id=\"reportAction\" onclick=\"PageHeader.showReportsPopup(this, '")
            .append("wcf.createReport").append("', '").append(parentPath).append("', 2)\">");
            out.append("<span class=\"label\">")
            .append("<img class=\"timeRangeToggle\" src=\"").append(renderContext.getContextPath())
            .append(renderContext.getTheme().getRequestUrl()).append("/images/report/reports")
            .append(renderContext.getUserAgent().getImageExt()).append("\" width=\"11\" height=\"11\" alt=\"\" title=\"")
            .append(createReport)
            .append("\" onclick=\"\"/>");
        out.append("<span id=\"reportMenuLabel\">").append(createReport)
            .append("</span></span><span class=\"button\"></span></span>");
    }

    /**
     * In the advanced case the label markup is followed by a script call that pushes the current
     * time range to the client. Otherwise only the timestamp label is written.
     */
    public void renderTimeRangeMenu(@NotNull final RenderContext renderContext) throws IOException {
        if (canRenderMenu(renderContext)) {
            RootComponent rootComponent = history.getCurrent();
            assert rootComponent != null : "rootComponent shouldn't be null";
            renderAdvancedTimeRangeMenu(renderContext, rootComponent);
            renderZonarUpdate(renderContext);
        } else {
            PageHeaderUtils.renderTimeRangeMenu(renderContext);
        }
    }

    public void renderTimeRangeLabel(@NotNull RenderContext renderContext,
                                     @NotNull RootComponent rootComponent) throws IOException {
        // Writes the base label first. The update script is added only when the time range menu is
        // allowed.
        super.renderTimeRangeLabel(renderContext, rootComponent);
        if (canRenderMenu(renderContext)) {
            renderZonarUpdate(renderContext);
        }
    }

    @ProcessAction("dock")
    public String processDock(ActionContext actionContext) {
        // docked becomes true whenever the parameter is present, whatever its value, and false
        // when it is absent. Returning null means no follow-up is requested.
        config.set("docked", actionContext.getParameter("docked") != null);
        return null;
    }

    @ProcessAction("setCurrentTab")
    public String processSetCurrentTab(ActionContext actionContext) throws IOException {
        // Stores the id parameter as given. render later escapes it into the PageHeader call.
        config.set("currentTab", actionContext.getParameter("id"));
        return null;
    }

    // <editor-fold defaultstate="collapsed" desc="Render History">
    private void renderHistory(@NotNull final RenderContext renderContext) throws IOException {
        String themePath = renderContext.getTheme().getRequestUrl();
        String contextPath = renderContext.getContextPath();
        String imageExt = renderContext.getUserAgent().getImageExt();
        Locale locale = renderContext.getLocale();

        Writer out = renderContext.getOut();
        List<RootComponent> current = history.getCurrentHistory();
        int count = current.size();
        int index = 0;
        for (RootComponent rootComponent : current) {
            // The last entry is tested first, so in a one-entry history index 0 is shown as the
            // current page, not as a link.
            if (index == count - 1) {
                AjaxDelegate delegate = rootComponent.getAjaxDelegate();
                out.append("<span id=\"").append(delegate.getGuid()).append("_componentTitle").append("\" class=\"currentPage\">");
                renderComponentTitle(renderContext, delegate);
                out.append("</span>");
            } else if (index == 0 || index == count - 2) {
                out.append("<a href=\"#\" wcf:history=\"").append(rootComponent.getId()).append("\">");
                if (index == 0) {
                    renderTop(out, contextPath, themePath, imageExt);
                }
                renderComponentTitle(renderContext, rootComponent.getAjaxDelegate());
                out.append("</a>");
                renderSeparator(out, contextPath, themePath, imageExt);
            } else if (index == 1) {
                out.append("<span class=\"menu\" title=\"").append(Constants.I18N.getHtmlString(locale, "showHistory")).append("\">&hellip;</span>");
                renderSeparator(out, contextPath, themePath, imageExt);
            }

            index++;
        }

        // Lists entries 1 to count - 3, the ones hidden behind the ellipsis. With four entries
        // only index 1 is listed.
        if (count > 3) {
            out.append("<ul class=\"popupMenu\">");
            for (int i = 1; i < count - 2; i++) {
                RootComponent rootComponent = current.get(i);
                out.append("<li wcf:history=\"").append(rootComponent.getId()).append("\">");
                renderComponentTitle(renderContext, rootComponent.getAjaxDelegate());
                out.append("</li>");
            }
            out.append("</ul>");
        }
    }

    private static void renderComponentTitle(RenderContext renderContext, AjaxDelegate delegate) throws IOException {
        // The delegate's view component is pushed while its title renders and popped afterwards,
        // so the title is rendered against that component.
        renderContext.pushViewComponent(delegate.getViewComponent());
        delegate.renderTitle(renderContext, false);
        renderContext.popViewComponent();
    }

    private static void renderTop(Writer out, String contextPath, String themePath, String imageExt)
        throws IOException {
        out.append("<img src=\"").append(contextPath).append(themePath).append("/images/breadcrumbs/top").append(imageExt)
            .append("\" alt=\"\" width=\"9\" height=\"9\"/> ");
    }

    private static void renderSeparator(Writer out, String contextPath, String themePath, String imageExt)
        throws IOException {
        out.append("<img src=\"").append(contextPath).append(themePath).append("/images/breadcrumbs/separator").append(imageExt)
            .append("\" alt=\"\" class=\"separator\" width=\"4\" height=\"7\"/>");
    }
    // </editor-fold>

    private void renderAdvancedTimeRangeMenu(RenderContext renderContext,
                                             @NotNull RootComponent rootComponent) throws IOException {
        Writer out = renderContext.getOut();
        ViewComponent topLevelComponent = rootComponent.getViewComponent();
        TimeRange current = topLevelComponent.getTimeRange();

        out.append("<span class=\"label\">");
        // advanced is true, so the icon gets a wcf:action attribute instead of an inline onclick
        // script.
        renderIcon(renderContext, rootComponent, current, true);
        out.append("<span id=\"timeRangeLabel\">")
            .append(StringEscapeUtils.escapeHtml(getTimeRangeLabel(renderContext, topLevelComponent)))
            .append("</span></span><span class=\"button\"></span>");
    }

    private static void renderZonarUpdate(RenderContext renderContext) throws IOException {
        Writer writer = renderContext.getScriptOut();
        // Emits PageHeader.updateTimeRange with the same parameter object that the PageHeader
        // constructor receives.
        writer.append("PageHeader.updateTimeRange('pageHeader', ");
        renderTimeRangeParameters(renderContext);
        writer.append(")\n");
    }

    private static void renderTimeRangeParameters(RenderContext renderContext) throws IOException {
        TimeRange timeRange = renderContext.getTimeRange();
        Calendar timestamp = renderContext.getTimestamp();
        TimeZone timeZone = renderContext.getTimeZone();
        // Resolves the context's time range against the context timestamp into concrete start and
        // end instants in epoch milliseconds.
        SpecificTimeRange specificTimeRange = timeRange.createTimeRange(timestamp);
        long start = specificTimeRange.getStart().getTime();
        long end = specificTimeRange.getEnd().getTime();

        Writer scriptOut = renderContext.getScriptOut();
        // Offsets are taken separately at start and at end, so a range that crosses a
        // daylight-saving change gets two offsets that differ, for example by 3600000 ms.
        scriptOut.append('{')
            .append("start:").append(String.valueOf(start)).append(", ")
            .append("startOffset:").append(String.valueOf(timeZone.getOffset(start))).append(", ")
            .append("end:").append(String.valueOf(end)).append(", ")
            .append("endOffset:").append(String.valueOf(timeZone.getOffset(end))).append(", ")
            .append("now:").append(String.valueOf(timestamp.getTimeInMillis())).append(", ")
            .append("startsWithEarliest:").append(String.valueOf(timeRange.startsWithEarliestTime())).append(", ")
            .append("endsWithNow:").append(String.valueOf(timeRange.endsWithNow())).append(", ")
            .append("granularity:").append(String.valueOf(timeRange.getGranularity()))
            .append('}');
    }
}
