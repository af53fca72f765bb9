package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default renderer that is used to render objects, excepted the ones which renderers attached to them.
 * The best way to use it is to call the getInstance() method.
 *
 */
public class DefaultRenderer extends BaseRenderer {

   /**
    * Single instance of the default renderer.
    */
   private static final DefaultRenderer INSTANCE = new DefaultRenderer();

   /** Get an instance of a default renderer.
    *
    * @return instance, never null.
    */
   static DefaultRenderer getInstance() {
      // Shared singleton with id "default".
      return INSTANCE;
   }

   private DefaultRenderer() {
      id = "default";
   }

   @Override
   @NotNull
   protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {

      if (value instanceof Date) {
         Calendar cal = Calendar.getInstance(componentContext.getTimeZone());
         cal.setTime((Date) value);
         DateFormat format;

         // A Date at exactly midnight shows a short date only. Otherwise it shows a short date
         // with medium time. The midnight test and the formatting both use the context's time zone.
         if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0) {
            format = DateFormat.getDateInstance(DateFormat.SHORT, componentContext.getLocale());
         } else {
            format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, componentContext.getLocale());
         }

         format.setTimeZone(componentContext.getTimeZone());

         return format.format(value);
      }

      if (value == null) {
         // Null gives an empty string. The Date check above already excludes null.
         return "";
      }

      if (value instanceof DataObject) {
         // A DataObject renders as a fixed placeholder instead of its toString().
         return "[DataObject]";
      }

      return value.toString();
   }
}
