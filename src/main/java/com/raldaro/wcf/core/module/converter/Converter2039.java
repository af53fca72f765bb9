/*
 * Upgrades a module in two forms: the element tree and a Properties table of strings. In the tree,
 * description and short-description children of the root and of each root child become
 * context-help and comments. Page option properties of views and composite-views are grouped into
 * a pageOptions property, or dropped for the view with id nested. In the strings, matching keys
 * are renamed the same way. Each convert method returns whether it changed anything.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * <ul>
 * <li>
 * converts context help and comments
 * <li>
 * convert page options to property boxes
 * </ul>
 */
public class Converter2039 extends BaseConverter {

   /**
    * Group 1 holds the entity prefix with its separators and group 4 holds the description kind.
    * For example, view.myView.description gives view.myView. and description, and
    * query.q1.shortDescription gives query.q1. and shortDescription.
    */
   private static final Pattern ENTITY_PATTERN = Pattern.compile("((view|query|renderer|task|icon).([^.]+).)((d|shortD)escription)");

   /**
    * Property names treated as page options. topLevelScrollbars is renamed to scrollbars when it
    * is moved.
    */
   private static final Set<String> PAGE_OPTIONS = new HashSet<String>(Arrays.asList(new String[] {
         "topLevelScrollbars", "navigationPanelViews", "pagePanelViews", "actions"
   }));;
   
   public boolean convert(Element root, List<String> warnings) {
      boolean madeChanges = false;

      // module descriptions
      if(convertDescriptions(root, "description", "context-help")) {
         madeChanges = true;
      }
      if(convertDescriptions(root, "short-description", "comments")) {
         madeChanges = true;
      }

      // descriptions used to live on the parts. now they are called context help and comments.
      for(Element entity : getChildren(root)) {
         if(convertDescriptions(entity, "description", "context-help")) {
            madeChanges = true;
         }
         if(convertDescriptions(entity, "short-description", "comments")) {
            madeChanges = true;
         }
      }

      // convert inlined page options in views to be a property box a and enclosed them in a property
      for(Element view : getDescendants(root, "view")) {
         if(convertPageOptions(view)) {
            madeChanges = true;
         }
      }
      for(Element view : getDescendants(root, "composite-view")) {
         if(convertPageOptions(view)) {
            madeChanges = true;
         }
      }

      return madeChanges;
   }

   @SuppressWarnings("unchecked")
   public boolean convert(Properties strings, List<String> warnings) {
      boolean madeChanges = false;
      Object value;

      // The module keys are handled outside the loop because ENTITY_PATTERN needs a prefix of
      // view, query, renderer, task or icon.
      value = strings.remove("module.description");
      if(value != null) {
         strings.put("module.contextHelp", value);
      }
      
      value = strings.remove("module.shortDescription");
      if(value != null) {
         strings.put("module.comments", value);
      }
      
      // The key set is copied because the loop removes and adds keys. The new contextHelp and
      // comments keys do not match the pattern, so they are not converted again.
      for(Object k : new ArrayList<Object>(strings.keySet())) {
         String key = (String)k;
         Matcher m = ENTITY_PATTERN.matcher(key);
         if(m.matches()) {
            String prefix = m.group(1);
            value = strings.remove(key);
            if("description".equals(m.group(4))) {
               strings.put(prefix + "contextHelp", value);
            } else {
               strings.put(prefix + "comments", value);
            }
            madeChanges = true;
         }
      }
      
      return madeChanges;
   }

   /**
    * Renames only the first child named srcName, and returns false when there is none.
    */
   private static boolean convertDescriptions(Element entity, String srcName, String tgtName) {
      boolean madeChanges = false;
      Element child = entity.getChild(srcName);
      if(child != null) {
         child.setName(tgtName);
         madeChanges = true;
      }
      return madeChanges;
   }

   private static boolean convertPageOptions(Element view) {
      boolean madeChanges = false;
      Element config = view.getChild("tree-config");
      if(config != null) {
         // For the view with id nested, page options are removed rather than regrouped.
         if("nested".equals(view.getAttributeValue("id"))) {
            // The children are copied because properties are removed from config inside the loop.
            for(Element property : new ArrayList<Element>(getChildren(config))) {
               String name = property.getAttributeValue("name");
               if(PAGE_OPTIONS.contains(name)) {
                  madeChanges = true;
                  config.removeContent(property);
               }
            }
         } else {
            Element pageOptions = null;
            for(Element property : new ArrayList<Element>(getChildren(config))) {
               String name = property.getAttributeValue("name");
               // name still holds the old value, so a renamed topLevelScrollbars property is still
               // moved into pageOptions below.
               if("topLevelScrollbars".equals(name)) {
                  property.setAttribute("name", "scrollbars");
               }
               if(PAGE_OPTIONS.contains(name)) {
                  madeChanges = true;
                  if(pageOptions == null) {
                     pageOptions = new Element("property");
                     pageOptions.setAttribute("name", "pageOptions");
                     // pageOptions is created once, at the position of the first page option, and
                     // later options are appended to it. Example: [a, topLevelScrollbars, b,
                     // actions] becomes [a, pageOptions(scrollbars, actions), b].
                     config.addContent(config.indexOf(property), pageOptions);
                  }
                  // The property is detached before it is added, because JDOM will not add content
                  // that still has a parent.
                  config.removeContent(property);
                  pageOptions.addContent(property);
               }
            }
         }
      }
      return madeChanges;
   }
}
