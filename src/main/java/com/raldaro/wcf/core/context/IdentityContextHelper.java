/*
 * A ChildContextHelper that changes nothing: getUpdated returns the same context object and
 * updateInPlace does nothing.
 */
package com.raldaro.wcf.core.context;

import com.raldaro.wcf.core.component.ChildContextHelper;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;

public class IdentityContextHelper implements ChildContextHelper {

    @Override
    public Context getUpdated(Context ctx, ViewComponent vc) {
        return ctx;
    }

    @Override
    public void updateInPlace(Context ctx, ViewComponent vc) { }

}
