package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * <ul>
 * <li>rename view-reference element to view-fwd-ref</li>
 * <li>add relevant-role elements if there are none</li>
 * </ul>
 */
public class Converter2037 extends BaseConverter {

   public boolean convert(Element root, List<String> warnings) {
      boolean madeChanges = false;
      for(Element ref : getChildren(root, "view-reference")) {
         ref.setName("view-fwd-ref");
         madeChanges = true;
      }

      /*
       * Add relevant roles where they are missing, after the description or short description.
       */
      @SuppressWarnings("unchecked")
      List<Element> relevantRoles = getChildren(root, "relevant-role");
      // A relevant role is added only when the root has no relevant-role child at all.
      if(relevantRoles.isEmpty()) {
         Element relevantRole = new Element("relevant-role");
         relevantRole.setAttribute("name", "General Access");
         
         int index = root.indexOf(root.getChild("description"));
         if(index == -1) {
            index = root.indexOf(root.getChild("short-description"));
         }
         // index+1 places the role right after the description, or after the short description
         // when there is no description.
         root.addContent(index+1, relevantRole);
         madeChanges = true;
      }
      
      return madeChanges;
   }
}
