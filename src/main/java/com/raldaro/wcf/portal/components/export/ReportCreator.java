package com.raldaro.wcf.portal.components.export;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.components.PageDecorationEditor;
import com.raldaro.wcf.components.portal.text.ReportText;
import com.raldaro.wcf.components.reportbuilder.ReportBuilder;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jibx.runtime.JiBXException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the report that exports a view: a report-builder view, named by the export wizard's title, holding one window with a
 * nested copy of the view and of its configuration. The wizard's title, when typed, goes on the report's title page, and its
 * before and after texts, when typed, go into text blocks before and after that window. Subclasses adjust the copied
 * configuration.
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
        ConfigDataObject reportConfig = ConfigDataUtils.createComponentConfig(REPORT_COMPONENT);
        report.setConfiguration(reportConfig);
        String title = wizardDirector.getTitle();
        report.setDisplayName(StringUtils.isEmpty(title) ? source.getDisplayName(locale) : title);
        Module workingModule = componentContext.getWorkingModule();
        if (!StringUtils.isEmpty(title)) {
            reportConfig.set(ReportEnums.SHOW_TITLE_PAGE, true);
            WindowImpl titlePage = ReportBuilder.createTitlePageWindow(null, REPORT_COMPONENT);
            Window body = ((CompositeView) titlePage.getNestedView()).getWindow(PageDecorationEditor.POSITION[1][0]);
            ((WindowImpl) body).getNestedView().getConfiguration()
                    .set(PageDecoration.PROPERTY_CENTRE, ComponentUtils.createRuntimeValueForText(title, workingModule));
            report.addWindow(titlePage, null);
        }
        addTextBlock(report, "before", wizardDirector.getBeforeText(), workingModule);

        ViewImpl view = new ViewImpl(source.getComponentId(), "nested", false);
        view.setDisplayName(source.getDisplayName(locale));
        view.getContextInputs().putAll(source.getContextInputs());
        view.setContextEntries(source.getContextEntries());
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
        addTextBlock(report, "after", wizardDirector.getAfterText(), workingModule);
        // The report belongs to the module it is saved in, as its id is given there.
        report.initialize(workingModule);
        return report;
    }

    /**
     * Adds a window with a text block of the given text to the end of the report, as the report builder adds one, but with an
     * empty name, so that the report prints no title above the text; an empty text adds none.
     */
    private static void addTextBlock(@NotNull CompositeViewImpl report, @NotNull String windowId, @Nullable String text,
                                     @NotNull Module module) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        ViewImpl view = ReportText.createView("", ComponentUtils.createRuntimeValueForText(text, module));
        WindowImpl window = new WindowImpl(windowId, null, Size.EMPTY_SIZE, ConfigDataUtils.createWindowConfig(REPORT_COMPONENT));
        window.setNestedView(view);
        report.addWindow(window, null);
    }

    /**
     * Adjusts the copy of the exported view's configuration; by default it is kept as it is.
     *
     * @param config The copy.
     */
    protected void populateMainChildConfig(@NotNull ConfigDataObject config) {
    }
}
