/*
 * Derives ValueMetaData from a runtime value. getMetaData lets a HasMetaData value describe
 * itself, sends lists to getListMetaData, and maps everything else through getAtomicObjectMetaData
 * to a TypeRegistry type. getListMetaData calls back into getMetaData for each non-null entry and
 * merges the results, so nested lists recurse through both methods. A null value, an empty list or
 * an all-null list yields metadata that carries a localized message from Constants.I18N instead of
 * a type.
 */
package com.raldaro.wcf.core.data.support;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.types.PageNumber;
import com.raldaro.wcf.core.types.RichText;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSupport {
   private DataSupport() {
   }

   @NotNull
   public static ValueMetaData getMetaData(@Nullable Object value, @NotNull ContextKeyMetaDataProvider provider, @NotNull ComponentContext componentContext) {
      // HasMetaData is tested before List, so a list that implements HasMetaData describes itself
      // rather than being walked entry by entry.
      if (value instanceof HasMetaData) {
         return ((HasMetaData)value).getMetaData(componentContext, provider);
      }
      else if (value instanceof List) {
         return getListMetaData((List<?>)value, provider, componentContext);
      }
      else {
         ValueMetaData md = getAtomicObjectMetaData(value);
         // getAtomicObjectMetaData returns null only for a null value, so this branch is the null
         // case and reports the localized "nullContextEntry" text.
         return md != null ? md : new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "nullContextEntry"));
      }
   }

   @Nullable
   public static ValueMetaData getAtomicObjectMetaData(@Nullable Object value) {
      // Checks run in order and the first match wins, which is why the specific numeric wrappers
      // come before the general Number test.
      if (value instanceof Type) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_TYPE);
      }
      else if (value instanceof Property) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_PROPERTY);
      }
      else if (value instanceof Namespace) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_NAMESPACE);
      }
      else if (value instanceof DataObject) {
         return getDataObjectMetaData(value);
      }
      else if (value instanceof String) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_STRING);
      }
      else if (value instanceof Boolean) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_BOOLEAN);
      }
      else if (value instanceof Integer) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_INTEGER);
      }
      else if (value instanceof Long) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_LONG);
      }
      else if (value instanceof Float) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_FLOAT);
      }
      else if (value instanceof Double) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_DOUBLE);
      }
      else if (value instanceof Number) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_NUMBER);
      }
      else if (value instanceof Color) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_COLOR);
      }
      else if (value instanceof Date) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_DATE);
      }
      else if (value instanceof RichText) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_RICH_TEXT);
      }
      else if (value instanceof PageNumber) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_PAGE_NUMBER);
      }
      else if (value instanceof ImageReference) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_IMAGE_REFERENCE);
      }
      else if (value != null) {
         return new ValueMetaDataImpl(TypeRegistry.WCF_OBJECT);
      }

      return null;
   }

   @NotNull
   private static ValueMetaDataImpl getDataObjectMetaData(@NotNull Object contextEntry) {
      DataObject dataObject = (DataObject)contextEntry;
      Type dataObjectType = dataObject.getType();
      Type parentDataObjectType = null;
      Property containmentProperty = dataObject.getContainmentProperty();
      if (containmentProperty != null) {
         parentDataObjectType = containmentProperty.getContainingType();
      }
      return new ValueMetaDataImpl(dataObjectType, TriState.FALSE, parentDataObjectType);
   }

   @NotNull
   public static ValueMetaData getListMetaData(@NotNull List<?> listEntries, @NotNull ContextKeyMetaDataProvider provider, @NotNull ComponentContext componentContext) {
      // An empty list has no entries to take a type from, so it gets the localized "listEmpty"
      // message.
      if (listEntries.isEmpty()) {
         return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "listEmpty"));
      }

      ValueMetaData metaData = null;
      boolean first = true;
      // Null entries are skipped; the first non-null entry seeds the result and each later one is
      // merged into it.
      for (Object entry : listEntries) {
         if (entry == null) {
            continue;
         }

         if (first) {
            metaData = getMetaData(entry, provider, componentContext);
            first = false;
            continue;
         }

         // merge returns nothing, so the combined description accumulates in the first entry's
         // metadata object.
         metaData.merge(getMetaData(entry, provider, componentContext));
      }

      // Still null here means every entry was null, so the localized "listNullEntries" message is
      // returned.
      if (metaData == null) {
         return new ValueMetaDataImpl(Constants.I18N.getString(componentContext.getLocale(), "listNullEntries"));
      }

      // If the entries were themselves lists, the list flag is already TRUE and listContainsList
      // is set instead; for [[a], [b]] each inner list yields list TRUE, so the outer call marks
      // listContainsList. Deeper nesting sets no further flag.
      if (metaData.getList() == TriState.TRUE) {
         metaData.setListContainsList(true);
      }
      else {
         metaData.setList(TriState.TRUE);
      }

      return metaData;
   }
}
