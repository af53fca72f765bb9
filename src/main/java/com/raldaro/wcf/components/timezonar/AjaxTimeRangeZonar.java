/*
 * Acts as the Ajax delegate for TimeRangeZonar, rendering either a plain label or a client-side
 * zonar widget and relaying the zonar's selection action. Each render first refreshes the
 * component's time range from configuration. Read-only contexts get a centred absolute-time label;
 * others get a script call carrying the range bounds, the current time, whether the range ends at
 * now, and the preferred size. The component's zonar bounds are reset on construction and on every
 * view change. They are passed back to the script only on the first render after a selection, as
 * tracked by the actionExecuted flag.
 */
package com.raldaro.wcf.components.timezonar;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.util.TimeRangeRenderUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public class AjaxTimeRangeZonar extends BaseAjaxDelegate<TimeRangeZonar> {

    private static final String SHOW_INFO_LABEL_PROPERTY = "showInfoLabel";
	/**
	 * Set by processSelection and cleared by the next script render, so the stored zonar bounds
	 * are emitted once per selection.
	 */
	private boolean actionExecuted;

    public AjaxTimeRangeZonar(final TimeRangeZonar viewComponent, final Container container) {
        super(viewComponent, container);
        // Starts both zonar bounds at -1, so none are emitted until a selection stores positive
        // values.
        viewComponent.resetZonarBounderies();
    }

    @Override
    public void viewChanged(@NotNull final ViewEvent viewEvent) {
        super.viewChanged(viewEvent);
        // A view change discards the bounds left by an earlier selection.
        viewComponent.resetZonarBounderies();
    }

    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        
        // Must come before getZonarTimeRange, whose field is set only by this call and is null
        // before the first render.
        viewComponent.refreshTimeRange( renderContext );
        TimeRange timeRange =viewComponent.getZonarTimeRange(); 

        if (renderContext.isReadOnly()) {
            String timeRangeLabel = TimeRangeRenderUtils.getTimeRangeInfoLabel(timeRange, renderContext, TimeRangeRenderUtils.Style.absolute, true, false);
            Writer out = renderContext.getOut();
            out.append("<div style=\"text-align: center\">");
            out.append(timeRangeLabel);
            out.append("</div>");
        } else {
            Calendar now = renderContext.getTimestamp();
            // Resolves the range to concrete start and end instants at the render timestamp.
            SpecificTimeRange specificTimeRange = timeRange.createTimeRange(now);
            renderScripts(renderContext, specificTimeRange);
        }
    }

    @ProcessAction("selection")
    public String processSelection(@NotNull final ActionContext actionContext) throws IOException {
        // Setting the flag before delegating makes the next script render include the zonar bounds
        // stored by the selection.
        actionExecuted = true;
        return this.processFlowAction( actionContext, "selection" );
    }


    private void renderScripts(RenderContext renderContext, SpecificTimeRange specificTimeRange) throws IOException {
        // render scripts
        Writer scriptWriter = renderContext.getScriptOut();

        Calendar now = renderContext.getTimestamp();
        long startTime = specificTimeRange.getStart().getTime();
        long endTime = specificTimeRange.getEnd().getTime();
        long currentTime = now.getTimeInMillis();
        // True when the configured range runs up to the present rather than ending at a fixed
        // instant.
        boolean thumbPinnedToNow = viewComponent.getZonarTimeRange().endsWithNow();

        ConfigDataObject config = getConfiguration();
        ComponentSizing sizing = (ComponentSizing) config.get( "sizing" );
        // Checked only when JVM assertions are enabled; sizing supplies the preferred width and
        // height passed to the script.
        assert sizing != null : "The value of sizing should not be null";

        // Positional arguments are the body id and path, then start, end and the current time in
        // epoch milliseconds, the pinned flag, and width and height, e.g. new
        // TimeRangeZonar('g_componentBody', '/p', 1000,5000,6000,true,400,60, {disabled:false});
        scriptWriter.append("new TimeRangeZonar('").append( getGuid() ).append("_componentBody").append("', '").
                append( getPath() ).append( "', ").
                append( String.valueOf( startTime )).append(",").append( String.valueOf( endTime )).append(",").
                append( String.valueOf( currentTime )).append(",").append( String.valueOf( thumbPinnedToNow )).append(",").
                append( String.valueOf( sizing.getPreferredWidth() )).append(",").append( String.valueOf( sizing.getPreferredHeight())).append(", {");

        // renderScripts is called only from the non-read-only branch, so this writes false.
        scriptWriter.append("disabled:").append(String.valueOf( renderContext.isReadOnly() ));

        if(config.getBoolean(SHOW_INFO_LABEL_PROPERTY)){
            scriptWriter.append(", showInfoLabel:true");
        }

		// The flag is reset first so renders without a new selection leave the bounds out; each
		// bound is written only when positive, so the -1 reset value is never sent.
		if ( actionExecuted ){
			actionExecuted = false;
			if ( viewComponent.getZonarStartTime() > 0 ){
				scriptWriter.append(", startZonarRangeMillis:");
				scriptWriter.append( String.valueOf( viewComponent.getZonarStartTime() ));
			}
			if ( viewComponent.getZonarRange() > 0 ){
				scriptWriter.append(", zonarRangeMillis:");
				scriptWriter.append( Long.toString( viewComponent.getZonarRange() ));
			}
		}

        scriptWriter.append("});\n");
    }

}
