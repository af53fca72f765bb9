package com.raldaro.wcf.core.timerange;

import static org.junit.Assert.assertEquals;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.portal.PortalServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * After the program's start, the global time ranges are those of the home's global/time-ranges.xml, with the short
 * names that the page header's time range menu lists.
 */
public class TimeRangeManagerTest {

    @Test
    public void theStartLoadsTheHomesGlobalTimeRanges() throws Exception {
        PortalServer.start();
        List<String> ranges = new ArrayList<String>();
        for (TimeRange range : TimeRangeManager.getGlobalTimeRanges()) {
            ranges.add(range.encode() + " " + range.getShortName(Locale.US));
        }
        assertEquals(Arrays.asList("last:4.hour;auto 4h", "last:24.hour;auto 24h", "last:7.day;auto 7d"), ranges);
    }
}
