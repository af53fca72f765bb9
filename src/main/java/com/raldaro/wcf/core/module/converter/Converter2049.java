/*
 * Runs four passes over the tree, and each pass reports whether it edited anything. Iterator views
 * and iterator overrides gain autoColumns and columns settings through updateIteratorConfig.
 * Filter views have their filters list sanitised. Filter overrides are either sanitised the same
 * way or first converted from a legacy paths list. sanitiseFilterConfig asks cleanFilter to judge
 * each list-item through a CleanState result and removes the invalid ones afterwards, while the
 * legacy conversion swaps a freshly built filters list-property in for the paths node.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * Adds column settings to iterators and sanitises filter definitions and overrides.
 */
public class Converter2049 extends BaseConverter
{
    @Override
    public boolean convert(final Element root, final List<String> warnings)
    {
        boolean changed = false;
        
        // Convert wcf.iterator
        for (Element view : getDescendantsList(root, "composite-view", "component", "wcf.iterator"))
        {
            Element config = view.getChild("tree-config");
            
            if (updateIteratorConfig(config))
            {
                changed = true;
            }
        }
        
        // Convert override
        for (Element view : getDescendantsList(root, "config-override", "type", "component.wcf.iterator:Root"))
        {
            if (updateIteratorConfig(view))
            {
                changed = true;
            }
        }

        // Convert wcf.filter
        for (Element view : getDescendantsList(root, "view", "component", "wcf.filter"))
        {
            Element config = view.getChild("tree-config");
            
            if (sanitiseFilterConfig(config))
            {
                changed = true;
            }
        }
        
        // Sanitise override
        for (Element view : getDescendantsList(root, "config-override", "type", "component.wcf.filter:Root"))
        {
            if (sanitiseFilterOverride(view))
            {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Keys on autoColumns alone: once it exists nothing is added, so a rerun reports no change.
     * When it is missing, autoColumns false is appended, and if columns is also missing, columns 3
     * is appended too; an existing columns property keeps its value.
     */
    private static boolean updateIteratorConfig(final Element config)
    {
        List<Element> columnsConfig = getChildren(config, "property", "name", "columns");
        List<Element> autoConfig = getChildren(config, "property", "name", "autoColumns");
        
        if (autoConfig.isEmpty())
        {
            Element autoColumns = new Element("property");
            autoColumns.setAttribute("name", "autoColumns");
            
            Element autoVal = new Element("boolean");
            autoVal.setAttribute("value", "false");
            autoColumns.addContent(autoVal);
            config.addContent(autoColumns);
            
            // Add columns if it is not defined
            if (columnsConfig.isEmpty())
            {
                Element columns = new Element("property");
                columns.setAttribute("name", "columns");
                
                Element colsVal = new Element("integer");
                colsVal.setAttribute("value", "3");
                columns.addContent(colsVal);
                config.addContent(columns);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Verdict of cleanFilter on one filter list-item: unchanged leaves it as it is, cleaned means
     * children were removed or rewritten, and invalid means no usable path remains, so the caller
     * removes the item.
     */
    enum CleanState
    {
        unchanged,
        cleaned,
        invalid
    }
    
    private static boolean sanitiseFilterConfig(final Element config)
    {
        List<Element> filtersConfig = getChildren(config, "list-property", "name", "filters");
        
        if (filtersConfig.isEmpty())
        {
            return false;
        }
        
        // There should only be one such element
        assert filtersConfig.size() == 1;
        Element filtersNode = filtersConfig.get(0);
        
        boolean changed = false;
        // Invalid items are collected first and removed after the loop, so nothing is removed from
        // the children being walked.
        List<Element> removeList = new ArrayList<Element>();
        
        for (Element listItem : getChildren(filtersNode, "list-item"))
        {
            CleanState result = cleanFilter(listItem);
            
            if (result == CleanState.invalid)
            {
                removeList.add(listItem);
                continue;
            }
            else if (result == CleanState.cleaned)
            {
                changed = true;
            }
        }
        
        if (!removeList.isEmpty())
        {
            for (Element item : removeList)
            {
                filtersNode.removeContent(item);
            }
            changed = true;
        }
        
        return changed;
    }

    /**
     * Keeps only property children. A filter-path property keeps only filter-path elements with a
     * non-empty path, a label property stays untouched, and every other property is dropped. The
     * item counts as valid only if at least one such path survives.
     */
    private static CleanState cleanFilter(final Element filter)
    {
        boolean hasPath = false;
        boolean changed = false;
        List<Element> remove = new ArrayList<Element>();
        
        for (Element propElem : getChildren(filter))
        {
            if (!"property".equals(propElem.getName()))
            {
                remove.add(propElem);
                continue;
            }
            
            String name = propElem.getAttributeValue("name");
            
            if ("filter-path".equals(name))
            {
                // removeContent with no argument detaches all content, text included, and returns
                // it, so only the accepted filter-path elements are added back. For example, kids
                // of whitespace, filter-path path=a and whitespace leave a content size of 1,
                // which differs from 3 and marks the filter as changed.
                List<?> kids = propElem.removeContent();
                
                if (kids.isEmpty())
                {
                    // An empty filter-path property is kept but does not count as a path.
                    continue;
                }
                
                for (Object obj : kids)
                {
                    if (!(obj instanceof Element))
                    {
                        continue;
                    }
                    
                    Element fp = (Element)obj;
                    
                    if ("filter-path".equals(fp.getName()))
                    {
                        String path = fp.getAttributeValue("path");
                        
                        if (!StringUtils.isEmpty(path))
                        {
                            propElem.addContent(fp);
                            hasPath = true;
                        }
                    }
                }
                
                if (propElem.getContentSize() != kids.size())
                {
                    changed = true;
                }
            }
            else if (!"label".equals(name))
            {
                // Remove any unknown element
                remove.add(propElem);
            }
        }
        
        // Returning invalid here skips the removal below, since the caller removes the whole
        // list-item anyway.
        if (!hasPath)
        {
            return CleanState.invalid;
        }
        
        if (!remove.isEmpty())
        {
            for (Element item : remove)
            {
                filter.removeContent(item);
            }
            changed = true;
        }
        
        return changed ? CleanState.cleaned : CleanState.unchanged;
    }

    /**
     * An override that already holds a filters list only needs sanitising, one holding the legacy
     * paths list is rebuilt, and one with neither is left alone.
     */
    private static boolean sanitiseFilterOverride(final Element config)
    {
        List<Element> filtersConfig = getChildren(config, "list-property", "name", "filters");
        
        if (!filtersConfig.isEmpty())
        {
            return sanitiseFilterConfig(config);
        }
        
        List<Element> pathsConfig = getChildren(config, "list-property", "name", "paths");
        
        if (pathsConfig.isEmpty())
        {
            return false;
        }
        
        // There should only be one such element
        assert pathsConfig.size() == 1;
        Element pathsNode = pathsConfig.get(0);
        // A new list-property replaces the paths node instead of renaming it, so items that
        // convertPath rejects never enter it. The new node is appended at the end of config, not
        // at the old position.
        Element newPathsNode = new Element("list-property");
        newPathsNode.setAttribute("name", "filters");
        
        for (Element listItem : getChildren(pathsNode, "list-item"))
        {
            Element converted = convertPath(listItem);
            
            if (converted != null)
            {
                newPathsNode.addContent(converted);
            }
        }
        
        config.removeContent(pathsNode);
        config.addContent(newPathsNode);
        
        return true;
    }

    /**
     * Builds a new list-item rather than editing the old one. Each path property holding a
     * context-rv becomes a filter-path property that wraps a filter-path element with the same
     * path, and the label is moved across. Other properties such as state are not copied. Returns
     * null when no path property had a context-rv, and the caller then drops the item.
     */
    private static Element convertPath(final Element pathElement)
    {
        boolean valid = false;
        Element np = new Element("list-item");
        Element label = null;
        
        for (Element propertyElem : getChildren(pathElement, "property"))
        {
            String name = propertyElem.getAttributeValue("name");
            
            if ("path".equals(name))
            {
                Element newProp = new Element("property");
                newProp.setAttribute("name", "filter-path");
                
                Element rv = propertyElem.getChild("context-rv");
                
                if (rv != null)
                {
                    String path = rv.getAttributeValue("path");
                    
                    Element newPath = new Element("filter-path");
                    
                    newPath.setAttribute("path", path);
                    newProp.addContent(newPath);
                    valid = true;
                    np.addContent(newProp);
                }
            }
            else if ("label".equals(name))
            {
                label = propertyElem;
            }
        }
        
        if (label != null)
        {
            // The label must be detached from its old parent before JDOM allows it to be added to
            // the new item. If several labels exist, only the last one found is moved.
            pathElement.removeContent(label);
            np.addContent(label);
        }
        
        return valid ? np : null;
    }
}
