/*
 * Abstract editor for composite views, which hold windows that each refer to a view. In display
 * mode it renders the inherited view output and then, unless the original definition is an
 * EntityForwardReference, an HTML table per window with a linked view name, component, size,
 * scrollbars, context, configuration and configuration override. The links come back as the
 * inspectWindow action, which pins the current tab and opens an editor for the window's view, or
 * as inspectNestedView on the container view editor for nested views. Static helpers render and
 * read the scrollbar and show-title/show-border fields shared by window forms, and parse width or
 * height parameters into Length values. Subclasses supply updateCompositeView, which updateView
 * calls.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemModalEditor;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all composite view editors. This mainly deals with managing Windows.
 */
public abstract class CompositeViewEditor extends ViewEditor<CompositeView> {

    private static final Log LOG = LogFactory.getLog(CompositeViewEditor.class);

    /**
     * One constant serves as both the ProcessAction key and the _action value in the links built
     * by renderWindowsInfo, so the two cannot drift apart.
     */
    private static final String INSPECT_WINDOW_ACTION = "inspectWindow";

    /**
     * Set through setContainerViewEditor and used only for nested views: their links point at its
     * path, and inspectView hands them to it. It stays null until set, so it must be set before a
     * composite view with nested views is rendered or inspected.
     */
    protected ContainerViewEditor containerViewEditor;

