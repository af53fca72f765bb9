package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.IconReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Expression functions that read display properties of the association passed as the "domain"
 * argument.
 */
public class AssociationFunctions
{
    private AssociationFunctions()
    {
        // Prevent instantiation.
    }

    /**
     * Accesses the reference to the icon of the specified
     * domain.  Logs an error if the given association is not
     * of usage "domain".
     * @param helper function helper
     * @return Value of the domain's icon property or null.
     */
    @Nullable
    public static IconReference getIconReferenceForDomain(@NotNull FunctionHelper helper)
    {
        DomainAssociation dom = getDomainAssociation(helper);
        if (dom == null)
            return null;

        // The icon is read from the configuration as stored, without being evaluated in the
        // current context as the string properties are.
        return (IconReference)dom.getConfiguration().get(ICON_PROPERTY);
    }

    /**
     * Returns the value of the "displayName" property of the
     * specified domain.
     * @param helper function helper
     * @return Value of the domain's displayName property or null.
     */
    @Nullable
    public static String getDisplayNameForDomain(@NotNull FunctionHelper helper)
    {
        DomainAssociation dom = getDomainAssociation(helper);
        if (dom == null)
            return null;

        // Yields null when evaluation fails; the failure is logged under the given readable name.
        return evaluateStringProperty(dom, DISPLAY_NAME_PROPERTY, "Display Name");
    }

    /**
     * Returns the value of the "description" property of the
     * specified domain.
     * @param helper function helper
     * @return Value of the domain's description property or null.
     */
    @Nullable
    public static String getDescriptionForDomain(@NotNull FunctionHelper helper)
    {
        DomainAssociation dom = getDomainAssociation(helper);
        if (dom == null)
            return null;

        return evaluateStringProperty(dom, DESCRIPTION_PROPERTY, "Description");
    }

    /**
     * Extracts an association from the function arguments and validates
     * it.
     * @param helper Helper for function during evaluation
     * @return The domain association or null if the reference is bad.
     */
    private static DomainAssociation getDomainAssociation(@NotNull FunctionHelper helper)
    {
        // A missing argument throws, while an unknown id or an association that is not a domain is
        // only logged and yields null.
        AssociationReference ref = (AssociationReference)helper.getArguments().get("domain");
        if (ref == null)
            throw new IllegalArgumentException("The value of the domain parameter is null");

        Association assn;
        try
        {
            assn = ref.getEntity();
        }
        catch (DefinitionNotFoundException dnfe)
        {
            LOG.error("Association ID \"" + ref.getAssociationId() + "\" not found");
            return null;
        }

        // Only associations with usage domain get past this check, which the cast below relies on.
        Association.Usage usage = assn.getUsage();
        if (usage != Association.Usage.domain)
        {
            LOG.error("Association \"" + ref.getAssociationId()
                      + "\" is not a domain");
            return null;
        }

        return (DomainAssociation)assn;
    }

    /**
     * If a property value is evaluates to a string, return it.
     * @param domain Domain association whose property is to be evaluated.
     * @param propertyKey Key to the property
     * @param propertyName Non-technical name for the property for error reporting
     * @return String value or null if an error is encountered
     */
    private static String evaluateStringProperty(DomainAssociation domain, String propertyKey, String propertyName)
    {
        try
        {
            // An evaluation failure becomes null, so one bad property does not fail the caller.
            return PropertyAccessor.getString(ContextManager.getContext(), domain.getConfiguration(),
                                              propertyKey);
        }
        catch (RuntimeValueException rve)
        {
            LOG.error("Association \"" + domain.getFullyQualifiedId() + "\" failed to evaluate its "
                      + propertyName, rve);
            return null;
        }
    }

    /** Log. */
    private static final Log LOG = LogFactory.getLog(AssociationFunctions.class);

    /**
     * Configuration keys read by the functions above.
     */
    private static final String DESCRIPTION_PROPERTY = "description";
    private static final String DISPLAY_NAME_PROPERTY = "displayName";
    private static final String ICON_PROPERTY = "icon";
}
