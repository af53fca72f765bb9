/*
 * Turns the "id" argument of a function call into a view reference after checking that
 * ModuleManager can resolve the view; an unknown id is logged and yields null rather than an
 * exception.
 */
package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewReferenceFromId {

    private static final Log LOG = LogFactory.getLog(ViewReferenceFromId.class);

    private ViewReferenceFromId() {
    }

    public static ViewReference getViewReference(FunctionHelper helper) {

        String id = (String) helper.getArguments().get("id");

        if (id == null) {
            throw new IllegalArgumentException("the value of the id parameter is null");
        }
        try {
            // The result is discarded: this call only proves the view exists, whereas a missing
            // "id" argument throws.
            ModuleManager.getResolvedView(id);
        } catch (DefinitionNotFoundException dnfe) {
            LOG.error("View Id not found:" + id);
            return null;
        }
        return new ViewReferenceImpl(id);
    }
}
