/*
 * Provides a wizard panel base that shows a tabbed property editor wrapped around a live portlet
 * preview. The constructor registers a PortletPreview child and a single preview tab, and
 * initialize binds the current view into that preview and can seed one context value. render
 * writes a border-layout div holding the summary, the left panel and the center panel, and emits a
 * matching script constructor for each. The setProperty action hands one name/value pair to the
 * subclass's processField and then asks for the "preview" part, which renderPreviewPart redraws.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.data.PortletPreview;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must implement processField, while renderLeftPanel and renderOtherTabs write nothing
 * unless overridden.
 */
public abstract class AbstractPreviewPanel extends AbstractContainer implements WizardPanel {

    protected static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");

    private final static Log LOG = LogFactory.getLog(AbstractPreviewPanel.class);

    /**
     * This one value is used as the tab key, as the render part name and as the id suffix of the
     * preview child, so all three refer to the same preview.
     */
    protected static final String PREVIEW = "preview";
    /**
     * Serves both as the DOM id of the center div and as the container id given to the
     * WizardPropertyEditor script and to renderTabs.
     */
    protected static final String TAB_CONTAINER_ID = "wizardTabContainer";

    protected static final String TREE_ON_SELECT = "treeOnSelect";
    private static final String SET_PROPERTY = "setProperty";

    protected View currentView;
    protected final String wizardPath;

    protected ConfigDataObject config;
    protected boolean forReport;
    protected PortletPreview portletPreview;
    /**
     * Starts with the preview tab only; renderCenterPanel passes every entry to the editor script,
     * so tabs added by a subclass appear there too.
     */
    protected List<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * Only adds a tooltip to the preview div and does not change what is rendered.
     */
    private boolean partialPreview;


    protected AbstractPreviewPanel(@NotNull String id,
                                   @NotNull String wizardPath,
                                   @Nullable View currentView,
                                   boolean forReport,
                                   @Nullable String portletHeight,
                                   boolean partialPreview) {
        super(id, wizardPath);

        this.forReport = forReport;
        this.currentView = currentView;
        this.wizardPath = wizardPath;
        this.partialPreview = partialPreview;

        tabs.add(new TabInfo("_preview", I18N, PREVIEW));

        // Uses path, which is set by the super constructor, so the child id becomes
        // "wizardTabContainer_preview".
        portletPreview = new PortletPreview(TAB_CONTAINER_ID + '_' + PREVIEW, path, forReport, portletHeight);
        addComponent(portletPreview);
    }

    protected AbstractPreviewPanel(@NotNull String id,
                                   @NotNull String wizardPath,
                                   @Nullable View currentView,
                                   boolean forReport,
                                   boolean partialPreview) {
        // Delegates with no portlet height.
        this(id, wizardPath, currentView, forReport, null, partialPreview);
    }

    protected AbstractPreviewPanel(@NotNull String id,
                                   @NotNull String wizardPath,
                                   @Nullable View currentView,
                                   boolean forReport) {
        // Delegates with no portlet height and a full preview.
        this(id, wizardPath, currentView, forReport, null, false);
    }

    @NotNull
    public View getCurrentView() {
        return this.currentView;
    }

    /**
     * The root component is always updated; the context value is stored only when both key and obj
     * are non-null, and the view component is popped on every path after it is pushed.
     */
    public void initialize(@NotNull ComponentContext componentContext, @Nullable String key, @Nullable Object obj) {
        assert this.currentView != null : "Incorrect assumption that the current view is null";

        this.portletPreview.updateRootComponent(componentContext, this.currentView);

        if (key != null && obj != null) {
            final ViewComponent viewComponent = this.portletPreview.getViewComponent();
            // Pushed before evaluation so that both the RuntimeValue and initContext run in the
            // preview's scope.
            componentContext.pushViewComponent(viewComponent);

            if ((obj instanceof RuntimeValue)) {
                try {
                    // The evaluated result is stored, not the RuntimeValue wrapper.
                    obj = ((RuntimeValue) obj).getValue(componentContext);
                }
                catch (RuntimeValueException localVEException) {
                    // If evaluation fails, nothing is stored and the view component is not
                    // initialized.
                    LOG.error("Failed to evaluate runtime value", localVEException);
                    componentContext.popViewComponent();
                    return;
                }
            }

            // Stored before initContext so that the view component can read the key while it
            // initializes.
            componentContext.getContext().put(key, obj);
            viewComponent.initContext(componentContext);
            componentContext.popViewComponent();
        }
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentcontext) {
        // No form input is read here, because edits arrive through the setProperty action.
        return true;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Writer scriptWriter = renderContext.getScriptOut();
        scriptWriter
                .append("new BorderLayout('")
                .append(this.guid)
                .append("')\n");
        // The div stays open until the left and center panels are written, so both nest inside the
        // layout created on guid.
        out.append("<div id=\"").append(this.guid).append("\" class=\"maximized\">");

        // The title key is the component id plus "Title", so an id "chartPreview" looks up
        // "chartPreviewTitle".
        PanelHelper.renderPanelSummary(renderContext,
                                       I18N.getHtmlString(renderContext.getLocale(), getId() + "Title"),
                                       null,
                                       "10", true);
        renderLeftPanel(renderContext);
        renderCenterPanel(renderContext);
        out.append("</div>");
    }

