/*
 * Loads the global list of time ranges once, during class initialization, by reading a definition
 * from the persistence service's "global" area and unmarshalling it with a JiBX serializer.
 * getGlobalTimeRanges then returns that same list to every caller. If reading or unmarshalling
 * fails, the error is logged and the list stays empty.
 */
package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.JiBXException;

public class TimeRangeManager
{
    private static final String TIME_RANGE_DEFINITION = "time-ranges.xml";
    private static final PersistenceService persistenceService = Registry.getInstance(PersistenceService.class);
    private static final JiBXSerializer serializer = new JiBXSerializer(TimeRangeList.class);
    private static final Log LOG = LogFactory.getLog(TimeRangeManager.class);

    /**
     * Starts as an immutable empty list, so callers still get a non-null list when loading fails.
     */
    private static List<TimeRange> timeRanges = Collections.emptyList();

    static
    {
        loadGlobalTimeRanges();
    }

    private TimeRangeManager()
    {
    }

    @SuppressWarnings({"unchecked"})
    public static List<TimeRange> getGlobalTimeRanges()
    {
      return timeRanges;
    }

    private static void loadGlobalTimeRanges()
    {
        try
        {
            InputStream is = persistenceService.get("global", TIME_RANGE_DEFINITION);
            // The list is assigned only after a successful load, so a failure leaves the empty
            // list in place.
            @SuppressWarnings({"unchecked"})
            List<TimeRange> tmp = (List<TimeRange>)serializer.load("Global Time Ranges", is);
            timeRanges = tmp;
        }
        catch (IOException e)
        {
            // Neither catch rethrows, so class initialization still succeeds and the manager
            // serves the empty list.
            LOG.error("failed to find global time range definition: " + TIME_RANGE_DEFINITION, e);
        }
        catch (JiBXException e)
        {
            LOG.error("failed to load global time range definition: " + TIME_RANGE_DEFINITION, e);
        }
    }

}
