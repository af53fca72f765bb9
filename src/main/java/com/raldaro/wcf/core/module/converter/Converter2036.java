/*
 * Normalises the list attribute to true, false or indeterminate in two places. The first is entry
 * elements under the inputs of views, composite-views and tasks. The second is parameter elements
 * under the parameters of query and derived-query elements. Every element with a list attribute is
 * rewritten, so the result is true whenever at least one such attribute exists.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Converts "list" attribute for the forwarding inputs from 
 * <ul>
 * <li>"list" -> "true"
 * <li>"notList" -> "false"
 * <li>"indeterminate" -> "indeterminate"
 * </ul>
 */
public class Converter2036 extends BaseConverter {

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

      for (Element query : getChildren(root, "query")) {
         if(convertQueryParameters(query)) {
            madeChanges = true;
         }
      }

      for (Element query : getChildren(root, "derived-query")) {
         if(convertQueryParameters(query)) {
            madeChanges = true;
         }
      }


      return madeChanges;
   }

   /**
    * Maps list to true and notList to false. Any other value, including one that is already true
    * or false, becomes indeterminate.
    */
   private static boolean convertContextInputs(Element entity) {
      boolean madeChanges = false;
      Element inputs = entity.getChild("inputs");
      if (inputs != null) {
         List<Element> entries = getChildren(inputs, "entry");
         for(Element entry : entries) {
            Attribute list = entry.getAttribute("list");
            if (list != null) {
               String listValue = list.getValue();
               if ("list".equals(listValue)) {
                  list.setValue("true");
               } else if ("notList".equals(listValue)) {
                  list.setValue("false");
               } else {
                  list.setValue("indeterminate");
               }
               madeChanges = true;
            }
         }
      }
      return madeChanges;
   }

   /**
    * Uses the same mapping as for inputs, but also accepts yes and no. For example, yes becomes
    * true, no becomes false and maybe becomes indeterminate. Queries with no parameters child are
    * skipped.
    */
   private static boolean convertQueryParameters(Element query) {
      boolean madeChanges = false;
      Element parametersNode = query.getChild("parameters");
      if(parametersNode != null) {
         List<Element> parameters = getChildren(parametersNode, "parameter");
         for(Element parameter : parameters) {
            Attribute list = parameter.getAttribute("list");
            if (list != null) {
               String listValue = list.getValue();
               if ("list".equals(listValue) || "yes".equals(listValue)) {
                  list.setValue("true");
               } else if ("notList".equals(listValue) || "no".equals(listValue)) {
                  list.setValue("false");
               } else {
                  list.setValue("indeterminate");
               }
               madeChanges = true;
            }
         }
         
      }
      return madeChanges;
   }
}
