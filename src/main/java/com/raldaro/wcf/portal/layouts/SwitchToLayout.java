package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Switch container. A simple switch to a specific view.
 */
public class SwitchToLayout extends SimpleSwitchable<ViewReference>
{
    private static final Log LOG = LogFactory.getLog(SwitchToLayout.class);

    public static final String ID = "wcf.switch-to";
    protected static final String VIEW_PROPERTY = "view";

    public SwitchToLayout(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Return true if the data for current component is available.
     *
     * @param componentContext the context which the content is about to render itself for
     */
    @Override
    public boolean isDataAvailable(@NotNull ComponentContext componentContext) throws DataException {
        // Data counts as available only when the "view" property itself is available.
        return isRequiredDataAvailable(componentContext, VIEW_PROPERTY);
    }

    @Override
    @NotNull
    public String getViewNotFoundMessage(@NotNull Locale locale) {
        // This message uses the "viewNotSet" key from this component's resources.
        return getI18n().getString(locale, "viewNotSet");
    }

    /**
     * Return the reference to the view that should be switched to.
     */
    @Override
    public ViewReference getCurrentObject(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        try {
            // The "view" property may be a runtime value. If evaluation fails, it is logged and
            // treated as no view selected.
            return (ViewReference) PropertyAccessor.get(componentContext, config, VIEW_PROPERTY);
        } catch (RuntimeValueException rve) {
            LOG.warn("Unable to evaluate the switch value:", rve);
            return null;
        }
    }

    @Override
    protected boolean rendersChildTitle() {
        return true;
    }

    /**
     * The selected view is the one referenced by the current object.
     */
    @Override
    protected String getViewIdForCurrentObject(@NotNull ComponentContext componentContext) {
        // A null current object passes a null view id to setCurrentComponent.
        return currentObject == null ? null : currentObject.getViewId();
    }
}
