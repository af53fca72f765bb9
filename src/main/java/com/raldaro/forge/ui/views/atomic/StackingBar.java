/*
 * Holds the numbers, optional upper bound and styles of a stacked bar, set through the property
 * names routed by setImpl, and turns them into the map the client draws from. getViewData reads
 * the three fields: values are passed through, max is the given bound or the rounded total of
 * values, and colors are taken position by position from each style's "color" entry.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.util.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StackingBar extends BaseAtomicView {
   private static final Log LOG = LogFactory.getLog(StackingBar.class);

   private List<Number> values;
   private Number max;
   private List<Writable> styles;

   public StackingBar(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
      super(type, id, container);
   }

   /**
    * The list is stored by reference, so later changes to the caller's list show up in the next
    * getViewData.
    */
   public void setValues(final List<Number> values) {
      this.values = values;

   }

   public void setStyles(final List<Writable> styles) {
      this.styles = styles;
   }

   public void setMax(final Number max) {
      this.max = max;
   }

   @Override
   protected void setImpl(@NotNull final Property property, @NotNull final String propertyName,
                          @Nullable final Object value) {
      // Unrecognised property names are ignored without error.
      if ("values".equals(propertyName)) {
         //noinspection unchecked
         List<Number> tmp = (List<Number>) value;
         // The cast is unchecked, so elements of the wrong type only fail later, when getViewData
         // reads them.
         setValues(tmp);
      } else if ("styles".equals(propertyName)) {
         //noinspection unchecked
         List<Writable> tmp = (List<Writable>) value;
         setStyles(tmp);
      } else if ("upperBound".equals(propertyName)) {
         // A value that is not a Number throws ClassCastException here.
         setMax((Number) value);
      }
   }

   @Override
   @NotNull
   public Map<String, ?> getClientSpec() {
      return buildClientSpec("StackingBar");
   }

   @Override
   @Nullable
   protected Object getViewData() {
      Map<String, Object> data = new HashMap<String, Object>();

      // Without values the client gets an empty map, with neither max nor colors.
      if (values == null) {
         return data;
      }

      data.put("values", values);
      double useMax;
      if (max != null) {
         // A given bound is used as is, even when it is smaller than the total of values.
         useMax = max.doubleValue();
      } else {
         // With no upper bound, the bar is scaled to the rounded total. For example, values 1.4
         // and 2.3 give a max of 4.
         useMax = 0;
         for (Number v : values) {
            // A null element throws NullPointerException here.
            useMax += v.doubleValue();
         }
         useMax = Math.round(useMax);
      }
      data.put("max", useMax);

      List<String> colors = new ArrayList<String>();
      if (styles != null) {
         for (Writable style : styles) {
            // A color entry that is not a Color throws ClassCastException.
            Color color = (Color) style.get("color");
            if (color != null) {
               colors.add(ColorUtils.toRGBColorString(color));
            } else {
               // A null entry keeps colors aligned with styles by position.
               colors.add(null);
            }
         }
         // The colors key is only present when styles is set, and empty styles give an empty list.
         data.put("colors", colors);
      }

      return data;
   }
}
