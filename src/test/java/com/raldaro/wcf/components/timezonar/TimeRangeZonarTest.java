package com.raldaro.wcf.components.timezonar;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The time range zonar of the sample module (view 186): its track spans the configured time range, and a selection
 * dragged on it is drawn back with the zonar's new bounds.
 */
public class TimeRangeZonarTest {

    @Test
    public void aSelectionMovesTheZonar() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.186");
        assertThat(page, containsString("', 1767268800000,1767355200000,"));
        String zonar = PortalViews.path(page, "new TimeRangeZonar(");
        String answer = PortalViews.fragment(cookie, "/fragment" + zonar, "_action=selection&ZONAR_START_PARAM=1767268800000"
                + "&ZONAR_RANGE_PARAM=86400000&THUMB_START_PARAM=1767300000000&THUMB_END_PARAM=1767310000000");
        assertThat(answer, containsString("startZonarRangeMillis:1767268800000, zonarRangeMillis:86400000}"));
    }
}
