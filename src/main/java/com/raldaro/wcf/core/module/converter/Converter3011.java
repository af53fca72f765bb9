/*
 * Prefixes "wcf:" to the data-type of each entry under every inputs element when the value has no
 * colon, so "string" becomes "wcf:string" while "x:string" is kept. The result is true if any
 * entry changed.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter3011 extends BaseConverter {
    @Override
    public boolean convert(Element root, List<String> warnings) {
        boolean changed = false;
        for (Element input : getDescendants(root, "inputs")) {
            for (Element entry : getChildren(input, "entry")) {
                String t = entry.getAttributeValue("data-type");
                if (t.indexOf(':') == -1) {
                    changed = true;
                    entry.setAttribute("data-type", "wcf:" + t);
                }
            }
        }
        
        return changed;
    }

}
