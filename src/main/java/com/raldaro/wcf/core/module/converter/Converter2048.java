/*
 * Migrates wcf.filter views from a paths list to a filters list. convert visits each matching
 * view, and updateViewComponent renames the list-property inside its tree-config. It then hands
 * each list-item to convertPath, which rewrites the path property in place and drops the state
 * property. The tree is edited in place, and the return value only reports whether any view held a
 * paths list.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

public class Converter2048 extends BaseConverter
{
    @Override
    public boolean convert(final Element root, final List<String> warnings)
    {
        boolean               changed  = false;
        List<Element>         nodes = getDescendantsList(root, "view", "component", "wcf.filter");
        
        for (Element viewNode : nodes)
        {
            if (updateViewComponent(viewNode))
            {
                changed = true;
            }
        }
        
        return changed;
    }

    private static boolean updateViewComponent(final Element view)
    {
        Element config = view.getChild("tree-config");
        
        List<Element> pathsConfig = getChildren(config, "list-property", "name", "paths");
        
        // Views without a paths list are left alone, so a second run over data that is already
        // converted reports no change.
        if (pathsConfig.isEmpty())
        {
            return false;
        }
        
        // There should only be one such element
        assert pathsConfig.size() == 1;
        
        Element pathsNode = pathsConfig.get(0);
        
        // Renaming the existing node keeps its position and its list-items, so only the contents
        // of the items need rewriting.
        pathsNode.setAttribute("name", "filters");
        
        List<Element> paths = getChildren(pathsNode, "list-item");
        
        for (Element path : paths)
        {
            convertPath(path);
        }
        
        return true;
    }

    private static void convertPath(final Element pathElement)
    {
        Element stateElement = null;
        
        for (Element propertyElem : getChildren(pathElement, "property"))
        {
            String name = propertyElem.getAttributeValue("name");
            
            if ("path".equals(name))
            {
                propertyElem.setAttribute("name", "filter-path");
                
                // A path property without a context-rv child is still renamed but keeps its old
                // content.
                Element rv = propertyElem.getChild("context-rv");
                
                if (rv != null)
                {
                    String path = rv.getAttributeValue("path");
                    
                    Element newPath = new Element("filter-path");
                    
                    newPath.setAttribute("path", path);
                    
                    propertyElem.removeChild("context-rv");
                    
                    propertyElem.addContent(newPath);
                }
            }
            else if ("state".equals(name))
            {
                // The state property is dropped
                stateElement = propertyElem;
            }
        }
        
        // The state property is only recorded during the loop and removed afterwards, so no child
        // is removed while the children are being walked. If several are present, only the last
        // one found is removed.
        if (stateElement != null)
        {
            pathElement.removeContent(stateElement);
        }
    }
}
