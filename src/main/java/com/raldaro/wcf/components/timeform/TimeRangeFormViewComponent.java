/*
 * Manages a view component that owns one TimeRangeForm and stores the form's submitted value as a
 * time-range selection in the context. The configured timeRange property and the compactLayout
 * flag are read at construction and again on each view-configuration reload. The timeRange
 * property may be a fixed TimeRange or a RuntimeValue evaluated per context. When a selection
 * action is defined, the context is seeded with the configured range under the generated selection
 * key, and a later action overwrites that key with the form's value. getTimeRange falls back to
 * the default last-N range whenever no range results, so it never returns null.
 */
package com.raldaro.wcf.components.timeform;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.portal.components.timerange.TimeRangeForm;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRangeFormViewComponent extends AtomicViewComponent {

    private static final Log LOG = LogFactory.getLog(TimeRangeFormViewComponent.class);

    private static final String TIME_RANGE="timeRange";
    private static final String TIME_RANGE_PROPERTY = "timeRange";
    private static final String COMPACT_LAYOUT_PROPERTY = "compactLayout";

    /**
     * Created once per component with the guid-based body id; the Ajax delegate fills it with data
     * and renders it.
     */
    private final TimeRangeForm timeRangeForm;

    /**
     * Raw timeRange property, stored unevaluated; only a RuntimeValue or a TimeRange is used by
     * getTimeRange, and any other value yields the default range.
     */
    private Object timeRangeValue;

    public TimeRangeFormViewComponent(BaseViewComponent.Builder builder) {
        super(builder);
        // Must exist before loadConfiguration, which writes the compact-layout flag into it.
        timeRangeForm = new TimeRangeForm( getGuid() + "_componentBody" );

        loadConfiguration();
    }

    public TimeRangeForm getTimeRangeForm() {
        return timeRangeForm;
    }

    public boolean needsMargins() {
        return false;
    }

	protected boolean hasFormBehaviour()
	{
		return true;
	}


    @Override
	protected void reloadViewConfiguration()
	{
       // The parent reload runs first so loadConfiguration reads the refreshed configuration.
       super.reloadViewConfiguration();
       loadConfiguration();
	}
		
	@Override
	protected void initComponentContext(@NotNull ComponentContext componentContext) {
		// The context is seeded only when a selection action is configured and the key is still
		// empty, so an existing selection survives re-initialisation.
		if(isActionDefined( "selection" ) ) {

			String contextKey = ContextUtils.getKeyForGeneratedContext( getView(), "selection", TIME_RANGE );
		    Context context = componentContext.getContext();
			Object selectedTimeRange = context.get( contextKey );

			if ( selectedTimeRange == null ){
			    context.put( contextKey, getTimeRange( componentContext ));
			}
		}
	}
    
    @Nullable
	public Reaction handleAction( @NotNull ActionContext actionContext, @Nullable String action ) throws IOException{
        TimeRange range = timeRangeForm.getValue( actionContext );
		String contextKey = ContextUtils.getKeyForGeneratedContext( getView(), "selection", TIME_RANGE );
		actionContext.getContext().put( contextKey, range );
		return getReaction( "selection" );
    }

	@NotNull
	protected TimeRange getTimeRange( @NotNull ComponentContext componentContext ) {

        TimeRange timeRange = null;
        
        // A RuntimeValue is evaluated against the given context on each call; if evaluation fails,
        // the error is logged and the default range is used below.
        if ( timeRangeValue instanceof RuntimeValue ){
            try
            {	
                timeRange = (TimeRange)((RuntimeValue)timeRangeValue).getValue( componentContext );
            } catch ( RuntimeValueException e )
            {
                LOG.error( "Could not evaluate time range property value ", e);
            }
        } else if ( timeRangeValue instanceof TimeRange ){
            timeRange = (TimeRange)timeRangeValue;
        }

        if ( timeRange == null ){
            timeRange = LastNTimeRange.getDefault();
        }
        return timeRange;
    }
    
    /**
     * Runs from the constructor and on reload; the timeRange value is kept raw because a
     * RuntimeValue can only be evaluated once a component context is available.
     */
    private void loadConfiguration() {

         ConfigDataObject configuration = getConfiguration();

		 timeRangeForm.setCompactLayout( configuration.getBoolean( COMPACT_LAYOUT_PROPERTY ) );

         timeRangeValue = configuration.get(TIME_RANGE_PROPERTY);
    }

}
