/*
 * Describes one leaf column of a large table whose settings live in the wdo structure. The header
 * comes from its "header" entry and is added to the header client spec. Whether cells can be
 * edited is worked out lazily from "cellEditorViewSetup" and "cellEditableClosure", then cached in
 * one of two fields.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TypedObject;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"RefusedBequest"})
public class LargeTableColumn extends BaseLeafColumn {
   /** Logger. */
   private static final Log LOG = LogFactory.getLog(LargeTableColumn.class);

   /** Used if cellEditableClosure has a constant value. */
   private Boolean cellEditableStatic;

   /** Used if cellEditableClosure requires evaluation. */
   private Function cellEditableExpression;

   public LargeTableColumn(@NotNull final String id, @Nullable final ContainerColumn parentGroup,
                           @NotNull final Structure wdo) {
      super(id, parentGroup, wdo);
   }

   public boolean hasHeader() {
      return wdo.get("header") != null;
   }

   @NotNull
   @Override
   public Map<String, Object> getHeaderClientSpec() {
      final Map<String, Object> data = super.getHeaderClientSpec();
      data.put("headerValue", wdo.get("header"));
      return data;
   }

   /**
    * @return a Boolean if known, or a Function if not, for the editable cells in this column
    */
   public Object isCellEditable() {
      // The result is cached on the first call, so later changes to the structure are not seen. No
      // editor setup caches false, and an editor without a closure caches true. A constant closure
      // is run once and its Boolean cached; any other closure is cached and returned for the
      // caller to evaluate.
      if (cellEditableStatic == null) {
         if (cellEditableExpression != null) {
            return cellEditableExpression;
         }

         final Function cellEditorClosure = (Function) wdo.get("cellEditorViewSetup");
         if (cellEditorClosure != null) {
            final Function expression = (Function) wdo.get("cellEditableClosure");
            if (expression == null) {
               // No cellEditableClosure: cells with an editor are always editable.
               cellEditableStatic = true;
               return cellEditableStatic;
            }

            // A constant closure is evaluated here so that callers get a plain Boolean instead of
            // a Function.
            if (TableSupport.isConstant((TypedObject) expression)) {
               try {
                  cellEditableStatic = (Boolean) expression.invoke();
               } catch (final InvocationException e) {
                  LOG.error("Failed to evaluate 'cellEditableClosure'", e);
               }
               assert cellEditableStatic != null; // It _must_ be static.
               return cellEditableStatic;
            }
            cellEditableExpression = expression;
            return cellEditableExpression;
         }
         cellEditableStatic = false;
      }
      return cellEditableStatic;
   }
}
