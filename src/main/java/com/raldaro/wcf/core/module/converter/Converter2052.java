package com.raldaro.wcf.core.module.converter;

import java.util.List;

import org.jdom.Element;

/**
 * Removes the "public" attribute from views and composite views with the "portlet" purpose where it is set
 * to "false".
 */
public class Converter2052 extends BaseConverter
{
    @Override
    public boolean convert(final Element root, final List<String> warnings)
    {
        boolean madeChanges = convertPortlets(root, "view");
        madeChanges |= convertPortlets(root, "composite-view");
        
        return madeChanges;
    }

    /**
     * Only direct children of root are examined; nested views are not. Only the literal value
     * "false" is removed, and "true" or an absent attribute is left as is.
     */
    private static boolean convertPortlets(final Element root, final String elementName)
    {
        boolean madeChanges = false;
        
        for (Element view : getChildren(root, elementName))
        {
            /* Only remove the attribute if the following conditions are met:
             * 1) It is a portlet
             * 2) public="false"  
             */
            if (hasPortletPurpose(view) && "false".equals(view.getAttributeValue("public")))
            {
                view.removeAttribute("public");
                madeChanges = true;
            }
        }
        
        return madeChanges;
    }

    /**
     * Any purpose child named "portlet" qualifies, whatever other purposes the view has.
     */
    private static boolean hasPortletPurpose(final Element view)
    {
        for (Element purpose : getChildren(view, "purpose"))
        {
            String purposeName = purpose.getAttributeValue("name");
            
            if ("portlet".equals(purposeName))
            {
                return true;
            }
        }
        
        return false;
    }
}
