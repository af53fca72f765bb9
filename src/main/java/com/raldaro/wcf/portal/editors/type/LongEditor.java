/*
 * Edits a long value: output and getValue use the locale's general number format, while validate
 * only checks that the submitted text parses as a long with Long.valueOf.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.NumberUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.text.ParsePosition;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LongEditor extends AbstractNumberEditor<Long> {
   public LongEditor() {
      super("long");
   }

   @Override
   protected String getLabelKey() {
      return "longValue";
   }

   @Override
   protected void renderValidators(@NotNull Writer scriptOut) throws IOException {
      // The client-side check is the same ValidateInteger used by IntegerEditor.
      scriptOut.append("new ValidateInteger()");
   }

   @Override
   protected String formatNumber(@NotNull Locale locale) {
      return NumberUtils.getNumberFormat(locale).format(valueToRender);
   }

   @Override
   public Long getValue(ComponentContext componentContext) {
      return NumberUtils.getNumberFormat(componentContext.getUserLocale()).parse(
         componentContext.getParameter("value"), new ParsePosition(0)).longValue();
   }

   @Override
   public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
      super.validate(actionContext, log);
      String value = actionContext.getParameter("value");
      try {
         // Only the parse matters; the result is discarded and no range is checked, so any value
         // within long range passes.
         Long.valueOf(value);
      } catch(NumberFormatException e) {
         log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidLong", new Object[]{value}));
      }
   }
}
