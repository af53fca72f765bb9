/*
 * Column group that holds child columns and shows its own header from the wdo's header value.
 */
package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.Structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContainerColumn extends ColumnElement {
   
   private final List<ColumnElement> children = new ArrayList<ColumnElement>();
   
   public ContainerColumn(@NotNull String id, @Nullable ContainerColumn parentGroup, @NotNull Structure wdo) {
      super(id, parentGroup, wdo);
      // A child links itself to its parent during construction, so groups form without separate
      // addChild calls; top-level columns pass null.
      if (parentGroup != null) {
         parentGroup.addChild(this);
      }
   }

   public void addChild(@NotNull ColumnElement elementId) {
      children.add(elementId);
   }

   @NotNull
   public List<ColumnElement> getChildren() {
      return children;
   }

   @Override
   public boolean hasHeader() {
      return wdo.get("header") != null;
   }
   
   @Override
   @NotNull
   public Map<String,Object> getHeaderClientSpec() { 
      Map<String, Object> data = super.getHeaderClientSpec();
      // headerValue is put even when it is null, and hasHeader reports false in that case.
      data.put("headerValue", wdo.get("header"));
      return data;
   }
}
