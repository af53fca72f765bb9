/*
 * Builds and renders the report editor, a portal in which each child view is a report section,
 * plus a read-only single-column view of the same report. The constructor makes sure header and
 * footer decoration delegates exist. createDelegate maps each child view component to a report
 * delegate by its type. Action handlers edit the report's composite view (its windows, their
 * "newPage" setting and its decoration flags) and then store the view or its module. The windows
 * that follow and precede a page break are tracked by setting or unsetting "newPage=after" on the
 * window just before each page break, and every insert, move and remove keeps that rule.
 */
package com.raldaro.wcf.components.reportbuilder;

import com.raldaro.wcf.components.keyvalue.KeyValueComponent;
import com.raldaro.wcf.components.label.Label;
import com.raldaro.wcf.components.pagedecoration.PageBreak;
import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.AjaxBasePortal;
import com.raldaro.wcf.components.portal.AjaxPortletContainer;
import com.raldaro.wcf.components.portal.ColumnPortalLayout;
import com.raldaro.wcf.components.portal.DraggableMenuOption;
import com.raldaro.wcf.components.portal.NewTextBlockDialog;
import com.raldaro.wcf.components.portal.models.AddOption;
import com.raldaro.wcf.components.portal.text.ReportText;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.components.portal.wrapper.PortletWrapper;
import com.raldaro.wcf.components.reportbuilder.delegates.DefaultReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.ErrorReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.KeyValueReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.LabelReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.MetricsReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.PageBreakReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.PageDecorationReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.PortletReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.RowTableReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.TextReportDelegate;
import com.raldaro.wcf.components.reportbuilder.delegates.TitlePageReportDelegate;
import com.raldaro.wcf.components.table2.RowTableViewComponent;
import com.raldaro.wcf.components.titlepage.TitlePage;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.base.ContextInputImpl;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.impl.AbstractView;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.books.SimpleDashboardFrame;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.menu.MenuSectionImpl;
import com.raldaro.wcf.portal.components.menu.ScriptMenuOption;
import com.raldaro.wcf.portal.help.ContextHelp;
import com.raldaro.wcf.portal.menu.DataItem;
import com.raldaro.wcf.portal.menu.ImageItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.MenuItem;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.pdf.ReportEnums;
import com.raldaro.wcf.portal.util.Attributes;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;
import com.raldaro.wcf.portal.util.ReportUtils;
import com.raldaro.wcf.portal.viewcomponents.ViewComponentBuilder;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.UsageService;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

public class AjaxReportBuilder extends AjaxBasePortal<ReportBuilder> {
    private static final Log LOG = LogFactory.getLog(AjaxReportBuilder.class);


