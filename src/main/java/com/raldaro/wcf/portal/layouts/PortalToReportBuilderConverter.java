package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.view.ViewConverter;
import com.raldaro.wcf.core.module.view.impl.AbstractView;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Iterator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Converts a Portal to a Report Builder.
 */
public class PortalToReportBuilderConverter extends ViewConverter
{
    /**
     * Both Report Builder types are resolved once, at class load. If either is missing, the static
     * block throws, so every use of this class fails instead of running with a null type.
     */
    private static final ConfigType REPORT_BUILDER_ROOT_TYPE = ConfigDataUtils.getComponentRootType("wcf.report-builder");
    private static final ConfigType REPORT_BUILDER_WINDOW_TYPE;

    static {
        if (REPORT_BUILDER_ROOT_TYPE == null)
            throw new IllegalStateException("root type for Report Builder is missing");

        REPORT_BUILDER_WINDOW_TYPE = ConfigTypeRegistry.getType("component.wcf.report-builder", "WindowRoot");

        if (REPORT_BUILDER_WINDOW_TYPE == null)
            throw new IllegalStateException("window type for Report Builder is missing");
    }

    /**
     * {@inheritDoc}
     *
     * @param src the source view (not modified)
     * @param log error and/or warning messages produced by the conversion
     * @param locale the locale in which the log messages should be generated
     * @return a Report Builder copied from the given portal, with portal purposes mapped to report purposes and
     *  windows without report-capable views removed
     * @throws ModuleOperationException if a problem occurs while reading the view
     */
    @Override
    public AbstractView convert(View src, LogBuffer log, Locale locale) throws ModuleOperationException {
        // The component id is checked before the type, so a composite view from another component
        // gets the "not a Portal" message.
        if (!"wcf.portal".equals(src.getComponentId()))
            throw new ModuleOperationException("View to be converted is not a Portal");

        // convertBetweenPortalAndReport casts the copy to CompositeViewImpl, so only that
        // implementation is accepted.
        if (!(src instanceof CompositeViewImpl))
            throw new ModuleOperationException("View to be converted must be a CompositeView");

        CompositeViewImpl copy = convertBetweenPortalAndReport(src, log, locale, "wcf.report-builder",
            "myReport", REPORT_BUILDER_ROOT_TYPE);

        // copy purposes
        copy.getPurposes().clear();
        // Purposes are read from the source because the copy's were just cleared. portal maps to
        // report and portlet to reportlet. monitor is dropped, and every other purpose is kept as
        // is.
        for (View.Purpose purpose: src.getPurposes()) {
             if (purpose.equals(View.Purpose.portal))
                copy.addPurpose(View.Purpose.report);
            else if (purpose.equals(View.Purpose.portlet))
                copy.addPurpose(View.Purpose.reportlet);
            else if (!purpose.equals(View.Purpose.monitor))
                copy.addPurpose(purpose);
        }

        // remove windows that do not hold compatible components and initialize config of remaining windows
        Iterator<Window> iterator = copy.getWindows().iterator();
        while (iterator.hasNext()) {
            Window window = iterator.next();
            View view = window.getView();

            // A nested view is kept unless it is a portlet wrapper whose referenced view lacks the
            // reportlet purpose. A wrapper with no "view" reference, and any other nested view, is
            // kept.
            if (view.isNested()) {
                if ("wcf.portlet-wrapper".equals(view.getComponentId())) {
                    ViewReference vr = (ViewReference)view.getConfiguration().get("view");
                    if (vr != null && !vr.getEntity().hasPurpose(View.Purpose.reportlet)) {
                        // Iterator.remove deletes from the window collection without breaking the
                        // loop. continue keeps a removed window from getting a new configuration.
                        iterator.remove();
                        continue;
                    }
                }
            } else {
                // A non-nested view must itself carry the reportlet purpose to stay.
                if (!view.hasPurpose(View.Purpose.reportlet)) {
                    iterator.remove();
                    continue;
                }
            }

            // Each remaining window gets a new configuration of the Report Builder window type,
            // and its old settings are dropped.
            window.setConfiguration(new ConfigDataObjectImpl(REPORT_BUILDER_WINDOW_TYPE));
        }

        return copy;
    }

    /**
     * Helper method to convert a Portal to a Report Builder or vice versa. Copies the view with its windows and
     * nested views and creates a new root configuration of the given type, into which the root config properties
     * are copied. Purposes and window config data must be initialized separately.
     *
     * @param src the source portal
     * @param log error and/or warning messages produced by the conversion
     * @param locale the locale in which the log messages should be generated
     * @param componentId the componentId of the view to be created
     * @param nameKey the resource key that specifies a localized version of a name, from which the DisplayName of the
     *  view to be created is derived
     * @param rootType a "root" config type describing the view's own config properties
     * @return a copy of the source view with the given componentId, a new id and display name, and a new
     *  root configuration
     * @throws ModuleOperationException if a problem occurs while reading the view
     */
    @NotNull
    public static CompositeViewImpl convertBetweenPortalAndReport(
        @NotNull View src, LogBuffer log, Locale locale, @NotNull String componentId, @NotNull String nameKey,
        @NotNull ConfigType rootType
    ) throws ModuleOperationException {
        // store original configuration; a new one of the target root type is created below
        ConfigDataObject sourceConfig = src.getConfiguration();

        // replicate the view
        Module srcModule = src.getModule();
        // The assert only runs with assertions enabled. Otherwise a null module is passed on to
        // createCopy.
        assert srcModule != null : "The source module should never be null.";
        CompositeViewImpl copy = (CompositeViewImpl)src.createCopy(srcModule, locale);
        copy.setComponentId(componentId);
        copy.setModule(srcModule);

        // The copy gets a new id from the module, so it does not share the source view's id.
        copy.setId(srcModule.getNextId(ModuleItemType.view));
        copy.setDisplayName(DefinitionUtils.getDefaultName(srcModule, ModuleItemType.view, nameKey, locale));
        // Called after the new display name is set.
        copy.updateStrings();
        // sourceConfig was taken from src before copying, so root properties are read from the
        // original view. The copy's own configuration is replaced.
        copy.setConfiguration(null);

        // set target configuration and then copy the root config properties
        ConfigDataObject targetConfig = new ConfigDataObjectImpl(rootType);
        // Properties are copied into the new root config before it is attached to the copy.
        // Conversion messages go to log in the given locale.
        copyRootProperties(sourceConfig, targetConfig, log, locale);
        copy.setConfiguration(targetConfig);

        return copy;
    }
}
