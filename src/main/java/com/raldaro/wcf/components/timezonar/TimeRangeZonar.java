/*
 * Implements the view component behind the zonar, holding the current time range plus the zonar
 * start and range. It turns a selection action's request parameters into a new TimeRange in the
 * context. refreshTimeRange has to run before handleAction or getZonarTimeRange is relied on,
 * because the timeRange field starts null and is set only there, either from the configured
 * property or from the default last-N range. A selection stores the zonar bounds for the
 * delegate's next render and builds a range from the thumb positions. That is a last-N-minutes
 * range when the thumb end is NOW, otherwise a custom range between the two thumb instants, and it
 * is put under the generated selection key.
 */
package com.raldaro.wcf.components.timezonar;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRangeZonar extends AtomicViewComponent
{

    private static final Log LOG = LogFactory.getLog(TimeRangeZonar.class);

    /**
     * Request parameters read on selection; the thumb start and end are parsed as epoch
     * milliseconds, and the end may instead be the literal NOW.
     */
    private static final String ZONAR_START_PARAM = "ZONAR_START_PARAM";
    private static final String ZONAR_RANGE_PARAM = "ZONAR_RANGE_PARAM";
    private static final String THUMB_START_PARAM = "THUMB_START_PARAM";
    private static final String THUMB_END_PARAM = "THUMB_END_PARAM";

    static final String FLOW_ACTION = "FLOW_ACTION";

    private static final String NOW = "NOW";

    private static final String TIME_RANGE_PROPERTY = "timeRange";

    private TimeRange timeRange;

    /**
     * -1 means no bounds are stored; the delegate sends only positive values to the script.
     */
    private long zonarStartTime = -1;
    private long zonarRange = -1;

    private static final String TIME_RANGE="timeRange";

    public TimeRangeZonar( final BaseViewComponent.Builder builder )
    {
        super(builder);
    }


    @Nullable
    public Reaction handleAction(@NotNull final ActionContext actionContext,
                                 @Nullable final String action) throws IOException
    {
        if("selection".equals(action))
        {
            // A missing or non-numeric parameter makes Long.parseLong throw NumberFormatException
            // before anything is stored in the context.
            this.zonarStartTime = Long.parseLong(actionContext.getParameter( ZONAR_START_PARAM ));
            this.zonarRange = Long.parseLong(actionContext.getParameter( ZONAR_RANGE_PARAM ));
            // The new range gets granularity -2 unless the current range has -1, which is carried
            // over; the current range must already be set by refreshTimeRange.
            long granularity = -2L;
            if ( this.timeRange.getGranularity() == -1L ){
                granularity = -1L;
            }
            final Date startTime = new Date( Long.parseLong( actionContext.getParameter( THUMB_START_PARAM ) ));
            final String thumbEndParem = actionContext.getParameter( THUMB_END_PARAM );
            TimeRange newTimeRange;
            
            if ( NOW.equals(thumbEndParem))
            {
                // Measures from the thumb start to the action timestamp and truncates to whole
                // minutes, e.g. a start 150000 ms before the timestamp gives 2 minutes.
                final long millis = actionContext.getTimestamp().getTime().getTime() - startTime.getTime();
                final int minutes = (int) (millis / 60000);
                newTimeRange = new LastNTimeRange( LastNTimeRange.Unit.minute, minutes, granularity );
            }
            else
            {
                final Date endTime = new Date( Long.parseLong( actionContext.getParameter( THUMB_END_PARAM ) ));
                newTimeRange = new CustomTimeRange( startTime, endTime, granularity );
            }
            // Stores the new range under the view's generated selection key and returns the
            // configured selection reaction; other actions go to the parent.
            String contextKey = ContextUtils.getKeyForGeneratedContext( getView(), "selection", TIME_RANGE );
             actionContext.getContext().put(contextKey, newTimeRange);
            return getReaction( "selection" );
        }
        return super.handleAction(actionContext, action);
    }

    /**
     * Called by the delegate when it is created and on each view change.
     */
    void resetZonarBounderies()
    {
        this.zonarStartTime = -1l;
        this.zonarRange = -1l;
    }

    long getZonarStartTime()
    {
        return zonarStartTime;
    }

    long getZonarRange()
    {
        return this.zonarRange;
    }

    TimeRange getZonarTimeRange()
    {       
        return this.timeRange;
    }

    void refreshTimeRange( final ComponentContext componentContext)
    {
        // Cleared first so a failed evaluation, a null result or an unsupported value type ends at
        // the default range rather than keeping the previous one.
        this.timeRange = null;
        Object timeRangeValue = getConfiguration().get(TIME_RANGE_PROPERTY);
        if ( timeRangeValue instanceof RuntimeValue ){
            try
            {
                 this.timeRange = (TimeRange)((RuntimeValue)timeRangeValue).getValue( componentContext );
            } catch ( RuntimeValueException e )
            {
                LOG.error( "Could not evaluate time range property value ", e);
            }
        } else if ( timeRangeValue instanceof TimeRange ){
            this.timeRange = (TimeRange)timeRangeValue;
        }


        if ( this.timeRange == null ){
            this.timeRange = LastNTimeRange.getDefault();
        }
    }
}
