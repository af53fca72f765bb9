/*
 * Holds the current Orientation (portrait or landscape) and shows the view configured for it.
 * setOrientation hands the new value to the inherited updateCurrentComponent, and the base class
 * then asks getCurrentObject and getViewIdForCurrentObject which view to show. The view id comes
 * from a configuration property named after the orientation. Scrollbars are hidden, coop layout is
 * turned off, the child's title is rendered, and data is always reported as available.
 */
package com.raldaro.wcf.components.orientationswitch;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.layouts.SimpleSwitchable;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutContainer;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A switch that renders the view configured for the current orientation (portrait or landscape).
 */
public class OrientationSwitch extends SimpleSwitchable<Orientation> {
    private static final Log LOG = LogFactory.getLog(OrientationSwitch.class);

    /**
     * Constructor.
     * 
     * @param builder that builds this object
     */
    public OrientationSwitch(@NotNull final BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Update the current orientation.
     * @param componentContext in which to resolve possible object references.
     * @param orientation to set.
     */
    public void setOrientation(@NotNull final ComponentContext componentContext, @NotNull final Orientation orientation) {
        // The context is passed on so the inherited update can resolve references in the
        // configuration while switching to the view for the new orientation.
        updateCurrentComponent(componentContext, orientation);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.layouts.BaseSwitchableContainer#getScrollbars()
     */
    @Override
    public Scrollbars getScrollbars() {
        return Scrollbars.hidden;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.viewcomponents.BaseViewComponent#isDataAvailable(com.raldaro.wcf.core.component.ComponentContext)
     */
    @Override
    public boolean isDataAvailable(@NotNull final ComponentContext componentContext) throws DataException {
        // Always true, whatever the context, so this switch never reports that it has no data.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.viewcomponents.BaseViewComponent#getViewNotFoundMessage(Locale)
     */
    @Override
    @NotNull
    public String getViewNotFoundMessage(@NotNull final Locale locale) {
        final I18n i18n = getI18n();
        // The orientation name (for example "landscape") is itself used as an i18n key, and its
        // translation fills the "viewNotSet" message, so currentObject must be set before this is
        // called.
        return i18n.getString(locale, "viewNotSet", i18n.getString(locale, currentObject.name()));
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.layouts.SimpleSwitchable#getCurrentObject(ComponentContext)
     */
    @Nullable
    @Override
    protected Orientation getCurrentObject(@NotNull final ComponentContext componentContext) {
        // The context is ignored and the stored field is returned, which may be null until an
        // orientation has been set.
        return currentObject;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.layouts.SimpleSwitchable#rendersChildTitle()
     */
    @Override
    protected boolean rendersChildTitle() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.layouts.SimpleSwitchable#getViewIdForCurrentObject(ComponentContext)
     */
    @Nullable
    @Override
    protected String getViewIdForCurrentObject(@NotNull final ComponentContext componentContext) {
        try {
            // The property key is the orientation name plus "View", for example portrait gives
            // "portraitView", and its value is cast to ViewReference.
            final ViewReference ref = (ViewReference) PropertyAccessor.get(
                componentContext, getConfiguration(), currentObject.name() + "View");
            return ref == null ? null : ref.getViewId();
        } catch (final RuntimeValueException e) {
            // A runtime value that fails to evaluate is logged as a warning and treated like an
            // unset property, so no view id is returned.
            LOG.warn("Error evaluating runtime value", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.wcf.portal.layouts.SimpleSwitchable#determineCoopLayout()
     */
    @Override
    protected void determineCoopLayout() {
        // Coop layout is always off for this switch, whatever its configuration.
        coopLayout = CoopLayoutContainer.CoopLayout.off;
    }
}
