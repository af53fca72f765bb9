package com.raldaro.wcf.components.renderer.other;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The header of the sample's report builder (system:sample.10), given the text "Items of {@timeRange}" as its editor
 * stores it (PageDecoration.processTextMarkers), shows the page's time range through the renderer that the global option
 * default_report_builder_timerange_renderer names (system:sample.23, a wcf.time-range renderer): its dates up to "Now".
 */
public class TimeRangeRendererTest {

    @Test
    public void theReportHeaderShowsThePagesTimeRange() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.10");
        Module module = ModuleManager.getModule("system:sample");
        ((CompositeView) module.getView("10")).getWindow("header").getView().getConfiguration()
                .set("center", PageDecoration.processTextMarkers("Items of {@timeRange}", module));
        String builder = PortalViews.path(page, "new ReportBuilder");
        String root = builder.substring(0, builder.indexOf("/0/"));
        PortalViews.fragment(cookie, "/fragment" + root + "/0", "_action=setTimeRange&timeRange=0");
        page = PortalViews.fragment(cookie, "/page" + root, null);
        String header = page.substring(page.indexOf("<td class=\"center\">Items of "));
        assertTrue(header, header.substring(0, header.indexOf("</td>")).contains(" - Now"));
    }
}
