package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityReferenceFunctions
{
    private EntityReferenceFunctions()
    {
        // Prevent instantiation.
    }

    /**
     * Retrieves a view reference for a given view id.
     * @param helper function helper
     * @return ViewReference corresponding to the view with the specified id or
     * <code>null</code> if no such view exists
     */
    @Nullable
    public static ViewReference getViewReference(@NotNull FunctionHelper helper)
    {
        // A missing id yields null here instead of throwing.
        String id = (String)helper.getArguments().get("id");
        if (id == null)
            return null;

        try
        {
            // The lookup only confirms that the view exists; the reference is built from the id
            // that was passed in.
            ModuleManager.getResolvedView(id);
        }
        catch (DefinitionNotFoundException e)
        {
            return null;
        }

        return new ViewReferenceImpl(id);
    }

    /**
     * Retrieves an association reference for a given object id.
     * @param helper function helper
     * @return AssociationReference corresponding to the object with the specified id or
     * <code>null</code> if no such object exists
     */
    @Nullable
    public static AssociationReference getAssociationReference(@NotNull FunctionHelper helper)
    {
        String id = (String)helper.getArguments().get("id");
        if (id == null)
            return null;

        try
        {
            // The lookup only confirms that the association exists; its result is not used.
            ModuleManager.getAssociation(id);
        }
        catch (DefinitionNotFoundException dnfe)
        {
            return null;
        }

        return new AssociationReferenceImpl(id);
    }

    /**
     * Retrieves association references for a list of object ids.
     * @param helper function helper
     * @return List of AssociationReferences corresponding to the existing objects with the specified ids or
     * <code>null</code> if no ids are given
     */
    @Nullable
    public static List<AssociationReference> getAssociationReferenceList(@NotNull FunctionHelper helper)
    {
        // Unknown ids are skipped, so the result can be shorter than the input; a null list gives
        // null and an empty list gives an empty list.
        List<String> ids = (List<String>)helper.getArguments().get("ids");
        if (ids == null)
            return null;

        List<AssociationReference> list = new ArrayList<AssociationReference>();
        for (String id : ids)
        {
            try
            {
                ModuleManager.getAssociation(id);
            }
            catch (DefinitionNotFoundException dnfe)
            {
                continue;
            }
            list.add(new AssociationReferenceImpl(id));
        }

        return list;
    }

    /**
     * Calculates the association reference given a canonical association id.
     * @param helper function helper
     * @return The association reference if one is found, null otherwise
     */
    @Nullable
    public static AssociationReference getDomainFromCanonicalID(@NotNull FunctionHelper helper)
    {
        String id = (String)helper.getArguments().get("id");
        if (id == null)
            return null;

        // The reference is built from the domain's fully qualified id, not from the canonical name
        // that was passed in.
        Association domain = ModuleManager.getDomainForCanonicalName(id);
        if (domain == null)
            return null;

        return new AssociationReferenceImpl(domain.getFullyQualifiedId());
    }

    /**
     * Calculates association references given a list of canonical association ids.
     * @param helper function helper
     * @return List of association references that are found
     */
    @Nullable
    public static List<AssociationReference> getDomainListFromCanonicalIDs(@NotNull FunctionHelper helper)
    {
        List<String> ids = (List<String>)helper.getArguments().get("ids");
        if (ids == null)
            return null;

        List<AssociationReference> list = new ArrayList<AssociationReference>();
        for (String id : ids)
        {
            // Canonical names without a matching domain are skipped.
            Association domain = ModuleManager.getDomainForCanonicalName(id);
            if (domain == null)
                continue;

            list.add(new AssociationReferenceImpl(domain.getFullyQualifiedId()));
        }

        return list;
    }
}