    protected CompositeViewEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container,
                                  @NotNull Module module) {
        super(id, parentPath, container, module);
    }

    void setContainerViewEditor(@NotNull ContainerViewEditor containerViewEditor) {
        this.containerViewEditor = containerViewEditor;
    }

    /**
     * Package-private access to the inherited mode, which may be null.
     */
    @Nullable
    ModuleItemModalEditor.Mode getMode() {
        return mode;
    }

    /**
     * Renders the configuration of this composite view. (Includes the list of windows by default.). Subclasses can override to add more
     * content.
     *
     * @param renderContext the render context
     */
    @Override
    protected void renderDisplayMode(RenderContext renderContext) throws IOException {
        super.renderDisplayMode(renderContext);
        // A forward reference gets no window list; renderWindowsInfo casts the original definition
        // to CompositeView.
        if (!(getOriginalDefinition() instanceof EntityForwardReference)) {
            renderWindowsInfo(renderContext);
        }
    }

    @Override
    protected CompositeView createView(String componentId) {
        // New composite views start as a CompositeViewImpl that carries the given component id.
        return new CompositeViewImpl(componentId, null, true);
    }

    /**
     * Subclasses should update the view in this method as desired.
     */
    protected abstract void updateCompositeView();

    @Override
    protected void updateView() {
        updateCompositeView();
    }

    /**
     * Default of null; subclasses with a window context editor, such as
     * CompositeViewEditorWithWindowProperties, return it.
     */
    protected ContextEditor getWindowContextEditor() {
        return null;
    }

    /**
     * Both boxes are unchecked when the window or its configuration is null. The checkbox names
     * match the parameters updateShowOptions reads back, so renaming one side breaks the round
     * trip.
     */
    protected static void renderShowOptions(Writer out, Locale locale, Window window, boolean disabled) throws IOException {
        boolean showTitle = false;
        boolean showBorder = false;
        if (window != null) {
            ConfigDataObject config = window.getConfiguration();
            if (config != null) {
                showTitle = config.getBoolean("showTitle");
                showBorder = config.getBoolean("showBorder");
            }
        }
        out.write("<div>");
        RenderUtils.renderCheckbox(out, "showTitle", null, showTitle, disabled, (String[][]) null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "showTitle", "showTitle");
        out.write("</div><div>");
        RenderUtils.renderCheckbox(out, "showBorder", null, showBorder, disabled, (String[][]) null);
        RenderUtils.renderLabel(out, Constants.I18N, locale, "showBorder", "showBorder");
        out.write("</div>");
    }

    /**
     * Enabled scrollbar select followed by the show options; updateCommonWindowFields reads the
     * same fields back.
     */
    public static void renderCommonWindowFields(Writer out, Locale locale, Window window) throws IOException {
        EditorUtils.renderScrollbarSelect(out, locale, window, false);
        renderShowOptions(out, locale, window, false);
    }

    private void renderWindowsInfo(RenderContext renderContext) throws IOException {
        View originalView = getOriginalDefinition();
        Collection<Window> windows = ((CompositeView) originalView).getWindows();
        // With no windows nothing is written, not even the views label.
        if (!windows.isEmpty()) {
            Writer out = renderContext.getOut();
            Locale locale = renderContext.getLocale();
            String contextPath = renderContext.getContextPath();
            UserAgent userAgent = renderContext.getUserAgent();
            String requestUrl = renderContext.getTheme().getRequestUrl();
            // The container path is passed as the action path to the context and configuration
            // renderers.
            String actionPath = this.container.getPath();

            RenderUtils.renderLabel(out, Constants.I18N, locale, "views");
            out.write("<table style=\"margin-left: 2em;\">");
            for (Window window : windows) {
                View view = null;
                String viewId = window.getViewId();
                String viewDisplayName;
                try {
                    // If the view cannot be resolved, getView throws, view stays null and the name
                    // becomes the localized viewNotFound text with the view id; the link and
                    // component rows are then skipped.
                    view = window.getView();
                    // Views from another module are shown by fully qualified name, views of the
                    // same module by display name; modules are compared by reference.
                    if (view.getModule() != originalView.getModule()) {
                        viewDisplayName = view.getFullyQualifiedName(locale);
                    } else {
                        viewDisplayName = view.getDisplayName(locale);
                    }
                } catch (DefinitionNotFoundException ignored) {
                    viewDisplayName = Constants.I18N.getString(locale, "viewNotFound", viewId);
                }
                // The name is HTML-escaped here, before it goes into the link text or the
                // nestedParam message.
                viewDisplayName = StringEscapeUtils.escapeHtml(viewDisplayName);
                out.write("<tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "name");
                out.append("</td><td>");
                if (view == null) {
                    out.append(viewDisplayName);
                } else {
                    String pathToUse = path;
                    String action = INSPECT_WINDOW_ACTION;
                    // Nested views link to the container view editor's path with inspectNestedView
                    // and get the nestedParam label; other views link to this editor with
                    // inspectWindow, which processInspectWindow handles.
                    if (view.isNested()) {
                        pathToUse = containerViewEditor.getPath();
                        action = "inspectNestedView";
                        viewDisplayName = Constants.I18N.getString(locale, "nestedParam", viewDisplayName);
                    }
                    // The onclick passes the target path and a query of _action and the window id
                    // to DefinitionsTab.reloadEditorContainer and returns its result, which
                    // decides whether the "#" href is followed. The icon URL joins the context
                    // path, the theme request URL, /images/toolbar/inspect and the user agent's
                    // image extension.
                    out.append("<a href=\"#\" onclick=\"return DefinitionsTab.reloadEditorContainer('").append(pathToUse).append("', '_action=").append(action).append("&amp;id=").append(window.getId()).append("')\"><img src=\"").append(contextPath).append(requestUrl).append("/images/toolbar/inspect").append(userAgent.getImageExt()).append("\" alt=\"\" style=\"margin-right: 3px\"/>").append(viewDisplayName).append("</a>");
                }
                out.append("</td></tr>");

                if (view != null) {
                    ComponentInfo componentInfo = ComponentManager.getViewComponentInfo(view.getComponentId());
                    out.append("<tr><td>");
                    RenderUtils.renderLabel(out, Constants.I18N, locale, "component");
                    out.append("</td><td>").append(componentInfo.getDisplayName(locale)).append("</td></tr>");
                }

                Size size = window.getSize();
                out.append("<tr><td>");
                RenderUtils.renderLabel(out, Constants.I18N, locale, "size");
                out.append("</td><td>");
                DefinitionUtils.renderSizeInfo(out, locale, size);
                out.append("</td></tr>");

                Scrollbars scrollbars = window.getScrollbars();
                // The scrollbar row appears only when a value is set, labeled by the localized
                // enum name.
                if (scrollbars != null) {
                    ComponentUtils.renderRow(out, locale, "scrollbars", Constants.I18N.getString(locale, scrollbars.name()));
                }

                if (!window.getContext().isEmpty()) {
                    DefinitionUtils.renderContextInRowAsHTML(window.getContext(), module, actionPath, renderContext);
                }

                ConfigDataObject config = window.getConfiguration();
                if (config != null) {
                    out.write("<tr><td colspan=\"2\">");
                    DefinitionUtils.renderConfiguredPropertiesAsHTML(config, false, renderContext, module, actionPath);
                    out.write("</td></tr>");
                }

                // The view's configuration becomes the override's defaults, so
                // analyzeIsAnythingSet and the renderer judge the override against the view's
                // values; with no resolved view, no defaults are set.
                ConfigDataObject configOverride = window.getConfigOverride();
                if (configOverride != null) {
                    if (view != null) {
                        ConfigDataObject viewConfig = view.getConfiguration();
                        if (viewConfig != null) {
                            configOverride.setDefaults(viewConfig);
                        }
                    }
                    // The override section is written only when analyzeIsAnythingSet reports a
                    // value set.
                    if (configOverride.analyzeIsAnythingSet(false)) {
                        out.write("<tr><td colspan=\"2\">");
                        RenderUtils.renderLabel(out, Constants.I18N, locale, "configurationOverride");
                        DefinitionUtils.renderConfiguredPropertiesAsHTML(configOverride, true, true, out, module, actionPath, renderContext);
                        out.write("</td></tr>");
                    }
                }

                // Blank spacer row between windows.
                out.write("<tr><td colspan=\"2\"><br/></td></tr>");
            }
            out.write("</table>");
        }
    }

    /**
     * Looks up the window by the id parameter from the link. The current tab is pinned before the
     * editor for the view is opened. A missing view adds a localized error instead, and the
     * container path is returned in both cases.
     */
    @ProcessAction(INSPECT_WINDOW_ACTION)
    public String processInspectWindow(ActionContext actionContext) {
        CompositeView compositeView = getOriginalDefinition();
        Window window = compositeView.getWindow(actionContext.getParameter("id"));
        try {
            View view = window.getView();
            container.pinTab(container.getCurrentTab());
            container.getOrCreateEditor(actionContext, view);
        } catch (DefinitionNotFoundException e) {
            Locale locale = actionContext.getLocale();
            List<String> errors = actionContext.getErrors();
            errors.add(Constants.I18N.getString(locale, "viewNotFound", window.getViewId()));
        }

        return container.getPath();
    }

    /**
     * Counterpart of renderCommonWindowFields: scrollbars first, then the show options.
     */
    protected static void updateCommonWindowFields(ComponentContext componentContext, Window window) {
        EditorUtils.updateScrollbars(window, componentContext);
        updateShowOptions(componentContext, window);
    }

    protected static void updateShowOptions(ComponentContext componentContext, Window window) {
        // An unchecked checkbox sends no parameter, so a null parameter means false.
        boolean showTitle = componentContext.getParameter("showTitle") != null;
        boolean showBorder = componentContext.getParameter("showBorder") != null;

        ConfigDataObject config = window.getConfiguration();
        // The window must already have a configuration; the assert only checks this when
        // assertions are enabled.
        assert config != null;
        config.set("showTitle", showTitle);
        config.set("showBorder", showBorder);
    }

    /**
     * With width true the parameters are autoWidth, width and widthUnit, otherwise the height
     * ones. A present auto parameter yields null, meaning automatic size; otherwise, e.g. width
     * "300" with a widthUnit gives new Length(300, unit). A missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    protected static Length parseLength(ComponentContext componentContext, boolean width) {
        Length length;
        if (componentContext.getParameter(width ? "autoWidth" : "autoHeight") != null) {
            length = null;
        } else {
            int value = Integer.parseInt(componentContext.getParameter(width ? "width" : "height"));
            Length.Unit unit = Length.deserializeUnit(componentContext.getParameter(width ? "widthUnit" : "heightUnit"));
            length = new Length(value, unit);
        }

        return length;
    }

    /**
     * Nested views are edited through the container view editor together with this editor's
     * working copy; others are displayed by the container. A missing view logs a warning, adds a
     * localized error and returns the container path.
     */
    protected String inspectView(Window window, ActionContext actionContext) {
        try {
            View view = window.getView();
            if (view.isNested()) {
                return containerViewEditor.editExistingContainedView(view, getWorkingCopy(), actionContext);
            }
            return container.displayDefinition(actionContext, view);
        } catch (DefinitionNotFoundException e) {
            String viewId = window.getViewId();
            LOG.warn("View to inspect not found: " + viewId);
            Locale locale = actionContext.getLocale();
            List<String> errors = actionContext.getErrors();
            errors.add(Constants.I18N.getString(locale, "viewNotFound", viewId));
            return container.getPath();
        }
    }
}
