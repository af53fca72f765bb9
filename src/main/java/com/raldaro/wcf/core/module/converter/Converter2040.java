/*
 * Removes the rowCountMultiSelectButtons property nested in the multipleSelection property of each
 * row-table view's tree-config. convert reports whether any property was removed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Fixes:
 * 
 * <ul>
 * <li>Removes the "Show this many rows when selecting multiple rows" property.
 * </ul>
 */
public class Converter2040 extends BaseConverter {

   public boolean convert(Element root, List<String> warnings) {

      boolean madeChanges = false;

      Iterable<Element> tables = getDescendants(root, "view", "component", "wcf.table.row-table");
      for(Element table : tables) {
         // Tables without a tree-config are skipped.
         Element treeConfig = table.getChild("tree-config");
         if(treeConfig != null) {
            for(Object o : treeConfig.getChildren("property")) {
               Element p = (Element)o;
               if("multipleSelection".equals(p.getAttributeValue("name"))) {
                  // This is JDOM's live child list, so it.remove() detaches the property. The
                  // break stops at the first match, so any duplicates stay.
                  for(Iterator<?> it = p.getChildren("property").iterator(); it.hasNext();) {
                     Element p1 = (Element)it.next();
                     if("rowCountMultiSelectButtons".equals(p1.getAttributeValue("name"))) {
                        it.remove();
                        madeChanges = true;
                        break;
                     }
                  }
               }
            }
         }
      }
      return madeChanges;
   }
}
