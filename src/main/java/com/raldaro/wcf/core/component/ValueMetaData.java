/*
 * Holds mutable metadata describing a value: the property and unit it relates to, its data-object
 * types, whether it is a list, and any error message. The merge method folds another instance into
 * this one. Only getList is declared non-null; the other getters shown may return null.
 */
package com.raldaro.wcf.core.component;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavaDoc")
public interface ValueMetaData {
  @Nullable
  Property getProperty();

  void setProperty(Property property);

  @Nullable
  DataObject getUnit();

  void setUnit(DataObject unit);

  @Nullable Type getNonPathType();

  void setNonPathType(Type nonPathType);

  TriState getNonPathList();

  void setNonPathList(TriState nonPathList);

  @Nullable Type getDataObjectType();

  void setDataObjectType(Type dataObjectType);

  @NotNull
  TriState getList();

  void setList(TriState list);

  /**
   * Unlike getList and getNonPathList, which return TriState, this flag is a plain boolean.
   */
  boolean getListContainsList();

  void setListContainsList(boolean listContainsList);

  @Nullable Type getParentDataObjectType();

  @Nullable String getErrorMessage();

  void setErrorMessage(String errorMessage);

  void merge(@NotNull ValueMetaData input);

}