    public void renderLeftPanel(@NotNull RenderContext renderContext) throws IOException {
    }

    protected void renderCenterPanel(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        Writer scriptWriter = renderContext.getScriptOut();

        // Emits new WizardPropertyEditor(wizardPath, container id, component path, [tabs]), with
        // renderTabs filling the bracketed list.
        scriptWriter
                .append("new WizardPropertyEditor('")
                .append(this.wizardPath)
                .append("', '")
                .append(TAB_CONTAINER_ID)
                .append("', '")
                .append(this.path)
                .append("', [");
        EditorUtils.renderTabs(scriptWriter, locale, TAB_CONTAINER_ID, tabs);
        scriptWriter.append("])\n");

        out.append("<div class=\"center maximized\" style=\"margin-left: 4px\" id=\"")
                .append(TAB_CONTAINER_ID)
                .append("\">");
        // Together with the center div this opens three divs, and all of them are closed at the
        // end of the method.
        out.append(
                "<div class=\"fieldBlock maximized\" style=\"margin: 0px;\"><div class=\"tabPanel\"></div><div class=\"tabPanelContainer\" style=\"display: none; width: 559px; height: 420px\">");

        // Lets render the preview panel
        renderContext.getScriptOut().append("new PreviewLayout('")
                .append(this.portletPreview.getId())
                .append("');\n");

        out.append("<div id=\"")
                .append(this.portletPreview.getId())
                .append("\" class=\"portletEditor border");
        if (partialPreview) {
            // Closes the class attribute early and adds a title, giving class="portletEditor
            // border" title="..."; the following quote and bracket then close the tag in either
            // case.
            out.append("\" title=\"").append(I18N.getHtmlString(locale, "partialPreview"));
        }
        out.append("\">");

        // The preview is rendered only when a view exists, with its view component on the stack
        // for the call.
        if (this.currentView != null) {
            renderContext.pushViewComponent(this.portletPreview.getViewComponent());
            this.portletPreview.renderRootComponent(renderContext);
            renderContext.popViewComponent();
        }
        out.append("</div>");

        // Extra tab content is written inside tabPanelContainer after the preview div.
        renderOtherTabs(renderContext);

        out.append("</div></div></div>");
        RenderUtils.renderStyle(out, renderContext.getStylesOut());
    }

    @ProcessAction(SET_PROPERTY)
    public String setProperty(@NotNull ActionContext actionContext) throws IOException {
        String fieldName = actionContext.getParameter("name");
        // "name" is required, but it is checked only when assertions are enabled; "value" is
        // passed on as received.
        assert fieldName != null : "Missing 'name' parameter";

        String fieldValue = actionContext.getParameter("value");
        processField(actionContext, fieldName, fieldValue);

        // Asks for the preview part so that the client redraws the preview after the change, and
        // the panel path is returned as the action result.
        actionContext.setPart("preview", new Object[0]);
        return this.path;
    }

    @RenderPart(PREVIEW)
    public void renderPreviewPart(@NotNull FragmentContext fragmentContext) throws IOException {
        // Wraps the preview's part output between the helper's start and finish markup.
        PanelHelper.renderPartStart(fragmentContext);
        portletPreview.renderPartPreview(fragmentContext, true);
        PanelHelper.renderPartFinish(fragmentContext);
    }

    /**
     * Called once per setProperty request to apply one edited field; fieldValue may be null.
     */
    protected abstract void processField(@NotNull ActionContext actionContext,
                                         @NotNull String fieldName,
                                         @Nullable String fieldValue) throws IOException;

    /**
     * By default no tabs are rendered beyond the preview.
     */
    protected void renderOtherTabs(@NotNull RenderContext renderContext) throws IOException {
    }
}
