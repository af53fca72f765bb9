/*
 * Renders a module item inside an editor tab, either as a read-only display view (mode is null) or
 * as an edit view (mode is set), and handles the tab's close and validate actions. render writes a
 * north block of toolbar, logged errors, an optional HTML message and header, then the
 * mode-specific body. It also writes into the script output a constructor call that binds client
 * code to the editor's guid and path. Subclasses supply the bodies, the script object name and the
 * validation log. Validation results and close confirmation are shown through child dialog
 * components whose paths the action handlers return.
 */
package com.raldaro.wcf.portal.editors.moduleitem;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.editors.dialogs.ConfirmClose;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Definition renderer that assumes the definition authoring mode is either being (a) displayed in
 * a details view, or (b) being edited and showing edit fields.
 */
public abstract class ModuleItemModalEditor extends ModuleItemEditor {
   /**
    * Only null versus non-null matters in this class: null selects display rendering and toolbar,
    * and any value selects edit rendering.
    */
   public static enum Mode { add, copy, edit, convert }

   /**
    * Errors in this buffer are drawn at the top of the north block on every render; validation
    * results use a separate buffer held by the dialog.
    */
   protected final LogBuffer log = new LogBuffer();
   
   /**
    * When false, the display toolbar's edit and remove buttons are disabled and show the "no auth"
    * tooltip, whatever canWriteResources reports.
    */
   protected boolean auth;
   protected Mode mode;
   
   /**
    * Request attribute whose value renderMessages writes verbatim, so it must already be HTML.
    */
   protected static final String HTML_MESSAGE_ATTRIBUTE = "htmlMessage";
   
   /**
    * Created once in the constructor and registered as a child, so every validate action reuses
    * the same dialog under this editor's path.
    */
   private final ValidationDialog validationDialog;

   protected ModuleItemModalEditor(@NotNull final String id, @NotNull final String parentPath,
                                   @NotNull final ModuleItemEditorContainer container,
                                   @NotNull final Module module, @NotNull final ModuleItemType itemType) {
      super(id, parentPath, container, module, itemType);
      validationDialog = new ValidationDialog(path);
      addComponent(validationDialog);
   }

   /**
    * The north block must come before the body, and both script calls write to the script output
    * rather than the markup stream.
    */
   public final void render(@NotNull final RenderContext renderContext) throws IOException {
      final Writer out = renderContext.getOut();

      out.append("<div class=\"north\">");
      renderToolbar(renderContext);
      renderMessages(renderContext);
      renderHeader(renderContext);
      out.write("</div>");
      
      final Writer scriptOut = renderContext.getScriptOut();
      if(mode == null) {
         // With an empty map the call carries only guid and path, e.g. new DefinitionDisplay('g1',
         // '/tabs/x');
         renderDisplayScript(scriptOut, new HashMap<String, String>());
         // The display body scrolls itself, while the edit container is fixed to full size with
         // hidden overflow, leaving layout to the edit content.
         out.write("<div id=\"editorContents\" class=\"center\" "
                   + "style=\"overflow: auto\"><div class=\"contentsMargin itemDisplay\">");
         renderDisplayMode(renderContext);
         out.write("</div></div>");
      } else {
         renderEditScript(renderContext);
         out.write("<div id=\"editorContents\" class=\"center\" "
                   + "style=\"overflow: hidden; width: 100%; height: 100%\">");
         renderEditMode(renderContext);
         out.write("</div>");
      }
   }
   
   public void renderToolbar(RenderContext renderContext) throws IOException {
      Writer out = renderContext.getOut();
      // The toolbar id is the guid plus "_toolbar", e.g. guid "abc" gives "abc_toolbar".
      out.append("<div id=\"").append(guid).append("_toolbar\" class=\"toolbar\">");
      if(mode == null) {
         renderDisplayToolbar(renderContext);
      } else {
         renderEditToolbar(renderContext);
      }
      out.write("</div>");
   }

   protected void renderHeader(RenderContext renderContext) throws IOException {
      // To be implemented by subclasses
   }
   
