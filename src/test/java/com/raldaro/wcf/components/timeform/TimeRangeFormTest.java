package com.raldaro.wcf.components.timeform;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The time range form of the sample module's view system:sample.13: it shows its configured range, 1/1/26 to 1/2/26, and its
 * calendarExpanded action opens the calendars on the next render. Its Apply parses the dates it shows and hands the range to
 * the page through the view's selection flow, whose header then shows it. Its granularity list names each option's count.
 */
public class TimeRangeFormTest {

    @Test
    public void theFormShowsItsRangeAndOpensItsCalendars() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.13");
        assertTrue(page, page.contains("name=\"customStartDate\" id=\"input_customStartDate\" size=\"12\" value=\"1/1/26\""));
        assertTrue(page, page.contains("name=\"customEndDate\" id=\"input_customEndDate\" size=\"12\" value=\"1/2/26\""));
        assertTrue(page, page.contains("_toggledElement\" style=\" display: none;\""));

        String form = PortalViews.path(page, "new TimeRangeFormViewComponent");
        PortalServer.request("/fragment" + form, cookie, "_action=calendarExpanded&state=true").getResponseCode();
        page = PortalViews.fragment(cookie, "/page" + form.substring(0, form.indexOf("/0/")), null);
        assertTrue(page, page.contains("_toggledElement\" style=\" \""));
    }

    @Test
    public void applyParsesTheFormsDatesAndRunsTheSelectionFlow() throws Exception {
        String cookie = PortalServer.signIn();
        String form = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.13"), "new TimeRangeFormViewComponent");
        String applied = PortalViews.fragment(cookie, form, "_action=setTimeRange&customStartDate=2/1/26"
                + "&customStartTime=10:00:00+AM&customEndDate=2/2/26&customEndTime=10:00:00+AM&customGranularitySelect=-1");
        assertTrue(applied, applied.contains("<timeRangeMenu>") && !applied.contains("No flow handles the action"));
        assertTrue(applied, applied.contains("<span id=\"timeRangeLabel\">Sunday, February 1, 2026  10:00 AM - 10:00 AM  24 hours</span>"));
    }

    @Test
    public void theGranularityOptionsNameTheirCounts() throws Exception {
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.13");
        assertTrue(page, page.contains("<option value=\"300000\" >5 minutes</option>")
                && page.contains("<option value=\"14400000\" >4 hours</option>"));
    }
}
