package com.raldaro.wcf.components.renderer.state;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Each configMap key encodes a range as from*to, where a leading X marks that bound as exclusive.
 * For example, "X0.0*10.0" holds values v with 0 < v <= 10.
 */
public class RangeRenderer extends AbstractStateRenderer
{
   private static final Log LOG = LogFactory.getLog(RangeRenderer.class);
   
   @Override
   public String[] getStateKeyFromValue(@NotNull ComponentContext componentContext, Object value)
   {
      // attempt to convert value to a double value and find the range containing it; otherwise only the value is keyed
      String[] keys = new String[2];

      if (value == null)
         return null;

      if (value instanceof DataObject)
      {
      }
      // An unmatched value is keyed by its own text, so getState falls back to the default state
      // unless that exact string is a key.
      keys[0] = value.toString();

      try
      {
         double val = Double.parseDouble(value.toString());

         // HashMap order is unspecified, so with overlapping ranges any matching range may be
         // chosen.
         for (String key : configMap.keySet())
         {
            String[] parts = key.split("\\*");

            // should always be "from" and "to", but may not be double values...
            if (parts != null && parts.length == 2)
            {
               // parse doubles from "from" and "to" values, where the value may be preceded by 'X' (to flag no equal)
               String from = parts[0].startsWith("X") ? parts[0].substring(1) : parts[0];
               String to = parts[1].startsWith("X") ? parts[1].substring(1) : parts[1];
               double dfrom = Double.parseDouble(from);
               double dto = Double.parseDouble(to);
               boolean xfrom = parts[0].startsWith("X");
               boolean xto = parts[1].startsWith("X");

               // Reversed bounds are swapped, so "10.0*0.0" covers the same values as "0.0*10.0".
               if (dfrom > dto)
               {
                  double tmp = dfrom;
                  dfrom = dto;
                  dto = tmp;
                  boolean xtmp = xfrom;
                  xfrom = xto;
                  xto = xtmp;
               }

               // check for any equal-to flags
               boolean fromOk = dfrom < val || (!xfrom && val == dfrom);
               boolean toOk = val < dto || (!xto && val == dto);
               if (fromOk && toOk)
               {
                  // find the map that contains this range, and get the text property value, returning that, or the value
                  // if no text property exists for that config
                  Object textProp = configMap.get(key).getTextProperty();
                  keys[0] = key;
                  // The text property is converted with toString here, not evaluated.
                  keys[1] = textProp == null ? value.toString() : textProp.toString();
                  return keys;
               }
            }
         }
      }
      catch (NumberFormatException e)
      {
         // not a number, return the keys found so far
         LOG.warn("Error parsing Non-Number value in renderer", e);
         // This is thrown both for a non-numeric value and for a range key that does not parse, so
         // any remaining ranges are not checked.
         return keys;
      }

      // no keys found
      return keys;
   }

   @Override
   protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
   {
      List<ConfigDataObject> stateList = null;
      if (rootConfig.isSet("state-list"))
         stateList = rootConfig.getList("state-list");
      if (stateList == null)
         stateList = Collections.emptyList();

      // Built before the base call, which reads configMap.
      configMap = new HashMap<String, StateConfig>(stateList.size());

      for (ConfigDataObject range : stateList)
      {
         StringBuilder sb = new StringBuilder(1024);
         ConfigDataObject from = (ConfigDataObject) range.get("from");
         assert from != null;
         ConfigDataObject to = (ConfigDataObject) range.get("to");
         assert to != null;

         // A range missing either bound is skipped. A later range with the same key replaces an
         // earlier one.
         if (from.isSet("value") && to.isSet("value"))
         {
            boolean fromExclusive = from.getBoolean("exclusive");
            boolean toExclusive = to.getBoolean("exclusive");

            // For example, from 0 exclusive to 10 inclusive gives "X0.0*10.0".
            sb.append(fromExclusive ? "X" : "").append(from.getDouble("value")).append("*").append(toExclusive ? "X" : "").append(to.getDouble("value"));
            configMap.put(sb.toString(), getStateConfig(range));
         }
      }

      super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
   }
}
