/*
 * Adds entries from the association context the provider returns for a view component, limited to
 * the keys the view declares as context inputs, with null values skipped.
 */
package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.AssociationContextProvider;
import com.raldaro.wcf.core.component.ChildContextHelper;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;

public class AssociationContextHelper implements ChildContextHelper {

    private final AssociationContextProvider provider;

    public AssociationContextHelper(AssociationContextProvider provider) {
        this.provider = provider;
    }

    @Override
    public Context getUpdated(Context ctx, ViewComponent vc) {
        Context associationCtx = provider.getContext(vc);
        // With no association context, ctx is returned as it came; otherwise the entries go into a
        // new HierarchicalMap2 built over ctx rather than into ctx itself.
        if (associationCtx != null) {
            ctx = new HierarchicalMap2(ctx);
            ContextUtils.copyValidEntries(vc.getView().getContextInputs(), associationCtx, ctx);
        }
        return ctx;
    }

    @Override
    public void updateInPlace(Context ctx, ViewComponent vc) {
        // Unlike getUpdated, this writes straight into the given ctx.
        Context associationCtx = provider.getContext(vc);
        if (associationCtx != null) {
            ContextUtils.copyValidEntries(vc.getView().getContextInputs(), associationCtx, ctx);
        }
    }

}
