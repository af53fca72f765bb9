/*
 * Turns configuration properties that refer to associations into the association definitions
 * themselves. When evaluation or lookup fails, it logs a warning and returns an empty set or null
 * instead of throwing.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssociationUtils {

    private static final Log LOG = LogFactory.getLog(AssociationUtils.class);

    private AssociationUtils() {
    }

    /**
     * Resolve property as a list of domain associations.
     * 
     * @param config
     * @param property
     * @param componentContext
     * @return empty set if no domains found or list of domains.
     */
    @NotNull
    public static Set<DomainAssociation> resolveDomains(@NotNull ConfigDataObject config, String property, @NotNull ComponentContext componentContext) {
        // The value may be a runtime value evaluated against the component context, or a plain
        // list. Anything else, including a missing value (instanceof is false for null), gives an
        // empty set.
        Object raw = config.get(property);

        List<AssociationReference> referenceList;

        // property is a list of domains or runtime value resolving to a list
        // of domains
        if (raw instanceof RuntimeValue) {
            RuntimeValue dList = (RuntimeValue) raw;
            try {
                // The cast is unchecked, so the element type is not verified here. A wrong element
                // type shows up later, as a ClassCastException in the loop.
                List<AssociationReference> tmp = (List<AssociationReference>) dList.getValue(componentContext);
                if (CollectionUtils.isEmpty(tmp)) {
                    return Collections.emptySet();
                } else {
                    referenceList = tmp;
                }
            } catch (RuntimeValueException rve) {
                LOG.warn("Error evaluating domains list for property \"" + property + '"', rve);
                return Collections.emptySet();
            }
        } else if (raw instanceof List) {
            referenceList = (List<AssociationReference>) raw;

        } else {
            LOG.warn("Invalid property value type for property \"" + property + '"');
            return Collections.emptySet();
        }

        // LinkedHashSet keeps the order of the reference list and drops references that resolve to
        // the same domain.
        Set<DomainAssociation> domains = new LinkedHashSet<DomainAssociation>();

        assert referenceList != null : "At this point we can't have a null list.";

        // the value of the property is a list of references. We need to find
        // the real entities
        // associated with them.
        for (AssociationReference ref : referenceList) {
            // Each reference is resolved on its own. A missing definition or a non-domain
            // association is logged and skipped, so one bad entry does not discard the others.
            try {
                Association a = ref.getEntity();
                if (a instanceof DomainAssociation) {
                    domains.add((DomainAssociation) a);
                } else {
                    LOG.warn("Invalid association usage type: " + a.getUsage() + ", id=" + a.getFullyQualifiedId());
                }
            } catch (DefinitionNotFoundException dnfe) {
                LOG.warn("Invalid domain reference, id=" + ref.getAssociationId(), dnfe);
            }
        }

        return domains;
    }

    /**
     * Returns null in three cases: when evaluating the property fails, when it resolves to null,
     * or when its definition cannot be found. Each failure is logged rather than thrown.
     */
    @Nullable
    public static Association getAssociationFromReference(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config,
            @NotNull String propertyName) {

        AssociationReference ref = null;

        try {
            // starting association
            ref = (AssociationReference) PropertyAccessor.get(componentContext, config, propertyName);

        } catch (RuntimeValueException rve) {
            LOG.warn("Error evaluating property \"" + propertyName + "\"", rve);
        }

        if (ref != null) {
            try {
                return ref.getEntity();
            } catch (DefinitionNotFoundException dnfe) {
                LOG.warn("Unable to find the definition for \"" + ref.getAssociationId() + "\"", dnfe);
            }
        }

        return null;
    }
}
