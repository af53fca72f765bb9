/*
 * Replaces the is-list attribute on entry elements under the inputs of views, composite-views and
 * tasks with list-mode set to list, and convert reports whether any entry changed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Fixes:
 * 
 * <ul>
 * <li> Converts the "is-list" attribute of forwarding inputs to "list-mode" with the value "list"
 * </ul>
 */
public class Converter2033 extends BaseConverter {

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
    * Returns false when the entity has no inputs child or no entry carries is-list.
    */
   private static boolean convertContextInputs(Element entity) {
      boolean madeChanges = false;
      Element inputs = entity.getChild("inputs");
      if (inputs != null) {
         List<Element> entries = getChildren(inputs, "entry");
         for(Element entry : entries) {
            Attribute isList = entry.getAttribute("is-list");
            if (isList != null) {
               // The old is-list value is not read. Any entry with the attribute, whatever its
               // value, gets list-mode=list before is-list is removed.
               entry.setAttribute("list-mode", "list");
               entry.removeAttribute(isList);
               madeChanges = true;
            }
         }
      }
      return madeChanges;
   }
}