   @ProcessAction("close")
   public String processClose(ActionContext actionContext) throws IOException {
      // In display mode there are no unsaved changes, so the tab is removed without asking.
      if(mode == null) {
         container.removeTab(this);
      } else {
         final String confirm = actionContext.getParameter("confirm");
         // An empty or missing confirm parameter means the user has not answered yet.
         if(StringUtils.isEmpty(confirm)) {
            if(actionContext.getParameter("switch") == null) {
               // The confirm dialog is looked up first so repeated close requests reuse one child
               // instead of adding duplicates.
               ConfirmClose confirmClose = (ConfirmClose)getComponent("confirmClose");
               if(confirmClose == null) {
                  confirmClose = new ConfirmClose(path);
                  addComponent(confirmClose);
               }
               // The state header tells the client that the returned path is a dialog to show, not
               // a finished close.
               actionContext.addHeader("X-WCF-State", "confirm");
               return confirmClose.getPath();
            } else {
               // With a switch parameter the tab is brought to the front instead of being closed,
               // and the client is told so by the header.
               actionContext.addHeader("X-WCF-State", "switch");
               container.setCurrentTab(this);
            }
         } else if("discard".equals(confirm)) {
            // Any non-empty confirm value other than "discard" leaves the tab open and falls
            // through to return the container path.
            container.removeTab(this);
         }
      }
      // The returned path names the component to render after the action, here the tab container.
      return container.getPath();
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @RenderPart("default")
   public void renderInFragment(FragmentContext fragmentContext) throws IOException {
      // render must run first because it fills the style and script buffers that are then written
      // into the fragment after the markup.
      render(fragmentContext);
      
      Writer out = fragmentContext.getOut();
      RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
      RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
   }
   
   protected abstract void renderDisplayMode(final RenderContext renderContext) throws IOException;
   
   protected String getDisplayScriptObjectName() {
      return "DefinitionDisplay";
   }
   
   protected abstract String getScriptObjectName();

   /**
    * Keys and values are appended raw, so values must already be script literals. For example, a
    * map {a: "1", b: "'x'"} gives new DefinitionDisplay('g', 'p', {a: 1, b: 'x'}); with entries in
    * the map's iteration order.
    */
   public void renderDisplayScript(@NotNull final Writer scriptOut, @NotNull final Map<String, String> otherArgs)
      throws IOException {
      scriptOut.append("new ").append(getDisplayScriptObjectName()).append("('").append(guid)
         .append("', '").append(path).append("'");
      if(!otherArgs.isEmpty()) {
         scriptOut.append(", {");
         // The flag puts ", " before every entry except the first.
         boolean first = true;
         for(Map.Entry<String, String> e : otherArgs.entrySet()) {
            if(first) {
               first = false;
            } else {
               scriptOut.append(", ");
            }
            scriptOut.append(e.getKey()).append(": ").append(e.getValue());
         }
         scriptOut.append('}');
      }
      scriptOut.append(");\n");
   }

   public void renderEditScript(RenderContext renderContext) throws IOException {
      Writer scriptOut = renderContext.getScriptOut();
      scriptOut.append("new ").append(getScriptObjectName()).append("('")
            .append(guid).append("', '")
            .append(path).append("'");
      // Whatever a subclass writes here lands between the quoted path and the closing parenthesis,
      // so extra arguments need their own leading comma and must go to the script output.
      renderExtraEditArgs(renderContext);
      scriptOut.append(");\n");
   }
   
   protected void renderExtraEditArgs(@NotNull RenderContext renderContext) throws IOException {
      // to be implemented by subclasses
   }

   protected abstract void renderEditMode(final RenderContext renderContext) throws IOException;

   private void renderMessages(RenderContext renderContext) throws IOException {
      if(log.hasErrors()) {
         // Theme URL and image extension are needed only to build the error icons, so they are
         // read only when errors exist.
         final String themePath = renderContext.getTheme().getRequestUrl();
         final String imageExt = renderContext.getUserAgent().getImageExt();
         RenderUtils.renderErrors(renderContext.getOut(), renderContext.getContextPath(), themePath, imageExt,
                                  renderContext.getLocale(), log.getErrors());
      }
      final String htmlMessage = (String)renderContext.getAttribute(HTML_MESSAGE_ATTRIBUTE);
      if(htmlMessage != null) {
         renderContext.getOut().write(htmlMessage);
      }
   }
   
   protected boolean allowsEdit() {
      return true;
   }
   
   protected boolean allowsRemove() {
      return true;
   }
   
   /**
    * Returns null when the module can store resources for the locale, otherwise the reason shown
    * as the disabled buttons' tooltip.
    */
   protected String canWriteResources(Locale locale) {
      return module.canStore(locale);
   }
   
   /**
    * Validation is offered exactly when editing is, unless a subclass overrides this.
    */
   protected boolean allowsValidation() {
      return allowsEdit();
   }

   /**
    * Renders the toolbar used in display mode.
    * 
    * @return Reason why resources are not writable, or <code>null</code> if they are.
    * @throws java.io.IOException on output error
    */
   protected String renderDisplayToolbar(RenderContext renderContext)
      throws IOException {
      final Writer out = renderContext.getOut();
      final Locale locale = renderContext.getLocale();
      final String contextPath = renderContext.getContextPath();
      final String themePath = renderContext.getTheme().getRequestUrl();
      final String imageExt = renderContext.getUserAgent().getImageExt();

      String errorMessage = canWriteResources(locale);
      // Example: auth true and canStore returns null gives no tooltip and enabled buttons; auth
      // false gives the no-auth text and disabled buttons.
      final String tooltip = (auth ? errorMessage
                              : Constants.I18N.getString(locale, "moduleChangeNoAuth"));
      boolean disabled = !auth || (errorMessage != null);

      if(allowsEdit()) {
         RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                         "toolbar/edit", imageExt, "edit", "edit", true, tooltip, disabled);
      }

      if(allowsRemove()) {
         RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                         "toolbar/remove", imageExt, "remove", "remove", true, tooltip, disabled);
      }

