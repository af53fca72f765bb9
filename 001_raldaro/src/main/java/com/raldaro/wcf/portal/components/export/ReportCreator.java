package com.raldaro.wcf.portal.components.export;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jibx.runtime.JiBXException;
import org.jetbrains.annotations.NotNull;

/**
 * Creates the report that exports a view: a report-builder view, named by the export wizard's title, holding one window with a
 * nested copy of the view and of its configuration. Subclasses adjust the copied configuration.
 *
 * @param <V> The kind of view component exported.
 * @param <T> The kind of export wizard.
 */
public class ReportCreator<V extends ViewComponent, T extends ExportWizardDirector> {

    /** The component of the report view. */
    private static final String REPORT_COMPONENT = "wcf.report-builder";

    @NotNull
    protected final V viewComponent;

    @NotNull
    protected final T wizardDirector;

    public ReportCreator(@NotNull V viewComponent, @NotNull T wizardDirector) {
        this.viewComponent = viewComponent;
        this.wizardDirector = wizardDirector;
    }

    /**
     * Creates the report's view; it is not stored in a module.
     *
     * @param componentContext The context of the request.
     *
     * @return The view.
     */
    @NotNull
    public CompositeView createView(@NotNull ComponentContext componentContext) {
        Locale locale = componentContext.getLocale();
        View source = viewComponent.getView();
        CompositeViewImpl report = new CompositeViewImpl(REPORT_COMPONENT, null, true);
        report.addPurpose(View.Purpose.report);
        report.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        report.setConfiguration(ConfigDataUtils.createComponentConfig(REPORT_COMPONENT));
        String title = wizardDirector.getTitle();
        report.setDisplayName(StringUtils.isEmpty(title) ? source.getDisplayName(locale) : title);

        ViewImpl view = new ViewImpl(source.getComponentId(), "nested", false);
        view.setDisplayName(source.getDisplayName(locale));
        view.getContextInputs().putAll(source.getContextInputs());
        view.getContextEntries().addAll(source.getContextEntries());
        ConfigDataObject config;
        try {
            config = DefinitionUtils.deepCopy(source.getConfiguration());
        } catch (JiBXException e) {
            throw new IllegalStateException("Error creating deep copy of the configuration", e);
        }
        if (config != null) {
            populateMainChildConfig(config);
        }
        view.setConfiguration(config);
        Module module = source.getModule();
        if (module != null) {
            view.initialize(module);
        }

        WindowImpl window = new WindowImpl("main", null, Size.EMPTY_SIZE, ConfigDataUtils.createWindowConfig(REPORT_COMPONENT));
        window.setNestedView(view);
        report.addWindow(window, null);
        // The report belongs to the module it is saved in, as its id is given there.
        report.initialize(componentContext.getWorkingModule());
        return report;
    }

    /**
     * Adjusts the copy of the exported view's configuration; by default it is kept as it is.
     *
     * @param config The copy.
     */
    protected void populateMainChildConfig(@NotNull ConfigDataObject config) {
    }
}
