/*
 * Edits a Length as a positive integer plus a unit chosen from a list that excludes percent.
 * renderBody writes both inputs with client-side required and positive-integer checks. validate
 * repeats the integer and positive check on the server, and getValue combines the two parameters
 * into a Length.
 */
package com.raldaro.wcf.portal.editors.type;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.AbstractTypeEditor;
import com.raldaro.wcf.portal.editors.util.EditorUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class LengthEditor extends AbstractTypeEditor<Length> {
   public LengthEditor() {
      super("length");
   }

   @Override
   public Length getValue(ComponentContext componentContext) {
      // Uses plain Integer.parseInt, so the value must already be an integer; validate reports the
      // same cases as localized errors.
      int value = Integer.parseInt(componentContext.getParameter("value"));
      Length.Unit unit = Length.deserializeUnit(componentContext.getParameter("unit"));
      return new Length(value, unit);
   }

   @Override
   protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
      Writer out = renderContext.getOut();
      Locale locale = renderContext.getLocale();
      out.write("<table><tbody><tr><td>");
      RenderUtils.renderLabel(out, Constants.I18N, locale, "length", "value");
      out.write("</td><td>");
      String value = null;
      Length.Unit unit = null;
      // With no current value, both inputs are rendered with a null value and a null unit.
      if(valueToRender != null) {
         value = String.valueOf(valueToRender.getValue());
         unit = valueToRender.getUnit();
      }
      // Named value, the same parameter that getValue and validate read.
      RenderUtils.renderTextInput(out, "value", "3", value, false, (String[][])null);
      EditorUtils.renderUnitWithoutPercent(out, locale, "unit", unit, false);
      out.write("</td></tr></tbody></table>");
      // add a validator to the value input
      renderContext.getScriptOut().append("TypeEditor.initForm('").append(guid)
         .append("', {value: [new ValidateRequired(), new ValidatePositiveInteger()]});\n");
   }

   @Override
   public void validate(@NotNull ActionContext actionContext, @NotNull LogBuffer log) {
      super.validate(actionContext, log);
      String value = actionContext.getParameter("value");
      try {
         int intValue = Integer.parseInt(value);
         // Zero counts as invalid: 0 and -5 both yield invalidPositiveInteger, while 1 passes.
         if(intValue <= 0) {
            log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidPositiveInteger",
               new Object[]{Integer.valueOf(intValue)}));
         }
      } catch(NumberFormatException e) {
         log.error(Constants.I18N.getString(actionContext.getLocale(), "invalidInteger", new Object[]{value}));
      }
   }
}
