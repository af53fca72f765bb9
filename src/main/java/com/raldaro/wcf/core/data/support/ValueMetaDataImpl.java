/*
 * Mutable description of a value: either a type with list, parent-type, property and unit details,
 * or an error message with no type. DataSupport builds instances and combines them with merge when
 * describing lists; the remaining fields are filled only through setters.
 */
package com.raldaro.wcf.core.data.support;

import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValueMetaDataImpl implements ValueMetaData {
   private Type dataObjectType;
   private TriState list;
   private boolean listContainsList;
   private Type parentDataObjectType;
   private Property property;
   private DataObject unit;
   private Type nonPathType;
   private TriState nonPathList;
   private String errorMessage;

   public ValueMetaDataImpl(@NotNull Type dataObjectType) {
      this(dataObjectType, TriState.FALSE, null, null);
   }

   public ValueMetaDataImpl(@NotNull Type dataObjectType, @NotNull TriState list) {
      this(dataObjectType, list, null, null);
   }

   public ValueMetaDataImpl(@NotNull Type dataObjectType, @NotNull TriState list, @Nullable Type parentDataObjectType) {
      this(dataObjectType, list, parentDataObjectType, null);
   }

   /**
    * A null type together with an INDETERMINATE list flag marks this as a failed description that
    * carries only the message.
    */
   public ValueMetaDataImpl(@NotNull String errorMessage) {
      this(null, TriState.INDETERMINATE, null, errorMessage);
   }

   /**
    * listContainsList always starts false, and property, unit and the non-path fields start null.
    */
   private ValueMetaDataImpl(@Nullable Type dataObjectType, @NotNull TriState list, @Nullable Type parentDataObjectType, @Nullable String errorMessage) {
      this.dataObjectType = dataObjectType;
      this.errorMessage = errorMessage;
      this.list = list;
      this.listContainsList = false;
      this.parentDataObjectType = parentDataObjectType;
   }

   @Override
   @Nullable
   public Property getProperty() {
      return property;
   }

   @Override
   public void setProperty(Property property) {
      this.property = property;
   }

   @Override
   @Nullable
   public DataObject getUnit() {
      return unit;
   }

   @Override
   public void setUnit(DataObject unit) {
      this.unit = unit;
   }

   @Override
   @Nullable
   public Type getNonPathType() {
      return nonPathType;
   }

   @Override
   public void setNonPathType(Type nonPathType) {
      this.nonPathType = nonPathType;
   }

   /**
    * Unlike getList, this can return null until setNonPathList has been called.
    */
   @Override
   public TriState getNonPathList() {
      return nonPathList;
   }

   @Override
   public void setNonPathList(TriState list) {
      this.nonPathList = list;
   }

   @Override
   @Nullable
   public Type getDataObjectType() {
      return dataObjectType;
   }

   @Override
   public void setDataObjectType(Type dataObjectType) {
      this.dataObjectType = dataObjectType;
   }

   @Override
   @NotNull
   public TriState getList() {
      return list;
   }

   @Override
   public void setList(TriState list) {
      this.list = list;
   }

   @Override
   public boolean getListContainsList() {
      return listContainsList;
   }

   @Override
   public void setListContainsList(boolean listContainsList) {
      this.listContainsList = listContainsList;
   }

   @Override
   @Nullable
   public Type getParentDataObjectType() {
      return parentDataObjectType;
   }

   @Override
   @Nullable
   public String getErrorMessage() {
      return errorMessage;
   }

   @Override
   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   @Override
   public void merge(@NotNull ValueMetaData other) {
      // Both types are cast to SimpleType, so each must be a SimpleType or null for the merge to
      // proceed.
      Type tmpType = (Type)TypeSupport.getCommonType((SimpleType)dataObjectType, (SimpleType)other.getDataObjectType());
      // When getCommonType finds no shared type, the result widens to WCF_DATA_OBJECT if either
      // side is a data object and to WCF_OBJECT otherwise.
      if (tmpType == null) {
         if (TypeSupport.isDataObject(dataObjectType) || TypeSupport.isDataObject(other.getDataObjectType())) {
            tmpType = TypeRegistry.WCF_DATA_OBJECT;
         }
         else {
            tmpType = TypeRegistry.WCF_OBJECT;
         }
      }
      this.dataObjectType = tmpType;
      // Property and unit survive only when both sides agree; once cleared they stay null for
      // later merges. The list flags, parent type, non-path fields and error message keep this
      // object's values.
      if (property != null && !property.equals(other.getProperty())) {
         property = null;
      }
      if (unit != null && !unit.equals(other.getUnit())) {
         unit = null;
      }
   }
}
