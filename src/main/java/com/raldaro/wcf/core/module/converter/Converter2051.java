/*
 * For every row-table and tree-table view, looks up naturalWidthLegacy anywhere under its
 * tree-config. It sets the boolean child of the first match to true, or appends a new property
 * holding true when none is found.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Sets naturalWidthLegacy flag to true on all row and tree tables.
 */
public class Converter2051 extends BaseConverter
{
    @Override
    public boolean convert(final Element root, final List<String> warnings)
    {
    	boolean madeChanges = false;
    	
    	List<Iterable<Element>> elements = new ArrayList<Iterable<Element>>();
    	elements.add(getDescendants(root, "view", "component", "wcf.table.row-table" ));
    	elements.add(getDescendants(root, "view", "component", "wcf.table.tree-table" ));
    	
    	for (Iterable<Element> views : elements)
    	{
    		for(Element view : views)
    		{
	    		Element treeConfig = view.getChild("tree-config");
	    		List<Element> list = getDescendantsList(treeConfig, "property", "name", "naturalWidthLegacy");
	    		if (!list.isEmpty())
	    		{
	    			Element booleanValue = list.get(0).getChild("boolean");
	    			booleanValue.setAttribute("value", "true");
	    		}
	    		else
	    		{
	    			Element newProperty = new Element("property");
	    			newProperty.setAttribute("name", "naturalWidthLegacy");
	    			Element booleanValue = new Element("boolean");
	    			booleanValue.setAttribute("value", "true");
	    			newProperty.addContent(booleanValue);
	    			treeConfig.addContent(newProperty);
	    		}
	    		
        		// Every table visited counts as a change even if the flag was already true, so the
        		// result is true whenever such a table exists.
        		madeChanges = true;
			}
    	}
    	
        return madeChanges;
    }
}
