package com.raldaro.wcf.core.component;

/**
 * Interface to help with nested components context and values in the case of using RV as a source.
 */
public interface ChildContextHelper
{

    /**
     * Method to return a new context for {@code clone} from {@code original}.
     * @param original the original context (for example of a parent)
     * @param clone the target
     * @return the parameter context of the (possibly nested) render view.
     */
    public Context getUpdated(Context original, ViewComponent clone);

    /**
     * Method to update the context {@code context} for {@code target}
     * @param context the context (for example of a parent)
     * @param target the target component
     */
    public void updateInPlace(Context context, ViewComponent target);
}
