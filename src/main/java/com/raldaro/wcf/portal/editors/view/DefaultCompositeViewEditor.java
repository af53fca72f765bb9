/*
 * Edits the windows of a composite view laid out by a given layout component, in a "views" tab
 * with a window list beside a form for the selected window. The window data lives in a
 * WindowsModel that is refilled from the working copy whenever the tab renders and written back by
 * updateCompositeView. The list selection decides which window the form shows and saves. Client
 * actions change the model or the selection and name the fragment part ("editor", "contents" or
 * the error part) that is re-rendered. The view selector's filter keeps the edited view from being
 * offered as one of its own windows.
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentCustomLogic;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.WindowSizing;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.component.info.ContainerCustomLogic;
import com.raldaro.wcf.core.component.providers.ProviderFromContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.filters.NoSelfReferenceViewFilter;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.listview.ListView;
import com.raldaro.wcf.portal.dialogs.TreeTableSelector;
import com.raldaro.wcf.portal.editors.configuration.ConfigurationEditor;
import com.raldaro.wcf.portal.editors.context.ContextEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.EditorUtils;
import com.raldaro.wcf.portal.editors.util.TabInfo;
import com.raldaro.wcf.portal.models.AllViewsModel;
import com.raldaro.wcf.portal.models.WindowsModel;
import com.raldaro.wcf.portal.validators.ConfigurationValidator;
import com.raldaro.wcf.portal.validators.ValidatorUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Default editor for composite views.
 */
public class DefaultCompositeViewEditor extends CompositeViewEditor {
   private static final String LIST_ID = "windowsList";
   /**
    * Used both as the RenderPart name and as the part set by handleSave, so the two must match.
    */
   private static final String WINDOW_ERRORS = "windowErrors";
   private static final TabInfo VIEWS_TAB = new TabInfo("views", Constants.I18N, "views");

   private final String layout;
   private final WindowsModel model = new WindowsModel();
   /**
    * The same filter instance backs the selector's AllViewsModel, so changing the view to exclude
    * changes what the selector offers.
    */
   private final NoSelfReferenceViewFilter viewFilter;
   private final ContextEditor windowContextEditor;
   private final ConfigurationEditor windowConfigurationEditor;
   private final ListView<Window> windowsList;
   /**
    * Split pane position, "25%" until a positionChanged action replaces it. It is kept on the
    * editor and sent again on every renderTabs.
    */
   private String position = "25%";

