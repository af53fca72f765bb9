/*
 * Renders a time range as a label, either as plain text or as HTML, through TimeRangeRenderUtils.
 * Configuration is read once into three fields: an optional timeRange runtime value, the
 * multi-line flag and the label style. Both render paths first pass the value through
 * checkTimeRangeProperty and then cast the result to TimeRange. A null result gives empty text or
 * writes no HTML.
 */
package com.raldaro.wcf.components.renderer.other;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.portal.util.TimeRangeRenderUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRangeRenderer extends BaseRenderer
{
   private static final String TIME_RANGE_PROPERTY = "timeRange";
   private static final String ALLOW_MULTI_LINE_PROPERTY = "allowMultiLine";
   private static final String STYLE_VALUE_PROPERTY = "style";
   private final static Log LOG = LogFactory.getLog(TimeRangeRenderer.class);
   /**
    * Null unless the config sets timeRange. The value passed in is used in that case.
    */
   private RuntimeValue timeRangeRv;
   private boolean allowMultiLine;
   private TimeRangeRenderUtils.Style style;

   public TimeRangeRenderer()
   {
   }

   @Override
   protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
   {
      // The field is not cleared when the property is unset, so a runtime value from an earlier
      // configuration call stays in place on the same instance.
      if (rootConfig.isSet(TIME_RANGE_PROPERTY))
      {
         // The stored value is cast directly, so anything other than a RuntimeValue throws
         // ClassCastException here.
         timeRangeRv = (RuntimeValue) rootConfig.get(TIME_RANGE_PROPERTY);
      }
      allowMultiLine = rootConfig.getBoolean(ALLOW_MULTI_LINE_PROPERTY);
      style = rootConfig.getEnumValue(STYLE_VALUE_PROPERTY, TimeRangeRenderUtils.Style.class);
   }

   @NotNull
   protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
   {
      String retVal = "";

      // A configured timeRange replaces the passed value. If evaluation fails, the passed value is
      // kept, and a null result renders nothing.
      value = checkTimeRangeProperty(value, componentContext);
      if(value!=null)
      {
         // The value must be a TimeRange. Text and HTML output differ only in the fourth argument,
         // false here and true in renderHTMLImpl.
         retVal = TimeRangeRenderUtils.getTimeRangeInfoLabel((TimeRange)value, componentContext, style, false, allowMultiLine);
      }
      return retVal;
   }

   protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
   {
      // This is the same substitution as in the text path. Here a null result appends nothing to
      // out.
      value = checkTimeRangeProperty(value, renderContext);

      if (value != null)
      {
         out.append(TimeRangeRenderUtils.getTimeRangeInfoLabel((TimeRange) value, renderContext, style, true, allowMultiLine));
      }
   }

   /**
    * The parameter is reassigned only after getValue returns, so a RuntimeValueException leaves
    * the caller's value in place. A successful evaluation that yields null still replaces it.
    */
   private Object checkTimeRangeProperty(Object value, ComponentContext componentContext)
   {
      if (timeRangeRv != null)
      {
         try
         {
            value = timeRangeRv.getValue(componentContext);
         }
         catch (RuntimeValueException e)
         {
            // The failure is logged as a warning only and is not rethrown, so rendering continues.
            LOG.warn("Error evaluating timeRange property", e);
         }
      }
      return value;
   }
}
