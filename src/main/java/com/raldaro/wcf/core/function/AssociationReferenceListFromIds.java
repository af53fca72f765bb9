/*
 * Turns the "ids" argument of a function call into a list of association references, keeping only
 * ids that ModuleManager can resolve; unknown ids are logged and dropped rather than failing the
 * call.
 */
package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.module.references.impl.AssociationReferenceImpl;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssociationReferenceListFromIds {

    private static final Log LOG = LogFactory.getLog(AssociationReferenceListFromIds.class);

    private AssociationReferenceListFromIds() {
    }

    public static List<AssociationReference> getAssociationReferences(FunctionHelper helper) {

        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) helper.getArguments().get("ids");

        // A missing argument is an error, while an empty list simply yields an empty result.
        if (ids == null) {
            throw new IllegalArgumentException("the value of the ids parameter is null");
        }

        List<AssociationReference> list = new ArrayList<AssociationReference>();
        for (String id : ids) {
            try {
                // Called only to check that the id resolves; the returned association is discarded
                // and the reference is built from the id alone.
                ModuleManager.getAssociation(id);
            } catch (DefinitionNotFoundException dnfe) {
                LOG.error("Association Id not found:" + id);
                continue;
            }
            list.add(new AssociationReferenceImpl(id));
        }
        return list;
    }
}
