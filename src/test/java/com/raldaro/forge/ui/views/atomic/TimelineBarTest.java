/*
 * Tests how TimelineBar turns its objects into points on its time range. The bar gets a range,
 * closures for an object's time, state, duration and style, and two events, and the test reads the
 * client data. Times in it are relative to the range start, and an object whose style has no color
 * is left out.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.ViewTestHost;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class TimelineBarTest {
    @Test
    public void placesEachObjectFromTheRangeStartAndDropsThoseWithoutAColor() {
        ViewTestHost host = ViewTestHost.install();
        SimpleNamespace ns = ForgeTestTypes.namespace(StandardType.ROOT, "timelinetest");
        final StandardType event = ForgeTestTypes.type(ns, "Event", "at", "state");
        final StandardType style = ForgeTestTypes.type(ns, "Style", "color");
        TimelineBar bar = new TimelineBar(ForgeTestTypes.viewType(ns, "Timeline", "timeRange", "timelineObjects",
                "timeClosure", "durationClosure", "stateClosure", "styleClosure"), "timeline", host);

        // The range runs from 10000 to 70000 ms, so its relative end is 60000.
        bar.set("timeRange", new TimeRange(new Date(10000), new Date(70000)));
        bar.set("timeClosure", property("at"));
        bar.set("stateClosure", property("state"));
        // Every object lasts 2000 ms.
        bar.set("durationClosure", new Function() {
            public Object invoke(Object... arguments) {
                return 2000;
            }
        });
        // The style closure gets the object's state: only up gets green; down gets a style whose
        // color is null.
        bar.set("styleClosure", new Function() {
            public Object invoke(Object... arguments) {
                Writable s = new SimpleWritable(style);
                s.set("color", "up".equals(arguments[0]) ? Color.GREEN : null);
                return s;
            }
        });
        Writable up = new SimpleWritable(event);
        up.set("at", new Date(15000));
        up.set("state", "up");
        Writable down = new SimpleWritable(event);
        down.set("at", new Date(20000));
        down.set("state", "down");
        bar.set("timelineObjects", Arrays.<Structure>asList(up, down));

        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) bar.getClientData()).get("data");
        // timeEnd is 70000 - 10000 = 60000, taken from the range start.
        assertEquals(60000L, data.get("timeEnd"));
        List<?> points = (List<?>) data.get("points");
        // The down event's style has no color, so only the up event becomes a point.
        assertEquals(1, points.size());
        Map<?, ?> point = (Map<?, ?>) points.get(0);
        // The up event at 15000 starts at 15000 - 10000 = 5000 and ends at 5000 + 2000 = 7000.
        assertEquals(5000L, point.get("startTime"));
        assertEquals(7000L, point.get("endTime"));
    }

    /**
     * A closure that reads the named property of the structure passed as its first argument.
     */
    private static Function property(final String name) {
        return new Function() {
            public Object invoke(Object... arguments) {
                return ((Structure) arguments[0]).get(name);
            }
        };
    }
}
