/*
 * Two static functions read the "object" argument from a FunctionHelper: saveUserObject saves any
 * StorableDataObject, while deleteUserObject accepts only a StorableWritableDataObject. Each
 * returns TRUE only when that call reports success; a missing or differently typed argument gives
 * FALSE.
 */
package com.raldaro.wcf.core.data.writable;

import com.raldaro.wcf.data.wcfdo.StorableDataObject;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import org.jetbrains.annotations.NotNull;

public class Functions {
   private Functions() {
   }

   public static Boolean saveUserObject(@NotNull FunctionHelper helper) {
      final Object o = helper.getArguments().get("object");
      return (o instanceof StorableDataObject && ((StorableDataObject)o).save()) ? Boolean.TRUE : Boolean.FALSE;
   }

   public static Boolean deleteUserObject(@NotNull FunctionHelper helper) {
      final Object o = helper.getArguments().get("object");
      if (o instanceof StorableWritableDataObject) {
         final StorableWritableDataObject wdo = (StorableWritableDataObject) o;
         if (wdo.delete()) {
            return Boolean.TRUE;
         }
      }
      return Boolean.FALSE;
   }

}
