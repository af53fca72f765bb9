/*
 * Upgrades a module document in place through four passes over the same root element: time-range
 * attributes on query selections, the vertical property of renderers, the length values of date
 * renderers, and generated-context elements nested in flows. Every pass writes to one shared flag,
 * and convert returns true if any pass changed the tree. The date and generated-context passes are
 * handed to the two private helpers, and each helper returns its own change flag.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Fixes:
 * 
 * <ul>
 * <li> Converts query-selection-rv attribute "ignore-time-range" to
 * "time-range-key"
 * <li> Removes the "vertical" property from renderers
 * <li> Renames the short and long date lengths of date renderers and replaces the fixed length with the fixedFormat property
 * <li> Renames generated-context-mapping elements and moves generated-context elements from the flow into the view
 * </ul>
 */
public class Converter2031 extends BaseConverter {
   @SuppressWarnings("unchecked")
   public boolean convert(Element root, List<String> warnings) {

      boolean madeChanges = false;

      // replace ignore time range with the all time range key
      for (Element queryRv : getDescendants(root, "query-selection-rv", "ignore-time-range", "true")) {
         queryRv.removeAttribute("ignore-time-range");
         // The ignore flag is replaced by the key __all. It is removed first, so only the new
         // attribute is left on the element.
         queryRv.setAttribute("time-range-key", "__all");
         madeChanges = true;
      }

      // remove the vertical property
      for (Element renderer : getChildren(root, "renderer")) {
         Element treeConfig = renderer.getChild("tree-config");
         if (treeConfig != null) {
            // treeConfig.getChildren returns JDOM's live child list, so it.remove() takes the
            // property out of the document. The break stops after the first property named
            // vertical, so any later duplicates stay.
            for (Iterator<Element> it = treeConfig.getChildren("property").iterator(); it.hasNext();) {
               Element p = it.next();
               if ("vertical".equals(p.getAttributeValue("name"))) {
                  it.remove();
                  madeChanges = true;
                  break;
               }
            }
         }
      }

      // convert static date format renderers
      for (Element renderer : getChildren(root, "renderer")) {
         String handlerType = renderer.getAttributeValue("handler");
         // Only renderers whose handler is exactly wcf.date are rewritten. Other handlers and a
         // missing handler attribute are skipped.
         if("wcf.date".equals(handlerType)) {
            if (updateDateRenderer(renderer)) {
               madeChanges = true;
            }
         }
      }

      // update generated-context mappings throughout the module
      for (Element view : getDescendantsList(root, "view")) {
         if (convertGeneratedContext(view)) {
            madeChanges = true;
         }
      }
      for (Element view : getDescendantsList(root, "composite-view")) {
         if (convertGeneratedContext(view)) {
            madeChanges = true;
         }
      }
      for (Element view : getDescendantsList(root, "task")) {
         if (convertGeneratedContext(view)) {
            madeChanges = true;
         }
      }

      return madeChanges;
   }

   /**
    * Rewrites the enum values of every length property in the renderer's tree-config. short
    * becomes _short and long becomes _long. A fixed value drops the whole length property and
    * turns fixedFormat on. Returns false when there is no tree-config or nothing matched.
    */
   private static boolean updateDateRenderer(Element renderer) {
      boolean madeChanges = false;
      Element treeConfig = renderer.getChild("tree-config");
      if(treeConfig != null) {
         List<Element> list = treeConfig.getChildren("property");
         boolean foundFixedDateFormat = false;
         for(Iterator<Element> it = list.iterator(); it.hasNext(); ) {
            Element p = it.next();
            String name = p.getAttributeValue("name");
            if("length".equals(name)) {
               List<?> enums = p.getChildren("enum");
               for(Object o : enums) {
                  Element el = (Element)o;
                  String value = el.getAttributeValue("value");
                  if("short".equals(value)) {
                     el.setAttribute("value", "_short");
                     madeChanges = true;
                  } else if("long".equals(value)) {
                     el.setAttribute("value", "_long");
                     madeChanges = true;
                  } else if("fixed".equals(value)) {
                     // it walks the outer property list, so this removes the length property
                     // itself from tree-config, not just the enum.
                     it.remove();
                     foundFixedDateFormat = true;
                     madeChanges = true;
                  }
               }
            }
         }
         if(foundFixedDateFormat) {
            boolean foundFixedFormatProperty = false;
            @SuppressWarnings("unchecked")
            List<Element> children = treeConfig.getChildren("property");
            for(Element p : children) {
               String name = p.getAttributeValue("name");
               if("fixedFormat".equals(name)) {
                  List<?> booleans = p.getChildren("boolean");
                  if(!booleans.isEmpty()) {
                     Element el = (Element)booleans.get(0);
                     el.setAttribute("value", "true");
                     foundFixedFormatProperty = true;
                  }
               }
            }
            // A fixedFormat property with no boolean child does not count as found, so in that
            // case a second fixedFormat property is added.
            if(!foundFixedFormatProperty) {
               Element propertyEl = new Element("property");
               propertyEl.setAttribute("name", "fixedFormat");
               Element booleanEl = new Element("boolean");
               booleanEl.setAttribute("value", "true");
               List<Element> list1 = propertyEl.getChildren();
               list1.add(booleanEl);
               // list is tree-config's live property list, so the new property is appended as its
               // last child.
               list.add(propertyEl);
            }
         }
      }
      return madeChanges;
   }
   
   /**
    * Renames generated-context-mapping elements anywhere under the view's flow to
    * generated-context. It then moves the flow's generated-context children out to the view,
    * directly before the flow.
    */
   private static boolean convertGeneratedContext(Element view) {
      boolean madeChanges = false;
      Element flow = view.getChild("flow");
      if (flow != null) {
         // rename the generated-context-mapping elements broadly
         for (Element element : getDescendants(flow, "generated-context-mapping")) {
            element.setName("generated-context");
            madeChanges = true;
         }

         // take all the generated-context elements and place them as children of the view, ahead of the flow
         Iterator<Element> it = getChildren(flow, "generated-context").iterator();
         // i starts at the flow's index and rises with each insert, so moved elements keep their
         // order and the flow shifts right. For example, content [a, flow] with g1 and g2 becomes
         // [a, g1, g2, flow].
         int i = view.indexOf(flow);
         while (it.hasNext()) {
            Element mapping = it.next();
            // The element leaves the flow before addContent, because JDOM rejects content that
            // still has a parent.
            it.remove();
            view.addContent(i, mapping);
            madeChanges = true;
            i++;
         }
      }
      return madeChanges;
   }
}
