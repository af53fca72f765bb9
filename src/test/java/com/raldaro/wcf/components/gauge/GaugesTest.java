package com.raldaro.wcf.components.gauge;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The sample's cylinder, pulse and bar gauges (system:sample.130-132) on the stored host gauge-host, whose cpu metric is
 * read through the views' context: the cylinder shows the current average against its maximum, the pulse gauge's arrow
 * comes as a fragment, the bar gauge scales the value between the metric's minimum and maximum and a picked bar runs its
 * action; the cylinder and the pulse gauge print as PDF.
 */
public class GaugesTest {

    @Test
    public void theGaugesShowTheStoredMetricAndPrint() throws Exception {
        String cookie = PortalServer.signIn();
        String cylinder = PortalViews.page(cookie, "system:sample.130");
        assertTrue(cylinder, cylinder.contains("width=\"100\" height=\"200\" alt=\"42.5%\""));

        String pulse = PortalViews.page(cookie, "system:sample.131");
        int start = pulse.indexOf("'/", pulse.indexOf("new PulseGauge(")) + 1;
        HttpURLConnection arrow = PortalServer.request("/fragment" + pulse.substring(start, pulse.indexOf('\'', start)) + "?_part=arrow", cookie, null);
        assertTrue(arrow.getContentType(), arrow.getContentType().startsWith("image/png"));

        String bar = PortalViews.page(cookie, "system:sample.132");
        assertTrue(bar, bar.contains("[{v:0.65,m:'',b:[0.2,0.6]}]"));
        String answer = PortalViews.fragment(cookie, "/fragment" + PortalViews.path(bar, "new BarGauge("), "_action=barSelection&bar=cpu");
        assertTrue(answer, answer.contains("class=\"barLabel\">CPU</div>"));

        PortalViews.pdf("system:sample.130");
        PortalViews.pdf("system:sample.131");
    }
}
