package com.raldaro.wcf.components.reportbuilder;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.AjaxPortletContainer;
import com.raldaro.wcf.components.portal.PortalLayout;
import com.raldaro.wcf.components.portal.components.PageDecorationEditor;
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
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.ViewComponentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view component of the report builder (id "wcf.report-builder"): a portal of reportlets whose composite view also holds
 * the report's decorations, a header, a footer and an optional title page, each in a window named by its function.
 */
public class ReportBuilder extends PortalLayout {
    public static final String ID = "wcf.report-builder";

    public ReportBuilder(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /** Views meant as reportlets may be added. */
    @Override
    protected Filter<View> createViewFilter(@NotNull final Module module) {
        final String reportId = getView().getFullyQualifiedId();
        return new Filter<View>() {
            public boolean accept(View view) {
                return !reportId.equals(view.getFullyQualifiedId()) && view.hasPurpose(View.Purpose.reportlet) && !view.isDeprecated()
                        && (view.isPublic() || module.hasCommonAncestor(view.getModule()));
            }
        };
    }

    /**
     * Returns the decoration of the given function ("header", "footer" or "titlePage"): the nested component of the window of
     * that name, or null when the report has none yet.
     */
    @Nullable
    public ViewComponent getDecorationView(@NotNull String function) {
        return components.get(function);
    }

    /**
     * Returns a new, unregistered page decoration for the given function, which the builder copies into the report when the
     * report has none of its own.
     */
    @NotNull
    public ViewComponent getDefaultDecorationView(@NotNull String function) {
        WindowImpl window = new WindowImpl(function, null, Size.EMPTY_SIZE, null);
        window.setNestedView(createDecorationView(function));
        return new ViewComponentBuilder(this, window).title(false).hidden(true).build();
    }

    /** Returns a new, empty page decoration view for the given function or title page window. */
    @NotNull
    private static ViewImpl createDecorationView(@NotNull String function) {
        ViewImpl view = new ViewImpl(PageDecoration.ID, "nested", false);
        view.setDisplayName("Report Generated " + function);
        view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        view.setConfiguration(ConfigDataUtils.createComponentConfig(PageDecoration.ID));
        return view;
    }

    /** Whether the report starts with a title page. */
    public boolean showTitlePage() {
        return isSetInView(ReportEnums.SHOW_TITLE_PAGE);
    }

    /** Whether the report has a table of contents. */
    public boolean hasTableOfContents() {
        return isSetInView(ReportEnums.TABLE_OF_CONTENTS_PROPERTY);
    }

    /**
     * Adds the title page window to the report, and its nested component to this, unless the report has one.
     */
    public void createTitlePageComponent() {
        String function = ReportEnums.Function.titlePage.name();
        if (getDecorationView(function) != null) {
            return;
        }
        WindowImpl window = createTitlePageWindow(getView().getModule(), getView().getComponentId());
        ((CompositeView) getView()).addWindow(window, null);
        addViewComponent(new ViewComponentBuilder(this, window).title(false).build());
    }

    /**
     * Returns a new title page window for a report of the given component in the given module, if any. The title page holds
     * an empty page decoration with no title in each of its header, body and footer windows, one under another, which its
     * reportlet editor edits.
     */
    @NotNull
    public static WindowImpl createTitlePageWindow(@Nullable Module module, @NotNull String componentId) {
        String function = ReportEnums.Function.titlePage.name();
        CompositeViewImpl view = new CompositeViewImpl(AjaxPortletContainer.TITLE_PAGE_ID, "nested", false);
        view.setDisplayName("Report Generated " + function);
        view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        view.setConfiguration(ConfigDataUtils.createComponentConfig(AjaxPortletContainer.TITLE_PAGE_ID));
        for (int row = 0; row < PageDecorationEditor.POSITION.length; row++) {
            ConfigDataObject decorationWinConfig = ConfigDataUtils.createWindowConfig(AjaxPortletContainer.TITLE_PAGE_ID);
            if (decorationWinConfig != null) {
                decorationWinConfig.set("row", row);
                decorationWinConfig.set("showTitle", false);
            }
            WindowImpl decorationWindow = new WindowImpl(PageDecorationEditor.POSITION[row][0], null, Size.EMPTY_SIZE, decorationWinConfig);
            decorationWindow.setNestedView(createDecorationView(PageDecorationEditor.POSITION[row][0]));
            view.addWindow(decorationWindow, null);
        }
        if (module != null) {
            view.initialize(module);
        }
        ConfigDataObject winConfig = ConfigDataUtils.createWindowConfig(componentId);
        if (winConfig != null) {
            winConfig.set(ReportEnums.FUNCTION_PROPERTY, ReportEnums.Function.titlePage);
        }
        WindowImpl window = new WindowImpl(function, null, Size.EMPTY_SIZE, winConfig);
        window.setNestedView(view);
        return window;
    }

    private boolean isSetInView(@NotNull String property) {
        ConfigDataObject config = getView().getConfiguration();
        return config != null && config.getType().hasProperty(property) && config.getBoolean(property);
    }
}