      if(allowsValidation()) {
         // The validate button has no tooltip and is never disabled by authorization or
         // writability, since validating changes nothing.
         RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale,
                                         "editor/validate", imageExt, "validate", "validate", true, false);
      }
      return errorMessage;
   }

   @ProcessAction("validate")
   public String processValidate(ActionContext actionContext) throws IOException {
      // Validation runs synchronously here; the log is stored before the dialog path is returned,
      // so the dialog renders with fresh results.
      validationDialog.setLog(validateModuleItem(actionContext));
      return validationDialog.getPath();
   }

   /**
    * Creates a validation response object for this item.
    *
    * @return a validation response.
    */
   protected abstract LogBuffer validateModuleItem(final ComponentContext actionContext);
   
   /**
    * Renders the toolbar used in edit mode.
    *
    * @throws java.io.IOException on output error
    */
   protected void renderEditToolbar(RenderContext renderContext) throws IOException {
      final String contextPath = renderContext.getContextPath();
      final String themePath = renderContext.getTheme().getRequestUrl();
      final Locale locale = renderContext.getLocale();
      final Writer out = renderContext.getOut();
      final String imageExt = renderContext.getUserAgent().getImageExt();
      
      // Save and cancel are always shown in edit mode; no authorization check is made at this
      // point.
      RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/save", imageExt,
            "save", "saveAndKeepOpen", true, false);
      RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/cancel", imageExt,
            "cancel", "cancelChanges", true, false);
   }

   /** Shows the results of a validation operation. */
   private static class ValidationDialog extends Dialog {
      /**
       * Read by renderBody, so processValidate sets it before the dialog is shown.
       */
      private LogBuffer log;

      private ValidationDialog(@Nullable final String parentPath) {
         super(parentPath, "validationDialog", Constants.I18N, "validationResults", null, (String[][]) null);
      }
      private void setLog(LogBuffer log) {
         this.log = log;
      }

      @Override
      protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {
         final Writer out = renderContext.getOut();
         final Locale locale = renderContext.getLocale();
         final String contextPath = renderContext.getContextPath();
         final String themePath = renderContext.getTheme().getRequestUrl();
         final String imageExt = renderContext.getUserAgent().getImageExt();
         // Only the list margin in renderMessages depends on this flag.
         final boolean isIE = renderContext.getUserAgent().getType() == UserAgent.Type.ie;

         out.write("<div style=\"border: solid 1px; margin: 10px; position: relative; width: 700px; "
                   + "height: 400px; overflow: auto;\">");
         // An empty log shows a single "no messages" line instead of empty sections.
         if(log.isEmpty()) {
            out.write(Constants.I18N.getString(locale, "noValidationMessages"));
         } else {
            if(log.hasErrors()) {
               renderMessages(log.getErrors(), "errors", "error", false, out, locale, contextPath, themePath, imageExt,
                              isIE);
            }
            if(log.hasWarnings()) {
               renderMessages(log.getWarnings(), "warnings", "warning", false, out, locale, contextPath, themePath,
                              imageExt, isIE);
            }
            if(log.hasInfos()) {
               // Information is collapsed when errors or warnings are present and expanded when it
               // is the only kind, so serious messages stay in view.
               renderMessages(log.getInfos(), "information", "information", (log.hasErrors() || log.hasWarnings()), out,
                              locale, contextPath, themePath, imageExt, isIE);
            }
         }
         out.write("</div>");
      }

      /**
       * Writes one collapsible section: a header from headerKey, then a body holding a list styled
       * by msgType that starts hidden when collapsed is true.
       */
      private static void renderMessages(final Collection<String> messages, final String headerKey,
                                         final String msgType, final boolean collapsed, final Writer out,
                                         final Locale locale, final String contextPath, final String themePath,
                                         final String imageExt, final boolean isIE)
         throws IOException {
         out.write("<div>");
         RenderUtils.renderCollapsibleHeader(out, contextPath, themePath, imageExt, Constants.I18N,
                                             locale, headerKey, null, collapsed);
         out.write("<div class=\"collapsibleBody\"");
         if(collapsed) {
            out.write(" style=\"display: none\"");
         }
         out.write("><ul class=\"");
         out.write(msgType);
         out.write("\" style=\"margin: ");
         // Internet Explorer takes all the indentation as margin, while other browsers get zero
         // margin and the same offsets as padding.
         if(isIE) {
            out.write("5px 0px 4px 25px;\">");
         } else {
            out.write("0px; padding: 5px 0px 4px 15px;\">");
         }
         for(String message : messages) {
            out.write("<li>");
            // Messages are escaped so text from validation cannot inject markup into the dialog.
            out.write(StringEscapeUtils.escapeHtml(message));
            out.write("</li>");
         }
         out.write("</ul></div></div>");
      }

      @Override
      protected void renderButtons(@NotNull final RenderContext renderContext) throws IOException {
         final Writer out = renderContext.getOut();
         final Locale locale = renderContext.getLocale();

         // The only button closes the dialog on the client through Dialog.close().
         RenderUtils.renderButton(out, Constants.I18N, locale, null, "close", "Dialog.close()", false,
                                  (String[][]) null);
      }
   }
}
