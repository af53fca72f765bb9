package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.references.impl.IconReferenceImpl;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

/**
 * Functions for icon references.
 */
public class IconFunctions
{

    private IconFunctions()
    {
        // Prevent instantiation.
    }

    /**
     * Retrieves an icon reference for a icon id.
     * @param helper function helper
     * @return IconReference corresponding to the icon with the specified id, or null if no such icon exists.
     */
    public static IconReference getIconReference(FunctionHelper helper)
    {
        String id = (String)helper.getArguments().get("id");

        if (id == null)
        {
            // A missing id throws here, while the entity reference functions return null for one.
            throw new IllegalArgumentException("the value of the id parameter is null");
        }

        IconReference ir = new IconReferenceImpl(id);
        try
        {
            // getEntity is called only to confirm that the icon exists; an unknown id yields null.
            ir.getEntity();
        }
        catch (DefinitionNotFoundException e)
        {
            return null;
        }
        return ir;
    }
}
