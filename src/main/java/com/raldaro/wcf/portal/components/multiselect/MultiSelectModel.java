/*
 * Supplies items, the selection, display names and messages to MultiSelect. The selection is read
 * back as items but written as the posted strings, or null.
 */
package com.raldaro.wcf.portal.components.multiselect;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MultiSelectModel<T>
{

  @NotNull
  Collection<T> getAllItems(@NotNull Locale loc);

  @NotNull
  Collection<T> getSelectedItems();

  void setSelectedItems(@Nullable Collection<String> selectedItems);

  @NotNull
  String getName(@NotNull T item);

  @NotNull
  String getLocalizedName(@NotNull T item, @NotNull Locale loc);

  String getDescription(@NotNull T item, @NotNull Locale loc);

  @NotNull
  String getEmptyMessage(@NotNull Locale loc);

}