    private static final String CREATE_TEXT_BLOCK_KEY = "createReportText...";
    private static final String CREATE_PAGE_BREAK_KEY = "createReportPageBreak...";
    private static final String RUN_REPORT = "runReport";
    /**
     * Assigned once in the static block from the global "run_report_view_with_template" option. A
     * null value turns off both the run-report menu option and the run toolbar button.
     */
    private static final String RUN_VIEW_WITH_TEMPLATE_ID;
    private static final String SHOW_TUTORIAL = "showTutorial";
    private static final String ADD_PAGE_BREAK = "addPageBreak";
    /**
     * Both services are looked up once, when the class loads, and are shared by every builder
     * instance.
     */
    private static final UsageService USAGE_SERVICE = Registry.getInstance(UsageService.class);
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);

    /**
     * Null when RUN_VIEW_WITH_TEMPLATE_ID is null, so updateMenu must check it before adding it.
     */
    private final MenuOption runReport;
    private final MenuOption showTutorial;
    private MenuOption createPageBreak;
    /**
     * header and footer are set in the constructor. titlePage stays null until the first editable
     * render that shows a title page creates or finds it.
     */
    private AjaxDelegate header;
    private AjaxDelegate footer;
    private AjaxDelegate titlePage;

    static {
        CustomSettings globalSettings = CustomSettings.getGlobalSettings();
        RUN_VIEW_WITH_TEMPLATE_ID = globalSettings.getOption("run_report_view_with_template");
    }


    /**
     * Besides the inherited dialog and menu fields, the constructor resolves the header and footer
     * delegates. Each one is either reused from the inherited components map or built from the
     * report's default decoration view.
     */
    public AjaxReportBuilder(@NotNull ReportBuilder viewComponent, @NotNull Container container) {
        super(viewComponent, container, View.Purpose.reportlet, "reportalInputTreeInstructions", new ColumnPortalLayout(false));
        labelEditor = new NewTextBlockDialog(path, "createText", Constants.I18N, "userTextEntry");
        createTextBlock = new DraggableMenuOption(getGuid(), CREATE_TEXT_BLOCK_KEY, Constants.I18N, "text");
        // The script posts the action back to this component. For example, with path "p1", view id
        // "v7" and component path "r/x", the script reads Portal.fireAction('p1',
        // '_action=runReport&id=v7&path=r/x', event).
        runReport = RUN_VIEW_WITH_TEMPLATE_ID == null ? null
                : new ScriptMenuOption("run", getI18n(),
                "Portal.fireAction('" + path + "', '" + "_action" + '=' + RUN_REPORT + "&id=" + viewComponent.getViewId() + "&path=" + viewComponent.getPath() + "', event)");
        showTutorial = new ScriptMenuOption("tutorials", getI18n(),
                "Popup.showTransient(this, '" + path + "', '_part=tutorials')");

        // If the report has no header decoration yet, a default one is turned into a new nested
        // window and delegate. Otherwise the delegate already registered under the decoration
        // view's id is reused. If that lookup finds nothing, header stays null.
        ViewComponent decView = viewComponent.getDecorationView(ReportEnums.Function.header.name());
        if (decView == null) {
            decView = viewComponent.getDefaultDecorationView(ReportEnums.Function.header.name());
            header = createPageDecorationComponent(ReportEnums.Function.header.name(), decView);
            // createPageDecorationComponent has already registered the delegate under the new view
            // component's id. This line also registers it under the decoration view's id.
            components.put(decView.getId(), header);
        } else {
            header = components.get(decView.getId());
        }
        decView = viewComponent.getDecorationView(ReportEnums.Function.footer.name());
        if (decView == null) {
            decView = viewComponent.getDefaultDecorationView(ReportEnums.Function.footer.name());
            footer = createPageDecorationComponent(ReportEnums.Function.footer.name(), decView);
            components.put(decView.getId(), footer);
        } else {
            footer = components.get(decView.getId());
        }

        createPageBreak = new DraggableMenuOption(getGuid(), CREATE_PAGE_BREAK_KEY, Constants.I18N, "pageBreak");
    }

    @Override
    protected boolean hasTypeMatchedQuestions(@NotNull ComponentContext componentContext, @NotNull Type type, boolean isList) {
        List<DomainAssociation> domains = viewComponent.getDomains();
        if (domains == null || domains.isEmpty()) {
            return false;
        }
        Set<AddOption> options = AddOption.getOptionsForTypeAndList(componentContext, type, isList, domains,
                viewComponent.getFilter());
        return !options.isEmpty() && options.contains(AddOption.question);
    }

    @Override
    public void updateMenu(@NotNull ComponentContext componentContext, Map<String, MenuSection> sections) {
        MenuSection actions = sections.get("actions");
        if (runReport != null && AUTHORIZATION_SERVICE.checkPermission(RUN_REPORT)) actions.addOption(runReport);
        actions.addOption(showTutorial);

        super.updateMenu(componentContext, sections);

        if (viewComponent.isEditable()) {
            MenuSection setupActions = new MenuSectionImpl("pageBreak", Constants.I18N);
            setupActions.addOption(createPageBreak);
            sections.put(setupActions.getId(), setupActions);
        }
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        Component c = components.get(componentId);
        if (c != null) return c;
        return super.getComponent(componentId);
    }

    @Override
    @NotNull
    protected AjaxDelegate createDelegate(@NotNull ViewComponent childComponent) {
        View view = childComponent.getView();
        AjaxDelegate d;
        if (view == null) {
            d = new ErrorReportDelegate(childComponent, this);
        } else if (childComponent instanceof ReportText) {
            d = new TextReportDelegate(childComponent, this);
        } else if (childComponent instanceof MetricsWrapper) {
            d = new MetricsReportDelegate((MetricsWrapper) childComponent, this);
        } else if (childComponent instanceof PortletWrapper) {
            d = new PortletReportDelegate((PortletWrapper) childComponent, this);
        } else if (childComponent instanceof RowTableViewComponent) {
            d = new RowTableReportDelegate((RowTableViewComponent) childComponent, this);
        } else if (childComponent instanceof Label) {
            d = new LabelReportDelegate((Label) childComponent, this);
        } else if (childComponent instanceof KeyValueComponent) {
            d = new KeyValueReportDelegate((KeyValueComponent) childComponent, this);
        } else if (childComponent instanceof PageDecoration) {
            d = new PageDecorationReportDelegate((PageDecoration) childComponent, this);
        } else if (childComponent instanceof TitlePage) {
            // The title page delegate needs the report's own module. The assert only guards it
            // when assertions are enabled.
            Module module = getViewComponent().getView().getModule();
            assert module != null: "Module of the report builder should not be null";
            d = new TitlePageReportDelegate((TitlePage) childComponent, this, module);
        } else if (childComponent instanceof PageBreak) {
            d = new PageBreakReportDelegate((PageBreak) childComponent, this);
        } else {
            d = new DefaultReportDelegate(childComponent, this);
        }
        return d;
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        String guid = getGuid();
        if (!viewComponent.isEditable()) {
            renderContext.getScriptOut().append(
                    "new ColumnPortletContainer('").append(guid).append("_componentBody").append("', '").append(path).append("', 1, true)\n");
            portalLayout.renderPortlets(renderContext);
        } else {
            renderContext.getScriptOut().append("new BorderLayout('").append(guid).append("_componentBody").append("')\n")
                    .append("new SizingPane('").append(guid).append("_center', {behaviour: 'stretchable', minimum: 1}, {behaviour: 'natural', minimum: 1})\n")
                    .append("new ReportBuilder('").append(guid).append("_builder', '").append(path).append("')\n");

            Writer out = renderContext.getOut();
            out
                    .append("<div class=\"north\" style=\"padding-bottom: 6px;\">")
                    .append("<div class=\"reportalName selectable\">")
                    .append(StringEscapeUtils.escapeHtml(viewComponent.getView().getDisplayName(renderContext.getLocale())))
                    .append("</div>")
                    .append("<div class=\"toolbar\" style=\"overflow: hidden\">");
            renderToolbarButtons(renderContext);
            out.append("</div>");
            if (header != null) renderDecorationPortlet(renderContext, header);
            // On the first editable render with a title page, the title page view is created and
            // its delegate is cached both in the field and in components. Later renders reuse it
            // when getComponent("titlePage") returns a delegate.
            if (viewComponent.showTitlePage()) {
                Component component = getComponent("titlePage");
                if (component instanceof AjaxDelegate) {
                    titlePage = (AjaxDelegate) component;
                } else {
                    viewComponent.createTitlePageComponent();
                    ViewComponent tpVC = viewComponent.getDecorationView("titlePage");
                    if (tpVC != null) {
                        titlePage = createDelegate(tpVC);
                        components.put(tpVC.getId(), titlePage);
                    }
                }
                if (titlePage != null) renderDecorationPortlet(renderContext, titlePage);
            }

            // A null delegate makes renderDecorationPortlet write the table-of-contents
            // placeholder instead of a portlet.
            if (viewComponent.hasTableOfContents()) renderDecorationPortlet(renderContext, null);
            out.append("</div>")
                    .append("<div id=\"").append(guid).append("_center").append("\" class=\"center\" style=\"overflow-y: auto;\">")
                    .append("<div id=\"").append(guid).append("_builder").append("\">");
            portalLayout.renderPortlets(renderContext);
            out.append("</div></div>");
            // The footer goes into its own "south" region, after the scrolling center has been
            // closed.
            if (footer != null) {
                out.append("<div class=\"south\">");
                renderDecorationPortlet(renderContext, footer);
                out.append("</div>");
            }
        }
    }

    @Override
    public Map<String, AjaxDelegate> getComponents() {
        Map<String, AjaxDelegate> portletComponents = new LinkedHashMap<String, AjaxDelegate>();
        for (Map.Entry<String, AjaxDelegate> component : components.entrySet()) {
            AjaxDelegate value = component.getValue();
            if (showComponent(value.getViewComponent())) {
                portletComponents.put(component.getKey(), value);
            }
        }
        return portletComponents;
    }

    @Override
    protected void renderInstructions(RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        out
                .append("<div class=\"portalInstructions\">")
                .append(PORTAL_I18N.getHtmlString(locale, "reportalInstructions"))
                .append("</div>");
    }

    @Override
    protected void renderPortlet(RenderContext renderContext, AjaxDelegate portlet, boolean maximized, Attributes attrs) throws IOException {
        ViewComponent pvc = portlet.getViewComponent();
        Writer out = renderContext.getOut();
        out.append("<div id=\"").append(getGuid()).append("_p").append(portlet.getId()).append("\" class=\"portlet");
        if (viewComponent.isEditable()) {
            out.append(" enabled");
        }
        if (isDataPortlet(renderContext, pvc)) {
            out.append(" data");
        }

        if ("wcf.page-break".equals(pvc.getInfo().getId())) {
            out.append(" decorationReportlet\">");
        } else {
            out.append(" reportlet\">");
        }
        renderChildDelegate(renderContext, portlet, false, !maximized, attrs);
        out.append("</div>");
    }

    @Override
    protected void renderChildDelegate(@NotNull RenderContext renderContext, @NotNull AjaxDelegate nestedComponent, boolean renderBorder, boolean opaque, boolean margin, boolean renderStateControl, boolean legacySizing, Attributes attrs) throws IOException {
        ViewComponent vc = nestedComponent.getViewComponent();
        Writer out = renderContext.getOut();

        if (viewComponent.isEditable()) {
            out.append("<div class=\"controls\">");
            if (vc.getCustomizer() != null) nestedComponent.renderCustomizerLink(renderContext);
            renderWindowControl(renderContext, nestedComponent);
            out.append("</div>");
        }

        out.append("<div id=\"").append(vc.getGuid()).append("_componentBody").append("\">");
        // The child's view component is pushed for the duration of its render, so it renders
        // within its own context. It is then popped, leaving the stack as it was.
        renderContext.pushViewComponent(vc);
        nestedComponent.render(renderContext);
        renderContext.popViewComponent();
        out.append("</div>");
    }

    @Override
    @NotNull
    protected PopupMenu getWindowMenu(RenderContext renderContext, AjaxDelegate nestedComponent) {
        PopupMenu menu = new PopupMenu();
        addCommonOptions(renderContext, nestedComponent, menu);
        return menu;
    }

    @Override
    protected void addCommonOptions(RenderContext renderContext, AjaxDelegate nestedComponent, Menu menu) {
        if (viewComponent.isEditable()) {
            ViewComponent nestedViewComponent = nestedComponent.getViewComponent();
            View view = nestedViewComponent.getView();
            if (isShareable(view)) {
                menu.addMenuItem(new DataItem(Constants.I18N, "share...", "showShareDialog", "share", "window-decorations/"));
            }

            if (isRemovable(nestedComponent)) {
                menu.addMenuItem(new DataItem(Constants.I18N, "remove...", "removePortlet", "delete", "window-decorations/"));
            }
        }

        if (!(nestedComponent instanceof TextReportDelegate) && !(nestedComponent instanceof PageBreakReportDelegate)) {
            menu.addMenuItem(new DataItem(Constants.I18N, "preview", "showPreview", "preview", "window-decorations/"));
        }

        if (viewComponent.isEditable() && hasPortletCustomizer(renderContext, nestedComponent)) {
            menu.addMenuItem(new DataItem(Constants.I18N, "editProperties...", "showEditorDialog", "config", "window-decorations/"));
        }
    }

    @Override
    protected boolean isRemovable(@NotNull AjaxDelegate delegate) {
        return !delegate.getId().equals(header.getId()) && !delegate.getId().equals(footer.getId())
                && (titlePage == null || !delegate.getId().equals(titlePage.getId()));
    }

    @Override
    @NotNull
    protected Component createContextHelp() {
        // Editable reports get report-builder help. Read-only reports keep the base help.
        return viewComponent.isEditable()
                ? new ContextHelp(getI18n(), "contextHelp", "help|usingReportBuilder")
                : super.createContextHelp();
    }

    @Override
    protected boolean showComponent(ViewComponent childComponent) {
        if (childComponent.isHidden()) return false;
        String childId = childComponent.getId();
        return !(ReportEnums.Function.header.name().equals(childId)
                || ReportEnums.Function.footer.name().equals(childId)
                || childComponent instanceof TitlePage);
    }

    @Override
    public void renderBackgroundCSS(@NotNull RenderContext renderContext) throws IOException {
    }

    @ProcessAction(RUN_REPORT)
    public String executeReport(ActionContext actionContext) throws IOException {
        // Assumes the root container is a SimpleDashboardFrame; any other container type makes
        // this cast throw ClassCastException. The popup is created for the configured template
        // view.
        SimpleDashboardFrame frame = (SimpleDashboardFrame) getRootComponent().getContainer();
        return frame.createReportPopupWindow(actionContext, RUN_VIEW_WITH_TEMPLATE_ID);
    }

    @ProcessAction("changeName")
    public String changeName(ActionContext actionContext) throws IOException {
        View view = viewComponent.getView();
        Module module = view.getModule();
        if (module == null) return null;
        String name = StringUtils.trimToNull(actionContext.getParameter("value"));
        if (name == null) name = DefinitionUtils.getDefaultName(module, ModuleItemType.view, "myReport",
                actionContext.getLocale());
        view.setDisplayName(name);
        ((AbstractView) view).updateStrings();
        ModuleManager.storeModule(module);
        return null;
    }

    @ProcessAction("refresh")
    public String refresh(ActionContext actionContext) throws IOException {
        // Sets renderAll so that the full-page path returned below re-renders every part.
        renderAll = true;
        return getFullPageRenderPath();
    }

    @ProcessAction("toggleDecoration")
    public String processToggleDecoration(ActionContext actionContext) throws IOException {
        View view = getViewComponent().getView();
        assert view != null;
        ConfigDataObject config = view.getConfiguration();
        if (config != null) {
            String key = StringUtils.trimToNull(actionContext.getParameter("key"));
            assert key != null;
            boolean hide = StringUtils.trimToNull(actionContext.getParameter("hide")) != null;
            config.set(key, Boolean.valueOf(!hide));

            Module module = view.getModule();
            assert module != null: "The module shouldn't be null";
            ModuleManager.storeModule(module);
            renderAll = true;
            return getFullPageRenderPath();
        }
        return null;
    }

    @ProcessAction(ADD_PAGE_BREAK)
    public String processCreatePageBreak(ActionContext actionContext) throws IOException {
        String before = extractComponentId(actionContext.getParameter("before"));

        String component_id = viewComponent.getNextComponentId();
        ViewImpl view = new ViewImpl("wcf.page-break", "nested", false);
        view.setDisplayName(Constants.I18N.getString(actionContext.getLocale(), "pageBreak"));
        view.addContextInput(ContextInputImpl.createDefaultTimeRangeInput());
        // The page-break view gets the default component configuration and a default time-range
        // input. It is initialised only when the report view has a module.
        ConfigDataObject viewConfig = ConfigDataUtils.createComponentConfig("wcf.page-break");
        assert viewConfig != null;
        view.setConfiguration(viewConfig);
        final Module module = viewComponent.getView().getModule();
        if (module != null) view.initialize(module);

        ConfigDataObject config = ConfigDataUtils.createWindowConfig(viewComponent.getView().getComponentId());
        assert config != null;
        portalLayout.updateWindowConfig(config, null);
        // The window gets the next free component id and an empty size. Its window configuration
        // has already been adjusted by the layout.
        WindowImpl window = new WindowImpl(component_id, null, Size.EMPTY_SIZE, config);
        window.setNestedView(view);

        ViewComponent pageBreak = new PageBreak.Builder(viewComponent, view, window)
                .id(component_id).topLevelBox(true).build();
        CompositeView compositeView = (CompositeView) viewComponent.getView();
        // This must run before addWindow. The window that will precede the break is found relative
        // to "before", or as the last existing window, and is given newPage=after. After the
        // insert, that lookup would find the break itself.
        updateWindowConfig(compositeView, before, null);
        compositeView.addWindow(window, before);
        viewComponent.addViewComponent(pageBreak);

        addComponent(createDelegate(pageBreak), before);
        viewComponent.store(actionContext);

        final String pageBreakId = pageBreak.getId();
        // The response header and the portletFragment part carry the new break's id, so the reply
        // can render only that fragment.
        actionContext.addHeader("X-WCF-PortletId", generatePortletId(pageBreakId));
        actionContext.setPart("portletFragment", new Object[]{pageBreakId});
        return path;
    }

    @RenderPart("tutorials")
    public void renderTutorials(FragmentContext fragmentContext) throws IOException {
        Locale locale = fragmentContext.getLocale();
        Writer out = fragmentContext.getOut();
        CustomSettings globalSettings = CustomSettings.getGlobalSettings();
        out.append("<div style=\"margin-left: 1em\">");
        for (Map.Entry<String, String> entry : globalSettings.getVideos().entrySet()) {
            out.append("<div>")
                    .append("<a href=\"#\" onclick=\"Help.displayTopic('")
                    .append("video|")
                    .append(entry.getValue())
                    .append("'); Popup.hideAll(); return false;\">")
                    .append(getI18n().getHtmlString(locale, entry.getKey())).append("</a>")
                    .append("</div>");
        }
        out.append("</div>");
    }

    @Override
    public String movePortlet(ActionContext actionContext) {
        adjustWindowConfigAfterRemove(actionContext);

        String componentId = extractComponentId(actionContext.getParameter("portlet"));
        String before = AjaxPortletContainer.extractComponentId(actionContext.getParameter("before"));
        CompositeView view = (CompositeView) viewComponent.getView();
        Window currentWin = view.removeWindow(componentId);
        try {
            View currentView = currentWin.getView();
            // A moved page break is treated like a new insertion, which marks the window now in
            // front of it. Any other window passes its own configuration, so it is marked only if
            // it lands directly before a page break.
            if ("wcf.page-break".equals(currentView.getComponentId())) {
                updateWindowConfig(view, before, null);
            } else {
                updateWindowConfig(view, before, currentWin.getConfiguration());
            }
            view.addWindow(currentWin, before);
            viewComponent.addComponent(viewComponent.removeComponent(componentId), before);
            addComponent(components.remove(componentId), before);
            viewComponent.store(actionContext);
        } catch (DefinitionNotFoundException e) {
            LOG.error("View of the window '" + componentId + "' is not found", e);
        }
        return null;
    }

    @Override
    public String removePortlet(ActionContext actionContext) {
        // The neighbour configuration is adjusted first, while the window being removed can still
        // be found in the composite view.
        adjustWindowConfigAfterRemove(actionContext);
        return super.removePortlet(actionContext);
    }

    private void adjustWindowConfigAfterRemove(ActionContext actionContext) {
        // Re-derives "newPage" on the window in front of the removed one. The flag is cleared,
        // then set to after only if the window behind the removed one is a page break. For
        // example, in A, X, B where B is a page break, removing X leaves A with newPage=after. A
        // preceding page break is left unchanged, and a removed first window needs no change.
        String componentId = extractComponentId(actionContext.getParameter("portlet"));
        CompositeView view = (CompositeView) viewComponent.getView();
        Window previousWindow = view.getPreviousWindow(componentId);
        if (previousWindow == null) return;
        // The id is captured before the try block so the log message can name the window if its
        // view cannot be resolved.
        String windowId = previousWindow.getId();
        try {
            View previousView = previousWindow.getView();
            Window nextWindow = view.getNextWindow(componentId);
            ConfigDataObject winConfig = previousWindow.getConfiguration();
            if (!"wcf.page-break".equals(previousView.getComponentId()) && winConfig != null) {
                winConfig.unset("newPage");
                if (nextWindow != null) {
                    View nextView = nextWindow.getView();
                    if ("wcf.page-break".equals(nextView.getComponentId())) {
                        winConfig.set("newPage", ReportEnums.NewPage.after);
                    }
                }
            }
        } catch (DefinitionNotFoundException e) {
            LOG.error("View of the window '" + windowId + "' is not found", e);
        }
    }

    @Override
    protected void updateWindowConfig(@NotNull CompositeView view, @Nullable String before, @Nullable ConfigDataObject currentWindowConfig) {
        String windowId = "";
        try {
            if (currentWindowConfig == null) {
                Window windowToInsertAfter = null;
                if (before == null) {
                    Collection<Window> windows = view.getWindows();
                    // The last element of the iteration order is taken as the window that will
                    // come just before an appended item. An empty report gives null, and the
                    // method returns early.
                    if (!windows.isEmpty()) windowToInsertAfter = (Window) windows.toArray()[windows.size() - 1];
                } else {
                    windowToInsertAfter = view.getPreviousWindow(before);
                    // Header and footer windows have the ids "header" and "footer", the same ids
                    // createPageDecorationComponent uses. They never get newPage set here.
                    if (windowToInsertAfter != null && (ReportEnums.Function.footer.name().equals(windowToInsertAfter.getId())
                            || ReportEnums.Function.header.name().equals(windowToInsertAfter.getId())))
                        windowToInsertAfter = null;
                }
                if (windowToInsertAfter == null) return;
                windowId = windowToInsertAfter.getId();
                View nestedView = windowToInsertAfter.getView();
                if (!"wcf.page-break".equals(nestedView.getComponentId())) {
                    ConfigDataObject winConfig = windowToInsertAfter.getConfiguration();
                    if (winConfig != null) winConfig.set("newPage", ReportEnums.NewPage.after);
                }
            } else if (before != null) {
                Window windowToInsertBefore = view.getWindow(before);
                Window windowToInsertAfter = view.getPreviousWindow(before);
                windowId = windowToInsertBefore.getId();
                View nestedView = windowToInsertBefore.getView();
                if ("wcf.page-break".equals(nestedView.getComponentId())) {
                    currentWindowConfig.set("newPage", ReportEnums.NewPage.after);
                    if (windowToInsertAfter != null) {
                        ConfigDataObject afterWinConfig = windowToInsertAfter.getConfiguration();
                        if (afterWinConfig != null) afterWinConfig.unset("newPage");
                    }
                }
            }
        } catch (DefinitionNotFoundException e) {
            LOG.error("View of the window '" + windowId + "' is not found", e);
        }
    }

    @Override
    protected boolean canDelete() {
        return USAGE_SERVICE.getViewUsages(viewComponent.getView().getFullyQualifiedId()).isEmpty();
    }

    /**
     * Button order is add view, add text, the title-page and table-of-contents toggles,
     * properties, optional run, then tutorials. Each toggle's image and action name follow the
     * current state; for example, when a title page is shown the button is "hideTitlePage". The
     * run button is shown under the same two conditions as the run menu option.
     */
    private void renderToolbarButtons(@NotNull RenderContext renderContext) throws IOException {
        I18n i18n = getI18n();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();

        Writer out = renderContext.getOut();
        RenderUtils.renderToolbarButton(out, contextPath, themePath, i18n, locale,
                "report/toolbar/addView", imageExt, "addView", "addView", true, false);
        RenderUtils.renderToolbarButton(out, contextPath, themePath, i18n, locale,
                "report/toolbar/addText", imageExt, "addText", "addText", true, false);

        out.append("<span class=\"separator\"></span>");
        String imageName = !viewComponent.showTitlePage() ? "showTitlePage" : "hideTitlePage";
        RenderUtils.renderToolbarButton(out, contextPath, themePath, i18n, locale,
                "report/toolbar/" + imageName, imageExt, imageName, imageName, true, false);
        imageName = !viewComponent.hasTableOfContents() ? "showToc" : "hideToc";
        RenderUtils.renderToolbarButton(out, contextPath, themePath, i18n, locale,
                "report/toolbar/" + imageName, imageExt, imageName, imageName, true, false);
        RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                "report/toolbar/editProperties", imageExt, "properties", "editProperties", true, false);
        if (RUN_VIEW_WITH_TEMPLATE_ID != null
                && AUTHORIZATION_SERVICE.checkPermission(RUN_REPORT)) {
            out.append("<span class=\"separator\"></span>");
            RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                    "report/toolbar/runReport", imageExt, "run", RUN_REPORT, true, false);
        }
        out.append("<span class=\"separator\"></span>");
        RenderUtils.renderToolbarButton(out, contextPath, themePath, i18n, locale,
                "help/video", imageExt, "tutorials", SHOW_TUTORIAL, true, false);
    }

    private void renderDecorationPortlet(@NotNull RenderContext renderContext, @Nullable AjaxDelegate delegate) throws IOException {
        // A null delegate writes the localized table-of-contents placeholder with an empty element
        // id. Otherwise the id follows the renderPortlet pattern, guid + "_p" + delegate id, and
        // window controls are added only for editable reports.
        Writer out = renderContext.getOut();
        String pId = delegate == null ? StringUtils.EMPTY : getGuid() + "_p" + delegate.getId();
        out.append("<div id=\"").append(pId).append("\" class=\"decorationReportlet\">");
        if (delegate == null) {
            out.append(getI18n().getHtmlString(renderContext.getLocale(), "toc"));
        } else {
            if (viewComponent.isEditable()) {
                out.append("<div class=\"controls\">");
                renderWindowControl(renderContext, delegate);
                out.append("</div>");
            }
            delegate.render(renderContext);
        }
        out.append("</div>");
    }

    @NotNull
    private AjaxDelegate createPageDecorationComponent(@NotNull String purpose, @NotNull ViewComponent decorationView) {
        String componentId = decorationView.getView().getComponentId();
        final ViewImpl view = new ViewImpl(componentId, "nested", false);
        ConfigDataObject viewConfig;
        try {
            viewConfig = DefinitionUtils.deepCopy(decorationView.getView().getConfiguration());
        } catch (JiBXException e) {
            throw new IllegalStateException("Error creating deep copy of the configuration", e);
        }
        view.setDisplayName("Report Generated " + purpose);
        // The default context inputs are added first. An input from the source view is copied only
        // when its key is still free, so on a key clash the default wins.
        ReportUtils.addDefaultContextInputs(view, true);
        for (Map.Entry<String, ContextInput> entry : decorationView.getView().getContextInputs().entrySet()) {
            Map<String, ContextInput> inputs = view.getContextInputs();
            String key = entry.getKey();
            if (!inputs.containsKey(key)) inputs.put(key, entry.getValue());
        }
        view.getContextEntries().addAll(decorationView.getView().getContextEntries());
        view.setConfiguration(viewConfig);
        final Module module = viewComponent.getView().getModule();
        if (module != null) view.initialize(module);

        ConfigDataObject winConfig = ConfigDataUtils.createWindowConfig(viewComponent.getView().getComponentId());
        assert winConfig != null;
        // The purpose string must name a ReportEnums.Function constant, or valueOf throws
        // IllegalArgumentException. That purpose also becomes the window id, which the
        // header/footer checks in updateWindowConfig rely on.
        winConfig.set("function", ReportEnums.Function.valueOf(purpose));
        WindowImpl window = new WindowImpl(purpose, null, new Size(null, null), winConfig);
        window.setNestedView(view);
        ((CompositeView) viewComponent.getView()).addWindow(window, null);
        final ViewComponent newVC = new ViewComponentBuilder(viewComponent, window)
                .id(null).title(false).hidden(true).formMode(false).build();
        viewComponent.addViewComponent(newVC);

        AjaxDelegate delegate = createDelegate(newVC);
        components.put(newVC.getId(), delegate);
        return delegate;
    }

    private void renderWindowControl(@NotNull RenderContext renderContext, @NotNull AjaxDelegate delegate) throws IOException {
        // Only image items with both an image and a tooltip are drawn as window decoration icons.
        // All other menu items are skipped.
        for (MenuItem menuItem : getWindowMenu(renderContext, delegate).getMenuItems()) {
            if (menuItem instanceof ImageItem) {
                ImageItem item = (ImageItem) menuItem;
                String img = item.getImg();
                String tooltip = item.getTooltip();
                if (img != null && tooltip != null) {
                    ComponentUtils.renderWindowDecoration(renderContext, item.getI18n(), img, tooltip, null, item.getAction());
                }
            }
        }
    }
}
