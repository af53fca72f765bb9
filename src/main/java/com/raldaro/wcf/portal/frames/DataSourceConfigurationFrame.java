/*
 * Edits data-source instances in a split pane, with a tree of types and instances on the left and
 * a properties form on the right. The tree uses node ids of the form "type" or "type:instance".
 * Client actions change a shared selection and edit state held in currentType, currentInstance,
 * properties, editor, editMode and editId; most return path, and the 'default' render part then
 * re-renders the contents. Site settings hold a default instance id per type. They are rewritten
 * when a default is set, when the default instance or the last one is deleted, and when a save
 * leaves a type with exactly one instance. Failures to store them are only logged.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSourceEditor;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.header.SimpleTabHeader;
import com.raldaro.wcf.portal.components.tree.Tree;
import com.raldaro.wcf.portal.dialogs.NewDataSource;
import com.raldaro.wcf.portal.models.DataSourceModel;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;

public class DataSourceConfigurationFrame extends NonViewFrame {
  private static final Log LOG = LogFactory.getLog(DataSourceConfigurationFrame.class);

  /**
   * Toolbar buttons as pairs of label/icon key and action name. renderToolbar decides which are
   * disabled by their index here, so reordering these rows changes which button gets which rule.
   */
  private static final String[][] BUTTONS = new String[][] {
    new String[] { "add", "newInstance" },
    new String[] { "remove", "deleteInstance" },
    new String[] { "copy", "copyInstance" },
    new String[] { "edit", "editInstance" },
    new String[] { "setAsDefault", "setAsDefault" }
  };

  private static final CustomSettings SITE_SETTINGS = CustomSettings.getSiteSettings();

  private final Tree tree;
  /**
   * Split-pane divider position, sent back by the client through positionChanged and reused on the
   * next full render; it starts at 20%.
   */
  private String position;

  /** The current type selected. Null if none. */
  private String currentType;

  /** The current instance selected. Null if none. */
  private String currentInstance;

  /**
   * Property values of the instance being shown or edited; null means no properties section is
   * rendered.
   */
  private Map<String, String> properties;
  /**
   * Editor for the current type's properties; null when no instance or type editor is available,
   * which also disables the instance buttons.
   */
  private DataSourceEditor editor;
  private boolean editMode;
  /**
   * True while creating or copying an instance, when the id is typed in a text field instead of
   * being sent as a hidden field, and save checks it for duplicates.
   */
  private boolean editId;
  private final SimpleTabHeader header = new SimpleTabHeader(Constants.I18N, "dataSources");
  private NewDataSource newDataSourceDialog;

  public DataSourceConfigurationFrame (FrameContainer container, String id, PortalSession portalSession) {
    super(container, id, portalSession);

    // The client script handles tree selection through DataSourceConfiguration.treeNodeSelected,
    // not through an inline fire-action function.
    tree = new Tree(path, "dataSourceTree", new DataSourceModel());
    tree.setOption("onSelect", "DataSourceConfiguration.treeNodeSelected");
    addComponent(tree);

    editMode = false;
    editId = false;
    position = "20%";

    newDataSourceDialog = new NewDataSource(path);
    addComponent(newDataSourceDialog);
  }

  @Override
  @NotNull
  public String getTitle (@NotNull Locale locale) {
    return Constants.I18N.getString(locale, "dataSources");
  }

  @Override
  public void render (@NotNull RenderContext renderContext) throws IOException {
    String contextPath = renderContext.getContextPath();
    Writer scriptOut = renderContext.getScriptOut();
    ComponentUtils.loadScript(scriptOut, contextPath, "scripts/dataSource.js");
    scriptOut.
      append("new VerticalSplitPane('portalContents', '").append(StringEscapeUtils.escapeJavaScript(position)).append("', '").
      append(path).append("');\n");

    Writer out = renderContext.getOut();
    out.append("<div id=\"portalContents\" class=\"center\">");
    renderContents(renderContext, true);
    out.append("</div>");
  }

  private void renderContents (RenderContext renderContext, boolean hideRightPanel) throws IOException {
    String contextPath = renderContext.getContextPath();
    String themePath = renderContext.getTheme().getRequestUrl();
    String imageExt = renderContext.getUserAgent().getImageExt();
    Locale locale = renderContext.getLocale();
    Writer scriptOut = renderContext.getScriptOut();

    scriptOut.
      append("DataSourceConfiguration.init('").append(path).append("')\n").
      append("new BorderLayout('leftSinglePanel')\n");

    Writer out = renderContext.getOut();
    out.append("<div id=\"leftSinglePanel\" style=\"overflow: hidden\">");
    renderToolbar(renderContext, out, locale, contextPath, themePath);
    out.append("<div class=\"center\" style=\"overflow: auto\">");
    tree.render(renderContext);
    out.append("</div></div>");

    out.append("<form id=\"dataSourceConfiguration\" action=\"\" accept-charset=\"UTF-8\" style=\"overflow: auto");
    if (hideRightPanel)
      out.append("; display: none");
    out.append("\" onsubmit=\"return DataSourceConfiguration.save(this)\">");

    header.render(renderContext);
    out.append("<div class=\"contentsMargin\">");

    List<String> errors = renderContext.getErrors();
    // Errors collected by the previous action are shown once and then cleared so they don't appear
    // again on the next render.
    if (!errors.isEmpty()) {
      RenderUtils.renderErrors(out, contextPath, themePath, imageExt, locale, errors);
      errors.clear();
    }

    // If the selected type is no longer known to DataSourceManager, the whole selection is dropped
    // rather than rendering properties for a missing type.
    if (currentType != null && DataSourceManager.getType(currentType) == null) {
      currentInstance = null;
      currentType = null;
      properties = null;
    }

    if (properties != null)
      renderProperties(renderContext);

    // When the id is being edited, the text input rendered in renderProperties supplies the id
    // parameter instead of this hidden field.
    if (!editId)
      RenderUtils.renderHidden(out, "id", currentInstance);

    RenderUtils.renderHidden(out, "_action", "save");
    out.append("</div></form>");

    // In edit mode, any previous window.DataSourceEditor is reset first, then the editor's scripts
    // load, and only then is initDataSource called with the editId flag.
    if (editMode) {
      scriptOut.
        append("window.DataSourceEditor = undefined\n");

      if (editor != null) {
        Set<String> scripts = new LinkedHashSet<String>();
        editor.addRequiredScripts(scripts);
        ComponentUtils.loadScripts(scriptOut, contextPath, scripts);
      }

      scriptOut.
        append("DataSourceConfiguration.initDataSource(").append(String.valueOf(editId)).append(");\n");
    }
  }

  private void renderToolbar (RenderContext renderContext, Writer out, Locale locale, String contextPath, String themePath) throws IOException {
    String defaultInstance = null;
    if (currentType != null)
      defaultInstance = SITE_SETTINGS.getDefaultDataSourceId(currentType);

    // Rules by index: edit mode disables everything; index 4 is disabled with no instance or when
    // the instance is already the default; indexes 1 to 3 are disabled with no instance or no
    // editor; index 0 is disabled only by edit mode. For example, with the default instance
    // selected and an editor present, remove, copy and edit are enabled and setAsDefault is
    // disabled.
    boolean disableAll = editMode;
    boolean noInstance = currentInstance == null;
    boolean nodeEditor = editor == null;
    boolean isDefault = !noInstance && currentInstance.equals(defaultInstance);

    out.append("<div class=\"toolbar north\">");
    String imageExt = renderContext.getUserAgent().getImageExt();
    for (int i = 0; i < BUTTONS.length; i++) {
      String[] button = BUTTONS[i];

      boolean disabled = false;
      if (disableAll)
        disabled = true;
      else if (i == 4)
        disabled = isDefault || noInstance;
      else if (i > 0)
        disabled = noInstance || nodeEditor;

      // A disabled button gets a null action, so only enabled buttons carry their action name.
      RenderUtils.renderToolbarButton(
        out, contextPath, themePath, Constants.I18N, locale,
        "toolbar/" + button[0], imageExt, button[0], disabled ? null : button[1],
        false, disabled);
    }

    out.append("</div>");
  }

  private void renderProperties (RenderContext renderContext) throws IOException {
    String contextPath = renderContext.getContextPath();
    Locale locale = renderContext.getLocale();
    Writer out = renderContext.getOut();
    out.append("<table>");

    out.append("<tr><td>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "id");
    out.append("</td><td>");
    // The id cell shows escaped text when the id is fixed, and a text input when the id is
    // editable in edit mode; otherwise it stays empty.
    if (!editId)
      out.append(StringEscapeUtils.escapeHtml(currentInstance));
    else if (editMode)
      RenderUtils.renderTextInput(out, "id", "15", properties.get("id"), false, null);
    out.append("</td></tr>");

    if (editor != null) {
      if (editMode)
        editor.editProperties(out, contextPath, locale, properties);
      else
        editor.displayProperties(out, contextPath, locale, properties);
    }

    out.append("</table>");

    if (editMode) {
      out.append("<div style=\"margin-top: 5px;\">").
        append("<input type=\"submit\" value=\"").append(Constants.I18N.getHtmlString(locale, "save")).append("\"/>");

      RenderUtils.renderButton(out, Constants.I18N, locale, null, "cancel",
        "DataSourceConfiguration.cancel()", false, null);
      out.append("</div>");
    }
  }

  @ProcessAction ("positionChanged")
  public String processPositionChanged (ActionContext actionContext) throws IOException {
    // The position is only stored, to be used by the next full render.
    position = actionContext.getParameter("position");

    // We don't need to re-render the contents.
    return null;
  }

  @ProcessAction ("copy")
  public String processCopy (ActionContext actionContext) throws IOException {
    // Copying makes the id editable so the copy is saved under a new id, and save then rejects ids
    // that already exist. The properties are copied into a new map so edits go into the frame's
    // own map.
    editId = true;
    properties = new HashMap<String, String>(properties);
    editMode = true;
    return path;
  }

  @ProcessAction ("edit")
  public String processEdit (ActionContext actionContext) throws IOException {
    // Editing keeps the id fixed, so save writes back to the same instance id taken from the
    // hidden field.
    properties = new HashMap<String, String>(properties);
    editMode = true;
    return path;
  }

  @ProcessAction ("setAsDefault")
  public String processSetAsDefault (ActionContext actionContext) throws IOException {
    SITE_SETTINGS.setDefaultDataSourceId(currentType, currentInstance);

    try {
      SITE_SETTINGS.store();
    }
    catch (IOException e) {
      // A store failure is only logged; the in-memory default has already been changed and the
      // user sees no error.
      LOG.error("Error saving site settings", e);
    }
    catch (JiBXException e) {
      LOG.error("Error saving site settings", e);
    }

    return path;
  }

  @ProcessAction ("cancel")
  public String processCancel (ActionContext actionContext) {
    editId = false;
    editMode = false;

    // Cancel discards unsaved edits by reloading properties from the handler; with no instance
    // selected, the properties section is removed.
    if (currentInstance == null)
      properties = null;
    else if (currentType != null) {
      InstanceHandler instanceHandler = DataSourceManager.getInstanceHandler(currentType);
      if (instanceHandler != null)
        properties = instanceHandler.getProperties(currentInstance);
    }

    return path;
  }

  @ProcessAction ("new")
  public String processNew (ActionContext actionContext) {
    editId = true;
    properties = new HashMap<String, String>();
    editMode = true;
    // The type comes from the request parameter; an unknown or missing type leaves editor null,
    // and the tree is only updated when a type was given.
    currentType = actionContext.getParameter("dataSourceType");
    currentInstance = null;

    DataSourceType dsType = DataSourceManager.getType(currentType);
    if (dsType != null) {
      try {
        editor = dsType.getEditor();
      }
      catch (Exception e) {
        editor = null;
        LOG.error("Error getting editor for type: " + currentType, e);
        Locale locale = actionContext.getLocale();
        actionContext.getErrors().add(Constants.I18N.getString(locale, "errorGettingEditor"));
      }
    }
    else
      editor = null;

    if (currentType != null) {
      // Selecting the type node keeps the tree in line with the type being created, since no
      // instance node exists yet.
      tree.getTreeState().getTreeSelectedModel().setSelectedNodeId(currentType);
    }
    return path;
  }

  /**
   * Processes a 'select' action, which is generally sent by the tree when an
   * item is selected in it.
   *
   * @param actionContext the context for the action.
   * @return the path for re-rendering.
   */
  @ProcessAction ("select")
  public String proccesSelect (ActionContext actionContext) {
    String idValue = actionContext.getParameter("id");

    // A select with no id behaves exactly like cancel.
    if (idValue == null)
      return processCancel(actionContext);

    editMode = false;
    tree.setSelectedNodeId(idValue);

    // The id is split at the first ':'. For example, "t:inst" gives type "t" and instance "inst",
    // while "t" alone selects the type node and clears the instance, properties and editor.
    int separatorIndex = idValue.indexOf(':');
    String type = separatorIndex == -1 ? idValue : idValue.substring(0, separatorIndex);
    currentType = type;
    // The new-data-source dialog gets the selected type, even when an instance node is selected.
    newDataSourceDialog.setCurrentType(type);

    if (separatorIndex == -1) {
      currentInstance = null;
      properties = null;
      editor = null;
    }
    else {
      currentInstance = idValue.substring(separatorIndex + 1);
      InstanceHandler handler = DataSourceManager.getInstanceHandler(currentType);
      // A handler is expected for any type that has instance nodes in the tree; this is
      // asserted, and without one no properties are loaded.
      assert handler != null;
      properties = handler != null ? handler.getProperties(currentInstance) : null;

      DataSourceType dsType = DataSourceManager.getType(currentType);
      if (dsType != null) {
        try {
          editor = dsType.getEditor();
        }
        catch (Exception e) {
          editor = null;
          LOG.error("Error getting editor for type: " + currentType, e);
          Locale locale = actionContext.getLocale();
          actionContext.getErrors().add(Constants.I18N.getString(locale, "errorGettingEditor"));
        }
      }
      else
        editor = null;
    }

    return path;
  }

  /**
   * Processes a 'delete' action.
   *
   * @param actionContext the context for the action.
   * @return the path for re-rendering.
   * @throws IOException if there is an error writing the response.
   */
  @ProcessAction ("delete")
  public String proccesDelete (ActionContext actionContext) throws IOException {
    InstanceHandler handler = null;
    if (currentType != null)
      handler = DataSourceManager.getInstanceHandler(currentType);

    // Nothing is deleted without both a handler and a selected instance, but the selection below
    // is cleared in every case that gets past a failed delete.
    if (handler != null && currentInstance != null) {
      try {
        handler.deleteInstance(currentInstance);
      }
      catch (Exception e) {
        LOG.error("Error deleting instance: " + currentInstance + " of type " + currentType, e);
        Locale locale = actionContext.getLocale();
        actionContext.getErrors().add(Constants.I18N.getString(locale, "errorDeletingInstance"));
        return path;
      }

      // If it was the default, make the first item in the list the default.
      String defaultDSId = SITE_SETTINGS.getDefaultDataSourceId(currentType);
      // A new default is chosen when the deleted instance was the default or no instances remain.
      // For example, with ids a and b and b as the default, deleting b makes a the default;
      // deleting the last one sets the default to null.
      boolean updateDefault = handler.getInstanceIds().isEmpty() || currentInstance.equals(defaultDSId);

      if (updateDefault) {
        String newDefaultId = null;
        if (!handler.getInstanceIds().isEmpty()) {
          newDefaultId = handler.getInstanceIds().iterator().next();
        }

        SITE_SETTINGS.setDefaultDataSourceId(currentType, newDefaultId);
        try {
          SITE_SETTINGS.store();
        }
        catch (IOException e) {
          LOG.error("Error saving site settings", e);
        }
        catch (JiBXException e) {
          LOG.error("Error saving site settings", e);
        }
      }

      // Select type.
      tree.setSelectedNodeId(currentType);
    }

    // After a delete or a no-op, the instance selection and properties are cleared, leaving the
    // type node selected.
    currentInstance = null;
    properties = null;
    return path;
  }

  /**
   * To save the changes done in this dialog.
   *
   * @param actionContext the context for the action.
   * @return the path for re-rendering.
   */
  @ProcessAction ("save")
  public String proccesSave (ActionContext actionContext) {
    Locale locale = actionContext.getLocale();
    List<String> errors = actionContext.getErrors();
    String idValue = actionContext.getParameter("id");

    // A missing id is recorded as an error here, while the later checks still run.
    if (idValue == null)
      errors.add(Constants.I18N.getString(locale, "idIsRequired"));

    // Runs even when the id is missing, so all field errors are reported together. A type without
    // an editor has no fields.
    if (editor != null)
      editor.processParameters(locale, actionContext.getParameterMap(),
        properties, errors);

    // The id is stored in properties even when validation failed, so the re-rendered form shows
    // what was entered.
    properties.put("id", idValue);

    if (errors.isEmpty()) {
      assert idValue != null;
      InstanceHandler handler = DataSourceManager.getInstanceHandler(currentType);
      boolean succesfulSave = false;

      if (handler != null) {
        Collection<String> instanceIds = handler.getInstanceIds();

        // The duplicate check only applies when the id was editable (new or copy); editing an
        // existing instance overwrites it under its own id.
        if (editId && instanceIds.contains(idValue))
          errors.add(Constants.I18N.getString(locale, "validation.id.duplicated"));
        else {
          try {
            handler.setProperties(idValue, properties);
            succesfulSave = true;
          }
          catch (DataSourceException e) {
            LOG.error("Error saving instance: " + idValue + " of type " + currentType, e);
            errors.add(Constants.I18N.getString(locale, "errorSavingInstance"));
          }
        }
      }

      // Only a successful save leaves edit mode; after an error the form is rendered again in edit
      // mode with the entered values and the errors.
      if (succesfulSave) {
        currentInstance = idValue;

        // Check if the default data source should be changed (for example,
        // if this is the first data source).
        boolean makeDefault = handler.getInstanceIds().size() == 1;
        if (makeDefault) {
          SITE_SETTINGS.setDefaultDataSourceId(currentType, currentInstance);
          try {
            SITE_SETTINGS.store();
          }
          catch (IOException e) {
            LOG.error("Error saving site settings", e);
          }
          catch (JiBXException e) {
            LOG.error("Error saving site settings", e);
          }
        }

        editId = false;
        editMode = false;
        // Selects the saved instance's node using the same "type:instance" id format that
        // proccesSelect parses.
        tree.setSelectedNodeId(currentType + ':' + currentInstance);
      }
    }

    return path;
  }

  @RenderPart ("default")
  public void renderContentsAsFragment (RenderContext renderContext) throws IOException {
    // Renders the contents with the right panel visible and writes the collected script output
    // into the page fragment.
    renderContents(renderContext, false);
    RenderUtils.renderScript(renderContext.getOut(), renderContext.getScriptOut(), false);
  }
}