   public DefaultCompositeViewEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container, @NotNull Module module, @NotNull String layout) {
      super(id, parentPath, container, module);
      this.layout = layout;
      viewFilter = new NoSelfReferenceViewFilter(module);
      windowsList = new ListView<Window>(path, LIST_ID, model);

      TreeTableSelector viewSelector = new TreeTableSelector("viewSelector", path, new AllViewsModel(viewFilter), "availableViews", "selectView");
      // The window context editor is built on the composite's own contextEditor, and the
      // configuration editor is built on the window context editor.
      windowContextEditor = new ContextEditor(path, contextEditor, module, ContextEditor.ContextType.windowContext);
      windowConfigurationEditor = new ConfigurationEditor.Builder(this, windowContextEditor, path)
            .id("windowConfiguration")
            .build();

      addComponent(windowsList);
      addComponent(viewSelector);
      addComponent(windowContextEditor);
      addComponent(windowConfigurationEditor);
   }

   @Override
   public void setCurrentDefinition(CompositeView view) {
      super.setCurrentDefinition(view);
      // The newly set view becomes the one the selector leaves out, so a composite cannot choose
      // itself as a window's view.
      viewFilter.setViewToExclude(view);
   }

   @Override
   protected void definitionSaved() {
      super.definitionSaved();
      // After a save, the exclusion switches to getOriginalDefinition().
      viewFilter.setViewToExclude(getOriginalDefinition());
   }

   @Override
   public void addTabs(List<TabInfo> tabs) {
      tabs.add(VIEWS_TAB);
   }

   @Override
   public void renderTabs(final RenderContext renderContext) throws IOException {
      // The model is reloaded from the working copy on each tab render and the first window is
      // selected. With no windows, the previous selection id is kept.
      Collection<Window> windows = getWorkingCopy().getWindows();
      model.setWindows(windows);
      if(!windows.isEmpty()) {
         windowsList.setSelectedNodeId(windows.iterator().next().getId());
      }

      Writer scriptOut = renderContext.getScriptOut();
      // Only position is escaped for JavaScript, because it comes from a request parameter. path
      // is appended as is.
      scriptOut.append("new VerticalSplitPane('views', '").append(StringEscapeUtils.escapeJavaScript(position)).append("', '").append(path).append("');\n");
      Writer out = renderContext.getOut();
      out.append("<div id=\"views\">");
      renderContents(renderContext);
      out.append("</div>");
   }

   @Override
   public void cleanup() {
      super.cleanup();
      // Drops the model's window collection when the editor is cleaned up.
      model.setWindows(null);
      windowContextEditor.cleanup();
      windowConfigurationEditor.cleanup();
   }

   @Override
   public ContextEditor getWindowContextEditor() {
      return windowContextEditor;
   }

   @Override
   public void updateCompositeView() {
      // Window edits made through the model reach the working copy only when this is called.
      getWorkingCopy().setWindows(model.getWindows());
   }

   @Override
   protected String getScriptObjectName() {
      return "DefaultLayoutEditor";
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @ProcessAction("select")
   public String handleSelect(ActionContext actionContext) {
      final String windowId = actionContext.getParameter("windowId");
      windowsList.setSelectedNodeId(windowId);
      // Only the form changes on selection, so only the "editor" part is re-rendered.
      actionContext.setPart("editor");
      return path;
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @ProcessAction("addWindow")
   public String handleAddWindow(ActionContext actionContext) {
      // The new window is selected at once, and the whole "contents" part is re-rendered so the
      // list shows it.
      final Window window = model.addNode();
      windowsList.setSelectedNodeId(window.getId());
      actionContext.setPart("contents");
      return path;
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @ProcessAction("deleteWindow")
   public String handleDeleteWindow(ActionContext actionContext) {
      model.deleteNode(windowsList.getSelectedNodeId());
      // With the selection cleared, the editor renders with disabled fields. The whole "contents"
      // part is re-rendered.
      windowsList.setSelectedNodeId(null);
      actionContext.setPart("contents");
      return path;
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @ProcessAction("saveWindow")
   public String handleSave(ActionContext actionContext) {
      // Reads the fields that renderEditor writes into the form: the hidden viewId and the width
      // and height inputs.
      final String viewId = actionContext.getParameter("viewId");
      final Length width = parseLength(actionContext, true);
      final Length height = parseLength(actionContext, false);

      final String windowId = windowsList.getSelectedNodeId();
      final Window window = model.getWindow(windowId);
      // The window is changed before validation runs, so the new values stay on it even when
      // errors are reported.
      window.setViewId(viewId);
      window.setSize(new Size(width, height));
      final Map<String, Object> windowContext = windowContextEditor.getContext();
      window.setContext(windowContext);
      EditorUtils.updateScrollbars(window, actionContext);

      final ConfigDataObject config = windowConfigurationEditor.getConfiguration();
      window.setConfiguration(config);

      // validate config and context
      ConfigurationValidator configurationValidator = new ConfigurationValidator();
      // Context and configuration problems are gathered in one temporary buffer so they are
      // reported together.
      LogBuffer tmpLog = new LogBuffer();

      ValidatorUtils.validateContext(windowContext, false, tmpLog, actionContext.getLocale());

      configurationValidator.setConfig(config, module, tmpLog, new ProviderFromContext(windowContext, contextEditor), null, false);
      configurationValidator.validate(actionContext);
      // If there are errors, they go to the action's error list and the plain-text error part is
      // rendered. Otherwise null is returned and no part is named.
      if(tmpLog.hasErrors()) {
         final List<String> errors = actionContext.getErrors();
         errors.addAll(tmpLog.getErrors());
         actionContext.setPart(WINDOW_ERRORS);
         return path;
      }
      else {
         return null;
      }
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @ProcessAction("positionChanged")
   public String processPositionChanged(ActionContext actionContext) throws IOException {
      // The value is only stored here. It takes effect on the next renderTabs.
      position = actionContext.getParameter("position");
      return null;
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @RenderPart("contents")
   public void renderContentsPart(final FragmentContext fragmentContext) throws IOException {
      renderContents(fragmentContext);
      // The script gathered while rendering the fragment is written out with its markup.
      RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @RenderPart("editor")
   public void renderEditorPart(final FragmentContext fragmentContext) throws IOException {
      renderEditor(fragmentContext);
      RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
   }

   @RenderPart(WINDOW_ERRORS)
   public void renderWindowErrors(FragmentContext fragmentContext) throws IOException {
      List<String> errors = fragmentContext.getErrors();
      // Plain-text reply: a localized header line, then one "- " line for each error.
      fragmentContext.setContentType("text/plain; charset=UTF-8");
      final Writer out = fragmentContext.getOut();
      Locale locale = fragmentContext.getLocale();
      out.append(Constants.I18N.getString(locale, "errorsFound")).append('\n');
      for(String error : errors) {
         out.append("- ").append(error).append('\n');
      }
   }

   private void renderContents(@NotNull RenderContext renderContext) throws IOException {
      Writer scriptOut = renderContext.getScriptOut();
      // The script object binds to the element whose id is built from guid below, so the two ids
      // must stay in step.
      scriptOut.append("new BorderLayout('").append(guid).append("_left');\n");

      Locale locale = renderContext.getLocale();
      String contextPath = renderContext.getContextPath();
      String themePath = renderContext.getTheme().getRequestUrl();
      String imageExt = renderContext.getUserAgent().getImageExt();

      Writer out = renderContext.getOut();
      out.append("<div id=\"").append(guid).append("_left\"><div class=\"north toolbar\">");
      // The add and remove buttons carry action names "add" and "delete".
      RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/add", imageExt, "add", "add", true, false);
      RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/remove", imageExt, "delete", "remove", true, false);
      out.append("</div><div class=\"center\" style=\"overflow: auto\">");
      windowsList.render(renderContext);
      out.append("</div></div>");

      scriptOut.append("new DefaultLayoutWindowsEditor('").append(guid).append("_editor', '").append(path).append("');\n");
      // The form starts hidden (display: none). The DefaultLayoutWindowsEditor script registered
      // above for this id handles it on the client.
      out.append("<form id=\"").append(guid).append("_editor\" style=\"overflow: auto; display: none; margin: 6px\">");
      renderEditor(renderContext);
      out.append("</form>");
   }

   /**
    * With no selection, window stays null: every field is rendered empty and disabled, and the
    * configuration falls back to the layout's default window config.
    */
   private void renderEditor(@NotNull RenderContext renderContext) throws IOException {
      final String windowId = windowsList.getSelectedNodeId();
      Window window = null;
      if(windowId != null) {
         window = model.getWindow(windowId);
      }

      boolean showScrollbarsDropdown = true;

      // The scrollbar dropdown is shown unless the component's custom logic is
      // ContainerCustomLogic and says windows don't support scrollbars.
      ComponentInfo componentInfo = getComponentInfo();
      if(componentInfo != null) {
         ComponentCustomLogic logic = componentInfo.getCustomLogic();
         if(logic instanceof ContainerCustomLogic) {
            ContainerCustomLogic customLogic = (ContainerCustomLogic)logic;
            showScrollbarsDropdown = customLogic.supportsScrollbarsOnWindows();
         }
      }

      boolean nullWindow = (window == null);
      Size size = null;
      String viewId = null;
      Map<String, Object> context = null;
      ConfigDataObject config = null;
      if(!nullWindow) {
         size = window.getSize();
         context = window.getContext();
         config = window.getConfiguration();
         viewId = window.getViewId();
      }

      // Both a window without a configuration and the no-selection case get the layout's default
      // window configuration.
      if(config == null) {
         config = ConfigDataUtils.createWindowConfig(layout);
      }

      Locale locale = renderContext.getLocale();

      String viewDisplayName = null;

      // An empty viewId is treated like none. A view that cannot be found shows a localized
      // "viewNotFound" message instead of failing the render.
      if(viewId != null && viewId.length() > 0) {
         try {
            View view = ModuleManager.getView(viewId);
            viewDisplayName = view.getDisplayName(locale);
         } catch(DefinitionNotFoundException e) {
            viewDisplayName = Constants.I18N.getString(locale, "viewNotFound", new Object[] {viewId});
         }
      }

      Writer out = renderContext.getOut();
      out.write("<div>");
      RenderUtils.renderHidden(out, "_action", "saveWindow");
      out.append("<label for=\"").append(guid).append("_view\">").append(Constants.I18N.getHtmlString(locale, "view")).append("</label>&nbsp;");
      RenderUtils.renderHidden(out, "viewId", viewId);
      // Later attributes are inserted by closing the open size quote. For a window showing view
      // "Sales" the result is size="30" value="Sales" readonly="readonly".
      out.append("<input type=\"text\" name=\"viewText\" id=\"").append(guid).append("_view\" class=\"popupField\" size=\"30");
      if(viewDisplayName != null) {
         out.append("\" value=\"");
         out.append(StringEscapeUtils.escapeHtml(viewDisplayName));
      }
      if(nullWindow) {
         out.append("\" disabled=\"disabled");
      }
      out.append("\" readonly=\"readonly\" autocomplete=\"off\"/></div>");

      // render width/height based on WindowSizing
      WindowSizing windowSizing = ComponentManager.getViewComponentInfo(layout).getWindowSizing();

      // none
      if(WindowSizing.none.equals(windowSizing)) {
         out.write("<div>");
         // With no sizing, both dimensions are sent as automatic and no size inputs are shown.
         RenderUtils.renderHidden(out, "autoWidth", "true");
         RenderUtils.renderHidden(out, "autoHeight", "true");
         out.write("</div>");
      }
      // absolute
      else if(WindowSizing.absolute.equals(windowSizing)) {
         // Only the numeric value is shown. An automatic dimension, a missing size or no selection
         // leaves the field blank.
         String width = null;
         String height = null;
         if(size != null) {
            if(!size.isAutoWidth()) {
               width = String.valueOf(size.getWidth().getValue());
            }
            if(!size.isAutoHeight()) {
               height = String.valueOf(size.getHeight().getValue());
            }
         }

         out.write("<div>");
         RenderUtils.renderTextField(out, Constants.I18N, locale, "width", "width", "3", width, nullWindow, false, (String[][])null);
         out.write("</div><div>");
         RenderUtils.renderTextField(out, Constants.I18N, locale, "height", "height", "3", height, nullWindow, false, (String[][])null);
         out.write("</div>");

      }
      else {
         // Any other sizing mode is rendered by EditorUtils.
         EditorUtils.renderSizeFields(out, locale, size, nullWindow);
      }

      if(showScrollbarsDropdown) {
         EditorUtils.renderScrollbarSelect(out, locale, window, nullWindow);
      }

      out.write("<div style=\"margin-top: 1em;");
      // Internet Explorer gets a fixed height for the context block.
      if(renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
         out.write(" height: 10em;");
      }
      out.write("\">");
      RenderUtils.renderLabel(out, Constants.I18N, locale, "context");
      // The init script is rendered first, then the context of the selected window is loaded and
      // the editor is rendered.
      windowContextEditor.renderInitScript(renderContext);
      windowContextEditor.setContext(context);
      windowContextEditor.render(renderContext);

      out.append("</div><div style=\"margin-top: 1em\">");
      if(config != null) {
         // When the configuration type has no public properties, the configuration editor is
         // hidden and its label is left out.
         if(config.getType().getPublicProperties().isEmpty()) {
            windowConfigurationEditor.showEditor(false);
         }
         else {
            windowConfigurationEditor.showEditor(true);
            RenderUtils.renderLabel(out, Constants.I18N, locale, "configuration");
         }
         windowConfigurationEditor.setConfig(config);
         windowConfigurationEditor.render(renderContext);
      }

      out.append("</div>")
            .append("<div style=\"margin-top: 5px;\">")
            .append("<input type=\"submit\" name=\"apply\" value=\"").append(Constants.I18N.getHtmlString(locale, "apply"));
      // With no selected window, the apply and reset buttons are disabled like the other fields.
      if(nullWindow) {
         out.append("\" disabled=\"disabled");
      }
      out.append("\"/>")
            .append("<input type=\"button\" name=\"reset\" value=\"").append(Constants.I18N.getHtmlString(locale, "reset"));
      if(nullWindow) {
         out.append("\" disabled=\"disabled");
      }
      out.append("\"/>");
      out.append("</div>");
   }
}
