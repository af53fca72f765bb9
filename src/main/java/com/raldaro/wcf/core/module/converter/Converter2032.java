/*
 * Upgrades a module document in two passes. For queries whose datasource-type is foglight-5, it
 * renames objectID to topologyObjectId in the path and parameter attributes of comparisons and
 * is-set elements. For views, composite-views and tasks, it moves each context entry's value into
 * the input with the same key. Control runs from query to where clauses to comparisons and ends in
 * the two attribute checkers. Each helper returns a change flag, and convert ORs these into its
 * result.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Fixes:
 * 
 * <ul>
 * <li> Renames "objectID" to "topologyObjectId" in the where clauses of foglight-5 queries
 * <li> Moves context entries of views and tasks into the matching inputs
 * </ul>
 */
public class Converter2032 extends BaseConverter {

   private static final String OBJECT_ID = "objectID";
   private static final String TOPOLOGY_OBJECT_ID = "topologyObjectId";

   public boolean convert(Element root, List<String> warnings) {

      boolean madeChanges = false;

      for (Element query : getChildren(root, "query")) {
         String dsType = query.getAttributeValue("datasource-type");
         if ("foglight-5".equals(dsType)) {
            madeChanges |= convertQueryWhereClauses(query);
         }
      }

      for (Element view : getChildren(root, "view")) {
         if (convertContextInputs(view)) {
            madeChanges = true;
         }
      }

      for (Element view : getChildren(root, "composite-view")) {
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
    * is-set elements are searched across the whole query, not only inside where elements, and only
    * their path attribute is checked.
    */
   private static boolean convertQueryWhereClauses(Element query) {
      boolean madeChanges = false;

      for (Element where : getDescendants(query, "where")) {
         madeChanges |= convertComparisonClauses(where);
      }

      for (Element isSet : getDescendants(query, "is-set")) {
         madeChanges |= checkAttribute(isSet.getAttribute("path"));
      }

      return madeChanges;
   }

   private static boolean convertComparisonClauses(Element where) {
      boolean madeChanges = false;

      for (Element comparison : getDescendants(where, "comparison")) {
         madeChanges |= checkAttribute(comparison.getAttribute("path"));
         madeChanges |= checkAttribute(comparison.getAttribute("compared-path"));
         madeChanges |= checkParamAttribute(comparison.getAttribute("value"));
         madeChanges |= checkParamAttribute(comparison.getAttribute("compared-value"));
      }
      return madeChanges;
   }

   /**
    * Returns false for a missing attribute. Otherwise every occurrence of objectID in the value is
    * replaced, so host/objectID becomes host/topologyObjectId.
    */
   private static boolean checkAttribute(Attribute attr) {
      if(attr != null) {
         String path = attr.getValue();
         if(path.contains(OBJECT_ID)) {
            attr.setValue(path.replace(OBJECT_ID, TOPOLOGY_OBJECT_ID));
            return true;
         }
      }
      return false;
   }

   /**
    * Handles values that begin with a brace. Only the text from the first closing brace onward is
    * rewritten, and the braced part stays as it is. Example: {x}objectID has its brace at index 2,
    * so the tail }objectID becomes }topologyObjectId and the result is {x}topologyObjectId.
    */
   private static boolean checkParamAttribute(Attribute valueAttr) {
      if(valueAttr != null) {
         String value = valueAttr.getValue();
         int closingBraceIdx = value.indexOf('}');
         if(value.startsWith("{") && closingBraceIdx != -1) {
            // The tail includes the brace itself, which is why the rebuilt value takes value only
            // up to the brace, without it, before newPath.
            String path = value.substring(closingBraceIdx);
            if(path.contains(OBJECT_ID)) {
               String newPath = path.replace(OBJECT_ID, TOPOLOGY_OBJECT_ID);
               valueAttr.setValue(value.substring(0, closingBraceIdx) + newPath);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Works only on an entity with an inputs child. Without one nothing is touched, not even an
    * empty context.
    */
   private static boolean convertContextInputs(Element entity) {
      boolean madeChanges = false;
      Element inputs = entity.getChild("inputs");
      if (inputs != null) {
         Map<String, Element> entries = null;
         Element context = entity.getChild("context");
         if(context != null) {
            // Entries are indexed by their key attribute. If two entries share a key, the later
            // one wins and the earlier one stays in context.
            entries = new HashMap<>();
            for (Element entry : getChildren(context)) {
               entries.put(entry.getAttributeValue("key"), entry);
            }
         }
         
         for (Element input : getChildren(inputs)) {
            String key = input.getAttributeValue("key");
            if (context != null) {
               Element entry = entries.get(key);
               if (entry != null) {
                  // Only the entry's first child is moved. The entry is detached from context and
                  // then emptied so that value has no parent, since JDOM will not add an element
                  // that is still attached elsewhere.
                  Element value = getChildren(entry).get(0);
                  context.removeContent(entry);
                  entry.removeContent();
                  input.addContent(value);
                  madeChanges = true;
               }
            }
         }

         // remove context if empty
         if (context != null && context.getChildren().isEmpty()) {
            entity.removeContent(context);
         }
      }
      return madeChanges;
   }
}
