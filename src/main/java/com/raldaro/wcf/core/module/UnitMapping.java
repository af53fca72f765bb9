package com.raldaro.wcf.core.module;

import com.raldaro.wcf.data.wcfdo.DataObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The definition for a monitor type.
 * Class providing unit mappings of a metric type.
 *
 */
public interface UnitMapping extends Definition {
   /**
    * @return The type of the monitor in the datasource.
    */
   @NotNull String getDatasourceType();

   /**
    * @return The displayed name of the unit of the value at the agent.
    */
   @NotNull String getUnitName();

   /**
    * Returns the component ID of the renderer used to visualize values associated with this unit. Cannot be empty
    * or {@code null}.
    *
    * @return The ID. Not {@code null}.
    */
   @NotNull String getRendererId();

   /**
    * Sets the component ID of the renderer used to visualize values associated with this unit.
    *
    * @param rendererId The new ID. Not {@code null}.
    */
   void setRendererId(@NotNull String rendererId);

   /**
    * @param locale The locale for which to fetch the display name of the datasource type.
    *
    * @return The display name of the datasource type.
    */
   @NotNull String getDatasourceTypeDisplayName(@NotNull final Locale locale);

   /**
    * Returns the display name of the unit in the given locale.
    * @param locale The new locale.
    * @return The display name. Not null.
    */
   @NotNull String getUnitDisplayName(@NotNull Locale locale);

   /**
    * Returns the localized name of the group associated with the this unit. The
    * group is an implicitly defined type grouping units that share the same fixed {@code multiplier}.
    * @see #getMultiplier(java.util.Locale)
    *
    * @param locale The locale for which to fetch the display name of the datasource type.
    *
    * @return The display name.
    */
   @NotNull String getGroupDisplayName(@NotNull final Locale locale);

   /**
    * Returns the multiplier of this unit in the given locale.
    * @param locale The new locale.
    * @return A non-null number.
    */
   @NotNull Object getMultiplier(@NotNull Locale locale);
  
   /**
    * Returns the data object representing this mapping definition.
    *
    * @return The data object or {@code null}.
    */
   @Nullable DataObject getUnitDataObject();
}
