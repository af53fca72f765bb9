/*
 * Renders the time range form of a TimeRangeFormViewComponent as HTML followed by a client-side
 * initialiser script, and records whether the form's calendar is expanded. On render it resolves
 * the component's configured time range against the render timestamp and converts it to concrete
 * start and end dates. Open-ended bounds are restored as TimeRange sentinels, and the dates and
 * granularity are handed to the component's shared TimeRangeForm before it renders. The form posts
 * a hidden _action of setTimeRange, and the script targets the guid-based element id ending in
 * _componentBody.
 */
package com.raldaro.wcf.components.timeform;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.timerange.TimeRangeForm;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class AjaxTimeRangeForm extends BaseAjaxDelegate<TimeRangeFormViewComponent> {

    public AjaxTimeRangeForm(final TimeRangeFormViewComponent viewComponent, final Container container) {
        super(viewComponent, container);
    }

    protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {

		TimeRange timeRange = viewComponent.getTimeRange(renderContext);

		// Turns a possibly relative range into fixed dates at the request's timestamp, so a last-N
		// range comes back as two concrete instants.
		SpecificTimeRange specificTR = timeRange.createTimeRange( renderContext.getTimestamp() );
		Date start = specificTR.getStart();
        Date end = specificTR.getEnd();

        // Concrete dates no longer show whether a bound was open-ended, so the original range type
        // is checked. A custom range starting at the earliest time or ending at NOW, and any
        // last-N range, get the sentinel dates back instead of computed instants.
        if ( timeRange instanceof CustomTimeRange){
            CustomTimeRange customTr = (CustomTimeRange) timeRange;
            if ( customTr.startsWithEarliestTime() ) {
                start = TimeRange.EARLIEST_START_DATE;
            }
			// This is a reference comparison, so only the TimeRange.NOW instance itself counts as
			// an open end.
			if ( customTr.getEnd() == TimeRange.NOW ){
                end = TimeRange.NOW;
            }
        } else if ( timeRange instanceof LastNTimeRange){
            end = TimeRange.NOW;
        }
		TimeRangeForm timeRangeForm = viewComponent.getTimeRangeForm();

		// Must run before render so the form draws the values computed above.
		timeRangeForm.setData( start, end, timeRange.getGranularity() );

        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();

        out.append("<div class=\"contents\">");
        timeRangeForm.render( renderContext );

		out.append( "<div style=\"display: none\"></div></div>");
        out.append("<div class=\"buttons\">");
        // The hidden _action field names setTimeRange as the action the submit button triggers.
        RenderUtils.renderHidden( out, "_action", "setTimeRange" );
		
		out.append( "<input name=\"submitBtn\" type=\"submit\" value=\"" )
		   .append(getI18n().getHtmlString( locale, "apply" ))
		   .append("\"/>")
		   .append( "</div>");

        
        Writer scriptOut = renderContext.getScriptOut();
        // Emits the client initialiser with the body element id, the component path and the
        // compact layout flag, e.g. new TimeRangeFormViewComponent('g1_componentBody', 'p',
        // {compactLayout:false});
        scriptOut.append("new TimeRangeFormViewComponent('").append( getGuid() ).append("_componentBody").append("', '").
                        append( path ).append( "', {compactLayout:" ).append(Boolean.toString( timeRangeForm.isCompactLayout())).append("});\n");

    }
    
    

    @ProcessAction("calendarExpanded")
    public String processCalendarExpandedAction( @NotNull ActionContext actionContext ){
    	
    	// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
    	// different state parameter collapses the calendar.
    	boolean state = Boolean.valueOf( actionContext.getParameter( "state"));
        viewComponent.getTimeRangeForm().setCalendarExpanded( state );
        return null;
    }


}
