/*
 * Edits an integer value with optional bounds taken from the configuration property options
 * lower-bound and upper-bound. setRenderData reads the bounds into a private validator that keeps
 * them between calls. formatNumber and getValue use the locale's integer format. validate parses
 * the submitted value and reports a localized error when it is not an integer or falls outside the
 * bounds.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.NumberUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;

import java.io.IOException;
import java.io.Writer;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class IntegerEditor extends AbstractNumberEditor<Integer> {
   private static final Log       LOG       = LogFactory.getLog(IntegerEditor.class);
   /**
    * Holds the current bounds; it starts unbounded and keeps whatever setRenderData last accepted.
    */
   private final IntegerValidator validator = new IntegerValidator();

   public IntegerEditor() {
      super("integer");
   }

   @Override
   protected String getLabelKey() {
      return "integerValue";
   }

   @Override
   protected void renderValidators(@NotNull Writer scriptOut) throws IOException {
      scriptOut.append("new ValidateInteger()");
   }

   @Override
   public void setRenderData(@NotNull ComponentContext componentContext, Object valueToRender, Object valueMetaData) {
      super.setRenderData(componentContext, valueToRender, valueMetaData);
      // pick up limits set on metadata
      if(valueMetaData instanceof ConfigurationEditorMetaData) {
         ConfigurationEditorMetaData metaData = (ConfigurationEditorMetaData)valueMetaData;
         ConfigProperty property = metaData.getProperty();
         // Start unbounded; an option that is absent or fails to parse leaves its side at the
         // extreme value.
         int lower = Integer.MIN_VALUE, upper = Integer.MAX_VALUE;
         String s = property.getEditorOption("lower-bound");
         if(s != null) {
            try {
               lower = Integer.valueOf(s);
            } catch(NumberFormatException e) {
               LOG.error("invalid lower-bound integer: " + s);
            }
         }
         s = property.getEditorOption("upper-bound");
         if(s != null) {
            try {
               upper = Integer.valueOf(s);
            } catch(NumberFormatException e) {
               LOG.error("invalid upper-bound integer: " + s);
            }
         }
         // Crossed bounds are logged and discarded, leaving the validator's earlier bounds: for
         // lower-bound 10 and upper-bound 5 nothing changes.
         if(lower > upper) {
            LOG.error("lower-bound greater than upper-bound {" + lower + ',' + upper + '}');
         } else {
            validator.setLowerBound(lower);
            validator.setUpperBound(upper);
         }
      }
   }

   @Override
   public Integer getValue(ComponentContext componentContext) {
      return NumberUtils.getIntegerFormat(componentContext.getUserLocale()).parse(
         componentContext.getParameter("value"), new ParsePosition(0)).intValue();
   }

   @Override
   protected String formatNumber(@NotNull Locale locale) {
      return NumberUtils.getIntegerFormat(locale).format(valueToRender);
   }

   @Override
   public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
      super.validate(actionContext, log);
      String value = actionContext.getParameter("value");
      try {
         // The submitted text is parsed with Integer.valueOf, so text that does not fit an int,
         // such as 2147483648, goes to the invalidInteger message.
         Integer intValue = Integer.valueOf(value);
         if(!validator.validate(intValue)) {
            Locale locale = actionContext.getLocale();
            int lowerBound = validator.getLowerBound(), upperBound = validator.getUpperBound();
            String valueStr = Constants.I18N.getString(locale, "value");
            // With only an upper bound, the message names the first rejected value: upper bound
            // 100 gives 101. The fully unbounded case never reaches here, since every int passes,
            // so upperBound + 1 cannot overflow.
            if(lowerBound == Integer.MIN_VALUE) {
               log.error(Constants.I18N.getString(locale, "integerUpperError",
                  new Object[]{valueStr, Integer.valueOf(upperBound + 1)}));
            } else if(upperBound == Integer.MAX_VALUE) {
               log.error(Constants.I18N.getString(locale, "integerLowerError",
                  new Object[]{valueStr, Integer.valueOf(lowerBound - 1)}));
            } else {
               // When both bounds are set, the message names the inclusive range itself.
               log.error(Constants.I18N.getString(actionContext.getLocale(), "integerRangeError",
                  new Object[]{valueStr, Integer.valueOf(lowerBound), Integer.valueOf(upperBound)}));
            }
         }
      } catch(NumberFormatException e) {
         String error = Constants.I18N.getString(actionContext.getLocale(), "invalidInteger", new Object[]{value});
         log.error(error);
      }
   }

   private static class IntegerValidator {
      private int lowerBound = Integer.MIN_VALUE,
                  upperBound = Integer.MAX_VALUE;

      private int getLowerBound() {
         return lowerBound;
      }

      private int getUpperBound() {
         return upperBound;
      }

      private void setLowerBound(int lowerBound) {
         this.lowerBound = lowerBound;
      }

      private void setUpperBound(int upperBound) {
         this.upperBound = upperBound;
      }

      /**
       * Both bounds are inclusive: with bounds 1 and 10, values 1 and 10 pass, while 0 and 11
       * fail.
       */
      private boolean validate(int value) {
         return value >= lowerBound && value <= upperBound;
      }
   }
}
