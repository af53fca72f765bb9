/*
 * Renames the list-mode attribute to list on entry elements under the inputs of views,
 * composite-views and tasks, keeping its value. convert returns whether any entry changed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Fixes:
 * 
 * <ul>
 * <li> Converts forwarding inputs use "list-mode" attribute to "list" attribute
 * </ul>
 */
public class Converter2034 extends BaseConverter {

   public boolean convert(Element root, List<String> warnings) {

      boolean madeChanges = false;

      for (Element view : getDescendants(root, "view")) {
         if (convertContextInputs(view)) {
            madeChanges = true;
         }
      }

      for (Element view : getDescendants(root, "composite-view")) {
         if (convertContextInputs(view)) {
            madeChanges = true;
         }
      }

      for (Element task : getChildren(root, "task")) {
         if (convertContextInputs(task)) {
            madeChanges = true;
         }
      }

      return madeChanges;
   }

   /**
    * Returns false when the entity has no inputs child or no entry carries list-mode.
    */
   private static boolean convertContextInputs(Element entity) {
      boolean madeChanges = false;
      Element inputs = entity.getChild("inputs");
      if (inputs != null) {
         List<Element> entries = getChildren(inputs, "entry");
         for(Element entry : entries) {
            Attribute listMode = entry.getAttribute("list-mode");
            if (listMode != null) {
               // The value is copied unchanged, so list-mode=list becomes list=list. setAttribute
               // overwrites any existing list attribute, and list-mode is dropped afterward.
               entry.setAttribute("list", listMode.getValue());
               entry.removeAttribute(listMode);
               madeChanges = true;
            }
         }
      }
      return madeChanges;
   }
}
