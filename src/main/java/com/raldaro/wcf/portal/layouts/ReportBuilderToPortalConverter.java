package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.view.ViewConverter;
import com.raldaro.wcf.core.module.view.impl.AbstractView;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Iterator;
import java.util.Locale;

/**
 * Converts a Report Builder to a Portal. This is a near inverse of {@link PortalToReportBuilderConverter}.
 */
public class ReportBuilderToPortalConverter extends ViewConverter
{
    /**
     * Both Portal types are resolved once, at class load. If either is missing, the static block
     * throws, so the converter never runs with a null type.
     */
    private static final ConfigType PORTAL_ROOT_TYPE = ConfigDataUtils.getComponentRootType("wcf.portal");
    private static final ConfigType PORTAL_WINDOW_TYPE;

    static {
        if (PORTAL_ROOT_TYPE == null)
            throw new IllegalStateException("root type for Portal is missing");

        PORTAL_WINDOW_TYPE = ConfigTypeRegistry.getType("component.wcf.portal", "WindowRoot");

        if (PORTAL_WINDOW_TYPE == null)
            throw new IllegalStateException("window type for Portal is missing");
    }

    /**
     * {@inheritDoc}
     *
     * @param src the source view (not modified)
     * @param log error and/or warning messages produced by the conversion
     * @param locale the locale in which the log messages should be generated
     * @return a Portal copied from the given Report Builder, with report purposes mapped to portal purposes and
     *  all windows placed in a single column
     * @throws ModuleOperationException if a problem occurs while reading the view
     */
    @Override
    public AbstractView convert(View src, LogBuffer log, Locale locale) throws ModuleOperationException {
        // The component id is checked first. The helper casts the copy to CompositeViewImpl, so
        // only that implementation is accepted.
        if (!"wcf.report-builder".equals(src.getComponentId()))
            throw new ModuleOperationException("View to be converted is not a Report Builder");

        if (!(src instanceof CompositeViewImpl))
            throw new ModuleOperationException("View to be converted must be a CompositeView");

        // The shared helper builds the new root config. "columns" is then set on that config, not
        // on the source.
        CompositeViewImpl copy = PortalToReportBuilderConverter.convertBetweenPortalAndReport(src, log, locale,
            "wcf.portal", "myDashboard", PORTAL_ROOT_TYPE);

        // initialize columns to 1
        copy.getConfiguration().set("columns", 1);

        // initialize windows; the Report Builder's header/footer windows (if any) are removed and every window
        // is placed in the first column
        Iterator<Window> iterator = copy.getWindows().iterator();
        while (iterator.hasNext()) {
            Window window = iterator.next();
            // Windows whose id is exactly "header" or "footer" are removed. The comparison is
            // case-sensitive.
            if ("header".equals(window.getId()) || "footer".equals(window.getId()))
                iterator.remove();

            ConfigDataObjectImpl winConfig = new ConfigDataObjectImpl(PORTAL_WINDOW_TYPE);
            // Column 0 is the first column, matching the single column set on the root config
            // above.
            winConfig.set("column", 0);
            window.setConfiguration(winConfig);
        }

        // copy purposes
        copy.getPurposes().clear();
        // This is the inverse mapping: report becomes portal and reportlet becomes portlet. A
        // monitor purpose dropped by the other converter is not restored.
        for (View.Purpose purpose: src.getPurposes()) {
            if (purpose.equals(View.Purpose.report))
                copy.addPurpose(View.Purpose.portal);
            else if (purpose.equals(View.Purpose.reportlet))
                copy.addPurpose(View.Purpose.portlet);
            else
                copy.addPurpose(purpose);
        }

        return copy;
    }
}
