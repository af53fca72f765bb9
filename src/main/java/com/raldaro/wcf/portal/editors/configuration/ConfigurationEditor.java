/*
 * Shows a configuration data object as a tree table of properties and lets the user change
 * property values through popup menus, ajax actions and type editors. The configuration must first
 * be stored with setConfig, or with setConfigOverride in override mode. Rendering then pushes it,
 * together with the user's advanced-properties choice, into the tree model and draws the table.
 * Client actions reach two parts: the inner handler ("helper"), which builds the per-node menu and
 * turns a chosen edit mode into a direct value change or an open type editor, and this component,
 * which saves editor results into the node. Successful changes answer with the tree table's path
 * and part "rows", so only the rows are redrawn.
 */
package com.raldaro.wcf.portal.editors.configuration;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.component.ComponentContextUtils;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.ConfigurationEditorContainer;
import com.raldaro.wcf.portal.editors.ConfigurationEditorMetaData;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;
import com.raldaro.wcf.portal.editors.TypeEditor;
import com.raldaro.wcf.portal.editors.TypeEditorUtils;
import com.raldaro.wcf.portal.editors.models.ConfigurationTreeModel;
import com.raldaro.wcf.portal.editors.models.PropertyNode;
import com.raldaro.wcf.portal.editors.runtimevalue.AbstractRuntimeValueEditor;
import com.raldaro.wcf.portal.editors.runtimevalue.RuntimeValueEditMetaData;
import com.raldaro.wcf.portal.editors.runtimevalue.TypeEditorHandler;
import com.raldaro.wcf.portal.editors.type.DataObjectTypeEditor;
import com.raldaro.wcf.portal.editors.util.IconsCellRenderer;
import com.raldaro.wcf.portal.editors.util.ValueCellRenderer;
import com.raldaro.wcf.portal.menu.ActionItem;
import com.raldaro.wcf.portal.menu.Menu;
import com.raldaro.wcf.portal.menu.PopupMenu;
import com.raldaro.wcf.portal.menu.SubMenu;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container with two child components, the tree table and the type editor handler, which
 * getComponent returns by id for ajax calls.
 */
public class ConfigurationEditor extends AbstractComponent implements Container {
  /**
   * Looked up once when the class loads; it supplies the label and action name of the list option
   * in Any-typed menus.
   */
  private static final ConfigType WCF_LIST_TYPE = ConfigTypeRegistry.getType("wcf", "List");
  public static final String CLEAR_IF_SET = "__wcf_clearIfSet";

  /**
   * A builder to create an instance of {@link ConfigurationEditor}.
   */
  public static class Builder {
    /**
     * Supplies the module used for the runtime-value metadata, and is handed on to the type editor
     * handler.
     */
    private final ConfigurationEditorContainer<?> container;
    private final ContextKeyProvider contextKeyProvider;
    /**
     * Prefix of the editor's path; the id is appended after a '/'.
     */
    private final String parentPath;
    private String id;
    private boolean initiallyHide;
    private ConfigurationTreeModel.Mode mode;

    /**
     * The id defaults to "configuration" and the mode to NORMAL until the setters below change
     * them.
     */
    public Builder(@NotNull ConfigurationEditorContainer<?> container, @NotNull ContextKeyProvider contextKeyProvider,
        @NotNull String parentPath) {
      this.id = "configuration";
      this.mode = ConfigurationTreeModel.Mode.NORMAL;
      this.container = container;
      this.contextKeyProvider = contextKeyProvider;
      this.parentPath = parentPath;
    }

    public Builder id(@NotNull String val) {
      id = val;
      return this;
    }

    /**
     * If initiallyHide then the div will be created with display style of 'none'.
     *
     * @param val true to initially hide the div
     * @return this builder instance
     */
    public Builder initiallyHide(boolean val) {
      initiallyHide = val;
      return this;
    }

    public Builder mode(ConfigurationTreeModel.Mode m) {
      mode = m;
      return this;
    }

    public ConfigurationEditor build() {
      return new ConfigurationEditor(this);
    }
  }

  private static final Log LOG = LogFactory.getLog(ConfigurationEditor.class);
  /**
   * Used as the checkbox name, as the request parameter read in handleRefresh, and as the suffix
   * of the checkbox id.
   */
  private static final String SHOW_ADVANCED_NAME = "showAdvanced";
  /**
   * Key in the user's custom settings options under which the chosen ConfigProperty.Level name is
   * stored.
   */
  private static final String EDIT_LEVEL = "editingLevel";
  /**
   * Part name shared by the save action, which selects it on validation errors, and renderErrors,
   * which renders it.
   */
  private static final String ERRORS_PART = "errors";

  /**
   * Built as parentPath + '/' + id; for example, parent "portal/editor" with the default id gives
   * "portal/editor/configuration".
   */
  private final String path;
  private ContextKeyProvider contextKeyProvider;
  private final ConfigurationTreeModel model;
  private final TreeTable treeTable;
  private final ConfigTypeEditorHandler typeEditorHandler;
  private final ConfigurationTreeModel.Mode mode;
  /**
   * Stays null until setConfig or setConfigOverride is called; while it is null, render writes
   * only a message.
   */
  private ConfigDataObject treeConfig;
  /**
   * Changed after construction by showEditor; it takes effect on the next render.
   */
  private boolean initiallyHide;

  private ConfigurationEditor(Builder builder) {
    super(builder.id);
    initiallyHide = builder.initiallyHide;
    mode = builder.mode;
    path = builder.parentPath + '/' + id;
    contextKeyProvider = builder.contextKeyProvider;
    // The model is keyed by the same id and mode as the editor, so menus and rendering agree on
    // the mode.
    model = new ConfigurationTreeModel(id, mode);
    // The table's id is the editor id plus "Tree"; with the default id this gives
    // "configurationTree", the same literal passed to renderInlineEditor.
    treeTable = new TreeTable(path, id + "Tree", model);
    treeTable.setCreateJsObject(false);
    // Column 2 holds the add/delete icons and column 3 the values, whose renderer hides the edit
    // image for inline-edited properties.
    treeTable.setColumnCellRenderer(2, new IconsCellRenderer("clickToAdd", "clickToDelete", true));
    treeTable.setColumnCellRenderer(3, new ValueAndInlineCellRenderer());
    TreeTableState tableState = treeTable.getTableState();
    // Sorting is turned off so rows keep the tree's own order.
    tableState.setSortable(false);
    tableState.setAllowReselection(true);
    treeTable.setHighlightSelected(false);
    List<TableColumn> tableColumns = tableState.getColumns();
    // Override mode hides the add/delete icon column; in the other modes it is kept on one line.
    if (mode == ConfigurationTreeModel.Mode.OVERRIDE) {
      tableColumns.get(2).setVisible(false);
    } else {
      tableColumns.get(2).setCellNowrap(Boolean.TRUE);
    }
    RuntimeValueEditMetaData rvMetaData = new RuntimeValueEditMetaData(contextKeyProvider, builder.container.getModule(),
        true);
    // The handler shares this editor's path, so its actions and the editors it creates live under
    // the same server path.
    typeEditorHandler = new ConfigTypeEditorHandler(path, rvMetaData, builder.container);
  }

  /**
   * Get the isMany index of the node named by propertyNodeId, or of its nearest ancestor that has one.
   *
   * @param componentContext find the model to get the node from this context
   * @return the index, or -1 if there are none
   */
  public int getIsManyIndex(ComponentContext componentContext) {
    // The node id comes from a request parameter or from the "propertyNodeId" attribute, which the
    // save and edit actions set before validation and editing.
    String nodeId = ComponentContextUtils.getParameterOrAttribute("propertyNodeId", componentContext);
    if (nodeId == null) {
      return -1;
    }
    Object node = model.getNode(nodeId);
    // Walks up the parents and returns the first index that is not -1. For example, a leaf with -1
    // under a parent with 2 returns 2. The loop stops at the first node that is not a
    // PropertyNode, including null.
    while (node instanceof PropertyNode) {
      PropertyNode pNode = (PropertyNode) node;
      int isManyIndex = pNode.getIsManyIndex();
      if (isManyIndex != -1) {
        return isManyIndex;
      }
      node = pNode.getParent();
    }
    return -1;
  }

  /**
   * Delegates to the model; the tree table and the handler are not touched here.
   */
  public void cleanup() {
    model.cleanup();
  }

  /**
   * Get a string that represents the id and path of this widget
   * on the server.
   *
   * @return the not null path of this widget on the server.
   */
  @Override
  @NotNull
  public String getPath() {
    return path;
  }

  public ContextKeyProvider getContextKeyProvider() {
    return contextKeyProvider;
  }

  public ConfigurationTreeModel getModel() {
    return model;
  }

  /**
   * The id of the treeTable will identify the treeTable
   * for ajax calls.
   *
   * @param componentId the id of the treeTable, 'helper' for the helper component
   * @return can return null if one doesn't exist
   */
  @Override
  public Component getComponent(@NotNull String componentId) {
    // Ids are compared exactly; any id other than the table's or "helper" yields null.
    if (treeTable.getId().equals(componentId)) {
      return treeTable;
    }
    if ("helper".equals(componentId)) {
      return typeEditorHandler;
    }
    return null;
  }

  public void setConfig(ConfigDataObject treeConfig) {
    // A normal or stamp editor takes the configuration as is; override mode must use
    // setConfigOverride so that defaults are attached.
    if (mode == ConfigurationTreeModel.Mode.OVERRIDE) {
      throw new IllegalStateException("in override mode");
    }
    this.treeConfig = treeConfig;
  }

  public void setConfigOverride(@Nullable ConfigDataObject configOverride, @NotNull ConfigDataObject defaults) {
    if (mode != ConfigurationTreeModel.Mode.OVERRIDE) {
      throw new IllegalStateException("not in override mode");
    }
    // With no override yet, an empty object of the defaults' type is created, so every property
    // starts unset and shows the defaults.
    if (configOverride == null) {
      treeConfig = new ConfigDataObjectImpl(defaults.getType());
    } else {
      treeConfig = configOverride;
    }
    // Defaults are attached in both cases, which is what lets node.getDefault return values in
    // override mode.
    treeConfig.setDefaults(defaults);
  }

  /**
   * Renders the advanced-properties checkbox, the legend and the configuration tree table.
   * If no configuration has been set only a message is written.
   *
   * @param renderContext the render context to write to
   * @throws java.io.IOException if writing fails
   */
  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    // With no configuration the method writes only the localized message: no wrapping div, no
    // table and no client script.
    if (treeConfig == null) {
      out.write(Constants.I18N.getString(locale, "noTreeConfigSet"));
      return;
    }
    out.write("<div id=\"");
    out.write(id);
    out.write("\" style=\"");
    // Hidden editors also get a margin and full height, so a later client-side show fills the
    // space.
    if (initiallyHide) {
      out.write("margin: 6px; display: none; height: 100%; ");
    }
    out.append("width: 100%; ");
    // Override and stamp modes get fixed heights and scroll inside the div; normal mode sets no
    // height.
    if (mode == ConfigurationTreeModel.Mode.OVERRIDE) {
      out.append("height: 28em; ");
    } else if (mode == ConfigurationTreeModel.Mode.STAMP) {
      out.append("height: 43em; ");
    }
    out.append("overflow: auto;\"><table style=\"width: 100%\"><tr><td>");
    // Read from the user's stored settings on each render, so the choice persists across sessions.
    boolean showAdvanced = showAdvanced(renderContext);
    String cbId = id + SHOW_ADVANCED_NAME;
    RenderUtils.renderCheckbox(out, SHOW_ADVANCED_NAME, cbId, null, showAdvanced, false, (String[][]) null);
    RenderUtils.renderLabel(out, Constants.I18N, locale, "showAdvancedProperties", cbId);
    // Color code legend
    out.write("</td><td align=\"right\">");
    out.write(Constants.I18N.getString(locale, "legend"));
    out.write(": <span class=\"propertySet\">");
    out.write(Constants.I18N.getString(locale, "set"));
    out.write("</span> | <span class=\"propertyNotSet\">");
    out.write(Constants.I18N.getString(locale, "unset"));
    // The "required" colour is explained only in normal mode.
    if (mode == ConfigurationTreeModel.Mode.NORMAL) {
      out.write("</span> | <span class=\"propertyRequired\">");
      out.write(Constants.I18N.getString(locale, "required"));
    }
    out.write("</span></td></tr></table>");
    // The model must get the current level and configuration before the table renders, since the
    // table reads its rows from the model.
    model.setShowAdvanced(showAdvanced);
    model.setConfiguration(treeConfig);
    // Clear the tree selection
    treeTable.getTree().getTreeState().getTreeSelectedModel().clearSelection();

    if (mode != ConfigurationTreeModel.Mode.OVERRIDE) {
      // The client ConfigEditor object is created for the editor path only outside override mode.
      renderContext.getScriptOut().append("new ConfigEditor('").append(path).append("')\n");
    }
    treeTable.render(renderContext);
    out.write("</div>");
  }

  public void showEditor(boolean show) {
    // Only flips the flag; the next render applies it.
    initiallyHide = !show;
  }

  private static boolean showAdvanced(RenderContext renderContext) {
    // Starts at simple, so a missing or empty setting shows only simple properties.
    ConfigProperty.Level level = ConfigProperty.Level.simple;
    CustomSettings settings = CustomSettings.getUserSettings(renderContext.getUserModuleName());
    String levelString = (String) settings.getOptions().get(EDIT_LEVEL);
    if (levelString != null && levelString.length() > 0) {
      // An unknown stored name is logged and treated as simple instead of failing the render.
      try {
        level = ConfigProperty.Level.valueOf(levelString);
      }
      catch (IllegalArgumentException ignored) {
        LOG.error("Unexpected level option in user settings for user " + renderContext.getUser() + ": " + levelString);
      }
    }
    // True only for the advanced level.
    return level == ConfigProperty.Level.advanced;
  }

  @ProcessAction(value = "savePV")
  public String handleSavePropertyValue(ActionContext actionContext) {
    // The editor is whichever one the handler installed last, through renderInitInlineEditor or
    // one of the edit actions.
    TypeEditor typeEditor = typeEditorHandler.getTypeEditor();
    assert typeEditor != null : "The editor shouldn't be null";
    PropertyNode node = getNodeFromParameter(actionContext);
    // Inline edits skip validation, store the value directly and return null, so no part is
    // re-rendered.
    if (actionContext.getParameter("inlineEditor") != null) {
      Object value = typeEditor.getValue(actionContext);
      node.setValue(value);
      return null;
    }
    // Must be set before validate and removed right after, so only the validation step sees the
    // node through getIsManyIndex.
    actionContext.setAttribute("propertyNodeId", node.getUniqueId()); // Lets validation find the node being edited
    LogBuffer log = new LogBuffer();
    typeEditor.validate(actionContext, log);
    actionContext.removeAttribute("propertyNodeId"); // Remove this since it is only for validation
    // On errors the node keeps its old value, the messages join the context's error list, and this
    // editor's "errors" part renders them.
    if (log.hasErrors()) {
      List<String> errors = actionContext.getErrors();
      //noinspection unchecked
      errors.addAll(log.getErrors());
      actionContext.setPart(ERRORS_PART);
      return path;
    }
    // Only a value that passed validation reaches the node; the table's rows are then redrawn.
    Object value = typeEditor.getValue(actionContext);
    node.setValue(value);
    actionContext.setPart("rows");
    return treeTable.getPath();
  }

  @RenderPart(value = ERRORS_PART)
  public void renderErrors(FragmentContext fragmentContext) throws IOException {
    List<String> errors = fragmentContext.getErrors();
    ComponentUtils.renderErrorsList(fragmentContext, errors);
  }

  @ProcessAction(value = "refresh")
  public String handleRefresh(ActionContext actionContext) {
    // The parameter is sent only when the checkbox changes; Boolean.valueOf yields true only for
    // "true" in any letter case, so any other text selects simple.
    String param = actionContext.getParameter(SHOW_ADVANCED_NAME);
    if (param != null) {
      Boolean showAdvanced = Boolean.valueOf(param);
      String level = showAdvanced ? ConfigProperty.Level.advanced.name() : ConfigProperty.Level.simple.name();
      CustomSettings settings = CustomSettings.getUserSettings(actionContext.getUserModuleName());
      // The new level is stored in the user settings so showAdvanced returns it on the next full
      // render.
      settings.getOptions().set(EDIT_LEVEL, level);
      model.setShowAdvanced(showAdvanced);
    }
    try {
      // A failed refresh is logged and the rows part is still returned.
      treeTable.getTableState().refreshModel(actionContext);
    } catch (TableModelException e) {
      LOG.error("Error refreshing table", e);
    }
    actionContext.setPart("rows");
    return treeTable.getPath();
  }

  public ConfigDataObject getConfiguration() {
    // Read through the table state's original tree model, which the constructor supplies as this
    // editor's ConfigurationTreeModel.
    return ((ConfigurationTreeModel) treeTable.getTableState().getOriginalTreeTableModel()).getConfiguration();
  }

  @NotNull
  private PropertyNode getNodeFromParameter(ComponentContext fragmentContext) {
    // The node id comes from the "nodeId" request parameter.
    String nodeId = fragmentContext.getParameter("nodeId");
    // These checks are assertions, so they run only when assertions are enabled.
    assert nodeId != null : "Missing parameter nodeId";
    ConfigurationTreeModel treeModel = (ConfigurationTreeModel) treeTable.getTableState().
        getOriginalTreeTableModel();
    PropertyNode node = (PropertyNode) treeModel.getNode(nodeId);
    assert node != null : "Unable to find node in model, id=" + nodeId;
    return node;
  }

  @RenderPart(value = "initInlineEditor")
  public void renderInitInlineEditor(@NotNull FragmentContext fragmentContext) throws IOException {
    String nodeId = fragmentContext.getParameter("nodeId");
    assert nodeId != null;
    // The node is looked up in the same model the tree table renders.
    PropertyNode node = (PropertyNode) model.getNode(nodeId);
    assert node != null;
    ConfigProperty prop = node.getProperty();
    assert useInlineEditor(prop);
    ConfigType type = prop.getValueType();
    // A fresh editor for the property's value type, created under the handler's path and honouring
    // the property's list mode.
    TypeEditor editor = TypeEditorUtils.createEditor(type.getEditorClass(), typeEditorHandler.getPath(), null, prop.getList());
    // Installing the editor on the handler is what lets a later "savePV" action with the
    // inlineEditor parameter read its value.
    typeEditorHandler.setTypeEditor(editor);
    editor.setRenderData(fragmentContext, node.getValue(), null);
    editor.renderInlineEditor("configurationTree", fragmentContext);
  }

  private static boolean useInlineEditor(@NotNull ConfigProperty property) {
    // True only when the value type's editor class is DataObjectTypeEditor; such properties are
    // edited inline in the table.
    ConfigType type = property.getValueType();
    return DataObjectTypeEditor.class.equals(type.getEditorClass());
  }

  /**
   * An inner class, so it uses the outer editor's path, mode, model, tree table and node lookup.
   * "select" builds the menu for a node; "edit" carries the chosen menu action as the edit mode
   * into handleEdit.
   */
  public class ConfigTypeEditorHandler extends TypeEditorHandler<PropertyNode> {
    /**
     * These strings are the action names of menu items and are matched again in handleEdit; an
     * enum action is the prefix plus the enum value, for example "enum.x" for value "x".
     */
    private static final String EDIT_MODE_DEFAULT = "default";
    private static final String EDIT_MODE_CLEAR_IF_SET = "clear";
    private static final String ENUM_EDIT_MODE_PREFIX = "enum.";

    private final ConfigurationEditorContainer<?> container;

    public ConfigTypeEditorHandler(String path, RuntimeValueEditMetaData metaData, ConfigurationEditorContainer<?> container) {
      super(path, metaData);
      this.container = container;
    }

    @ProcessAction(value = "select")
    public String processSelect(ActionContext actionContext) throws IOException {
      PropertyNode node = getNodeFromParameter(actionContext);
      return handleEditOptions(actionContext, node);
    }

    @ProcessAction(value = "edit")
    public String processEdit(ActionContext actionContext) throws IOException {
      PropertyNode node = getNodeFromParameter(actionContext);
      String editMode = getEditMode(actionContext);
      assert editMode != null;
      return handleEdit(actionContext, node, editMode);
    }

    @Override
    protected String getEditDialogTitleSuffix(PropertyNode node, ComponentContext componentContext) {
      return node.getProperty().getName(componentContext.getLocale());
    }

    @Override
    @NotNull
    protected Type getNodeType(PropertyNode node, ComponentContext componentContext) {
      // Falls back to the generic object type when the config type has no matching wcf type.
      Type type = ConfigTypeRegistry.getWcfTypeFromConfigType(node.getProperty().getValueType());
      if (type == null) {
        return TypeRegistry.WCF_OBJECT;
      }
      return type;
    }

    @Override
    protected Object getDefaultValue(PropertyNode node) {
      return node.getDefault();
    }

    @Override
    protected PopupMenu getEditMenu(PropertyNode node, ComponentContext componentContext) {
      Locale locale = componentContext.getLocale();
      PopupMenu mainMenu = new PopupMenu();
      ConfigProperty property = node.getProperty();
      // Clear-if-set is offered only in stamp mode, only for optional properties, and only when
      // the node is not already marked.
      boolean clearIfSet = mode == ConfigurationTreeModel.Mode.STAMP && !node.isClearIfSet() && !property.isRequired();
      Object value = node.getValue();
      Object defaultValue = node.getDefault();
      ConfigProperty.EditMode editMode = property.getEditMode();
      ConfigType type = property.getValueType();
      boolean typeIsEnum = type.isEnum();

      // A static-only enum property just gets the enum values as options.
      if (typeIsEnum) {
        EnumConfigType enumConfigType = (EnumConfigType) type;
        // Convert default value to a config data object if necessary
        if (defaultValue != null && !(defaultValue instanceof ConfigDataObject)) {
          Enum<?> anEnum = Enum.class.cast(defaultValue);
          defaultValue = enumConfigType.getEnumDataObject(anEnum.name());
        }
        if (editMode == ConfigProperty.EditMode.staticValue) {
          // Add options for all of the enum values, and that's it
          Menu menuToAddTo = mainMenu;
          // With no default and a value present, a reset item comes first; its label uses the key
          // "clear" and its action is "default".
          if (defaultValue == null && value != null) {
            // Clear if anything has been set
            mainMenu.addMenuItem(new ActionItem(Constants.I18N, EDIT_MODE_CLEAR_IF_SET, "default"));
            menuToAddTo = addSubMenu(mainMenu, "setToEnumValue");
          }
          addEnumOptions(enumConfigType, defaultValue, clearIfSet, menuToAddTo, locale);
          return mainMenu;
        }
      }

      // True when both are null or the value equals the default. For example, value null with
      // default "x" gives false, so a set-to-default item is offered.
      boolean setToDefaultValue = value == null ? defaultValue == null
          : value.equals(defaultValue);
      boolean valueIsEnum = false;
      if (typeIsEnum && (value instanceof Enum || value instanceof ConfigDataObject)) {
        valueIsEnum = true;
      }
      Menu menuToAddTo = mainMenu;
      // This submenu is attached at most once: whichever branch first places it into the main menu
      // sets it back to null; if no branch does, it is never shown.
      SubMenu changeTo = null; // Set to null again once the change-to menu has been added
      // If both value and default are null, no edit or reset item appears and changeTo stays null,
      // so later options go straight to the main menu with set-to labels.
      if (!setToDefaultValue || defaultValue != null) {
        if (!valueIsEnum) {   // Enum values are changed through the enum options instead.
          mainMenu.addMenuItem(new ActionItem(Constants.I18N, "editCurrentSetting", "edit"));
        }
        if (!setToDefaultValue) {
          mainMenu.addMenuItem(new ActionItem(Constants.I18N, "setToDefaultValue", "default"));
        }
        changeTo = new SubMenu(Constants.I18N, "changeTo");
      }
      if (editMode != ConfigProperty.EditMode.runtimeValue) {
        // Add Any options (String, Boolean, etc.)
        Menu subMenu;
        // For Any-typed properties, a list option is offered unless the property is never a list,
        // and scalar types unless it is always a list; INDETERMINATE gets both.
        if (ConfigDataUtils.WCF_ANY_TYPE.equals(type)) {
          // With clear-if-set offered, changeTo is left unused and the options go under
          // "setToValue" instead.
          if (changeTo != null && !clearIfSet) {
            mainMenu.addMenuItem(changeTo);
            subMenu = addSubMenu(changeTo, "value");
            menuToAddTo = changeTo;
            changeTo = null;
          } else {
            subMenu = addSubMenu(menuToAddTo, "setToValue");
          }
          if (property.getList() != TriState.FALSE) {
            addConfigStaticListEditOptions(subMenu, locale);
          }
          if (property.getList() != TriState.TRUE) {
            addConfigAnyStaticEditOptions(value, subMenu, locale);
          }
        } else if (typeIsEnum) { // Add enum value options
          Menu enumMenu;
          if (changeTo != null && !clearIfSet) {
            mainMenu.addMenuItem(changeTo);
            menuToAddTo = changeTo;
            enumMenu = addSubMenu(changeTo, "enumValue");
            changeTo = null;
          } else {
            enumMenu = addSubMenu(menuToAddTo, "setToEnumValue");
          }
          addEnumOptions((EnumConfigType) type, defaultValue, clearIfSet, enumMenu, locale);
        } else if (((setToDefaultValue && defaultValue == null) || (value instanceof RuntimeValue)) &&
            type.getEditorClass() != null) {
          String typeName = type.getName(locale);
          if (property.getList() == TriState.TRUE) {
            typeName = Constants.I18N.getString(locale, "listSuffix", typeName);
          } else if (property.getList() == TriState.INDETERMINATE) {
            typeName = Constants.I18N.getString(locale, "listOrNot", typeName);
          }
          String text;
          if (changeTo == null) {
            // No change-to menu: offer it directly as a set-to item.
            text = Constants.I18N.getString(locale, "setTo", typeName);
          } else {
            mainMenu.addMenuItem(changeTo);
            menuToAddTo = changeTo;
            changeTo = null;
            text = typeName;
          }
          menuToAddTo.addMenuItem(new ActionItem(text, "static"));
        }
      }
      // Binding options are added unless the property takes only static values.
      if (editMode != ConfigProperty.EditMode.staticValue) {
        Menu menuForBindings = menuToAddTo;
        // Placement: an unused changeTo becomes a "changeToBinding" submenu; an empty main menu
        // without clear-if-set takes the bindings directly; a non-empty one gets "setToBinding";
        // inside changeTo they go under "binding".
        if (changeTo != null) {
          menuForBindings = addSubMenu(menuToAddTo, "changeToBinding");
        } else if (menuToAddTo == mainMenu) {
          if (!mainMenu.isEmpty() || clearIfSet) {
            menuForBindings = addSubMenu(menuToAddTo, "setToBinding");
          }
        } else {
          menuForBindings = addSubMenu(menuToAddTo, "binding");
        }
        // Add runtime value options
        AbstractRuntimeValueEditor.addRVEditOptions(value, metaData.isUserModule(), menuForBindings);
      }
      // The clear-if-set item is added last, below all other options.
      if (clearIfSet) {
        mainMenu.addMenuItem(new ActionItem(Constants.I18N, "clearIfSet", EDIT_MODE_CLEAR_IF_SET));
      }
      return mainMenu;
    }

    private Menu addSubMenu(Menu menuToAddTo, String key) {
      SubMenu subMenu = new SubMenu(Constants.I18N, key);
      menuToAddTo.addMenuItem(subMenu);
      return subMenu;
    }

    /**
     * Add an entry for each enum value for a static setting.
     *
     * @param enumConfigType the type of the enum values
     * @param defaultValue   the default value of the property, marked in the menu
     * @param clearIfSet     true to offer clearing back to the default instead of selecting it
     * @param mainMenu       the menu to add to
     * @param locale         the locale to display the option's text
     */
    private void addEnumOptions(EnumConfigType enumConfigType, Object defaultValue, boolean clearIfSet, Menu mainMenu, Locale locale) {
      Collection<ConfigDataObject> enums = enumConfigType.getEnumCollection();
      // An enum menu needs at least two values, checked only when assertions are enabled.
      assert enums.size() > 1;
      ConfigDataObject enumItem;
      ActionItem item;
      for (ConfigDataObject anEnum : enums) {
        enumItem = anEnum;
        //noinspection ConstantConditions
        String enumValue = enumItem.getString("value");
        //noinspection ConstantConditions
        String enumName = enumItem.getString("name");
        String description = enumConfigType.getEnumValueDescription(enumName, locale);
        String text = enumConfigType.getEnumValueName(enumName, locale);
        // The default value's entry either becomes a clear-to-default item with the "clear"
        // action, when clear-if-set is offered, or gets the localized "default" word appended to
        // its label.
        if (enumItem.equals(defaultValue)) {
          if (clearIfSet) {
            // Create special clear option which clears back to the default.
            mainMenu.addMenuItem(new ActionItem(Constants.I18N.getString(locale, "clearToDefault", text),
                EDIT_MODE_CLEAR_IF_SET, description));
            continue;
          } else {
            String defaultText = Constants.I18N.getString(locale, "default");
            text = text + ' ' + defaultText;
          }
        }
        // The action is "enum." plus the value, which handleEdit maps back to the enum data
        // object.
        item = new ActionItem(text, ENUM_EDIT_MODE_PREFIX + enumValue, description);
        mainMenu.addMenuItem(item);
      }
    }

    /**
     * Add editable options for the value where the Type is WCF_ANY_TYPE.
     *
     * @param value   the value of the ConfigProperty under edit
     * @param menu the menu to add the ActionItems to
     * @param locale  the locale to use for the action names
     */
    private void addConfigAnyStaticEditOptions(Object value, Menu menu, Locale locale) {
      // A null value gives a null class, so every listed type is offered; otherwise the type whose
      // instance class is exactly the value's class is left out, because a current String value
      // needs no "String" option.
      Class<?> valueClass = value == null ? null : value.getClass();
      // Each action name is the type's unlocalized name; handleEdit passes it to
      // editConfigAnyStaticValue as a wcf type name.
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_STRING_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_BOOLEAN_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_IMAGE_REFERENCE_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_ASSOCIATION_REFERENCE_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_VIEW_REFERENCE_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_TYPE_REFERENCE_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_FUNCTION_REFERENCE_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_DATE_TYPE, valueClass, menu, locale);
      addTypeEditOptionIfApplicable(ConfigDataUtils.WCF_RICH_TEXT_TYPE, valueClass, menu, locale);
    }

    /**
     * Add editable options for the value where the Type is WCF_ANY_TYPE and the value is a List.
     *
     * @param menu the menu to add the ActionItems to
     * @param locale  the locale to use for the action names
     */
    private void addConfigStaticListEditOptions(Menu menu, Locale locale) {
      String lName = WCF_LIST_TYPE.getName(locale);
      String name = WCF_LIST_TYPE.getName();
      // The action is the list type's name, which handleEdit sends to editConfigAnyStaticValue.
      ActionItem item = new ActionItem(lName, name);
      menu.addMenuItem(item);
    }

    /**
     * If the type is not equal to the valueType then add an action.
     *
     * @param configType the type of object in the option to add
     * @param valueClass the valueClass (Class of the value). may be null
     * @param menu    the menu to add the action to
     * @param locale  the locale to use for the action name
     */
    private void addTypeEditOptionIfApplicable(ConfigType configType, Class<?> valueClass, Menu menu, Locale locale) {
      // The classes are compared with equals, so a subclass of the instance class does not
      // suppress the option.
      if (!configType.getInstanceClass().equals(valueClass)) {
        String lName = configType.getName(locale);
        String name = configType.getName();
        ActionItem item = new ActionItem(lName, name);
        menu.addMenuItem(item);
      }
    }

    /**
     * Handle this type of action.
     * <ul>
     *   <li><b>clear</b> mark the node as clear-if-set and reset its value to the default</li>
     *   <li><b>enum.&lt;value&gt;</b> set the value to the matching enum data object</li>
     *   <li><b>default</b> reset the value to the default</li>
     *   <li><b>edit</b> edit the current value</li>
     *   <li><b>static</b> edit a static value of the property's type</li>
     *   <li><b>rv...</b> edit a runtime value</li>
     *   <li>any other is taken as the name of a wcf type to edit a static value of</li>
     * </ul>
     *
     * @param actionContext the action context to use when setting the resulting content
     * @param node          the node that represents the edited property
     * @param editMode      the selected edit mode
     * @return a string representing the dependencies to be updated on the client
     */
    @Override
    protected String handleEdit(@NotNull ActionContext actionContext, @NotNull PropertyNode node, @NotNull String editMode) {
      // Clear marks the node and resets its value to the default; every other mode clears the mark
      // first, so picking any other option undoes clear-if-set.
      if (EDIT_MODE_CLEAR_IF_SET.equals(editMode)) {
        node.setClearIfSet(true);
        // set the value
        node.setValue(node.getDefault());
        actionContext.setPart("rows");
        return treeTable.getPath();
      } else {
        node.setClearIfSet(false);
      }
      if (editMode.startsWith(ENUM_EDIT_MODE_PREFIX)) {
        ConfigProperty property = node.getProperty();
        ConfigType type = property.getValueType();
        assert type.isEnum();
        // The text after the prefix is the enum value; for example, "enum.x" looks up the data
        // object for "x".
        ConfigDataObject enumCDO = ((EnumConfigType) type).getEnumDataObject(editMode.substring(ENUM_EDIT_MODE_PREFIX.length()));
        node.setValue(enumCDO);
        actionContext.setPart("rows");
        return treeTable.getPath();
      }
      // Set only for modes that may open an editor, so validation and getIsManyIndex can find the
      // node while editing.
      actionContext.setAttribute("propertyNodeId", node.getUniqueId());
      if (EDIT_MODE_DEFAULT.equals(editMode)) {
        // set the value
        node.setValue(node.getDefault());
        actionContext.setPart("rows");
        return treeTable.getPath();
      }
      // Anything not matched by the explicit modes or by the "rv" prefix falls through and is
      // taken as a wcf type name from an Any-typed menu.
      if ("edit".equals(editMode)) {
        return handleEditCurrent(actionContext, node, editMode);
      } else if ("static".equals(editMode)) {
        // The static option was selected.  Edit the default value.
        return editStaticValue(node, null, actionContext);
      } else if (editMode.startsWith("rv")) {
        return handleRuntimeValueEdit(actionContext, node, editMode, null);
      }
      // This is a selected Any type
      return editConfigAnyStaticValue(editMode, node, actionContext);
    }

    @Override
    protected String handleRuntimeValueEdit(@NotNull ActionContext actionContext, @NotNull PropertyNode node,
        @Nullable String editMode, @Nullable RuntimeValue valueToEdit) {
      // The node is stored on the shared metadata before the base class opens the runtime-value
      // editor.
      metaData.setPropertyNode(node);
      return super.handleRuntimeValueEdit(actionContext, node, editMode, valueToEdit);
    }

    private String handleEditCurrent(ActionContext actionContext, PropertyNode node, String selectedEditMode) {
      Object value = node.getValue();
      // A runtime value is reopened in the runtime-value editor with that value; other values get
      // a static editor.
      if (value instanceof RuntimeValue) {
        return handleRuntimeValueEdit(actionContext, node, null, (RuntimeValue) value);
      } else {
        ConfigProperty property = node.getProperty();
        // For Any-typed properties the editor depends on the current value's class, since the
        // declared type names no single editor.
        if (ConfigDataUtils.WCF_ANY_TYPE.equals(property.getValueType())) {
          typeEditor = getStaticEditorForConfigType(value, selectedEditMode, property.getList());
          if (typeEditor == null) {
            return createValueEditErrorDialog(Constants.I18N.getString(actionContext.getLocale(),
                "editorNotFoundForType", "static " + (value == null ? property.getValueType().getName()
                    : value.getClass().getName())));
          }
          ConfigurationEditorMetaData data = new ConfigurationEditorMetaDataImpl(
              ConfigurationEditor.this, container, contextKeyProvider, container.getModule(),
              container.getUpdatedDefinition(), property, node.getUniqueId());
          typeEditor.setRenderData(actionContext, value, data);
          return setupTypeEditor(actionContext, node, null);
        } else {
          return editStaticValue(node, value, actionContext);
        }
      }
    }

    /**
     * Returns an editor for the first registered type whose name equals typeName, or else whose
     * instance class can hold the value. The Any type and a null value never match by class, and
     * the result depends on the map's iteration order. Null when nothing matches.
     */
    private TypeEditor getStaticEditorForConfigType(Object value, String typeName, TriState list) {
      Map<ConfigType, Class<?>> wcfTypesWithEditors = ConfigTypeRegistry.getWCFTypesWithEditors();
      for (ConfigType type : wcfTypesWithEditors.keySet()) {
        if (!type.getName().equals(typeName)) {
          if (ConfigDataUtils.WCF_ANY_TYPE.equals(type) ||
              value == null ||
              !type.getInstanceClass().isAssignableFrom(value.getClass())) {
            continue;
          }
        }
        return TypeEditorUtils.createEditor(type.getEditorClass(), path, null, list);
      }
      return null;
    }

    private String editStaticValue(PropertyNode node, @Nullable Object value, ActionContext actionContext) {
      ConfigProperty property = node.getProperty();
      ConfigType type = property.getValueType();
      TriState listMode = property.getList();
      // List and possibly-list properties always get a new list editor; if no list type is
      // registered the editor is left as it was.
      if (listMode != TriState.FALSE) {
        ConfigType listType = ConfigTypeRegistry.getType("wcf", "List");
        if (listType != null) {
          typeEditor = TypeEditorUtils.createEditor(listType.getEditorClass(), path, null, listMode);
        }
      } else {
        // For a scalar type the current editor is reused when it is already of the type's editor
        // class; otherwise a new one is created.
        if (typeEditor == null || !typeEditor.getClass().equals(type.getEditorClass())) {
          typeEditor = TypeEditorUtils.createEditor(type.getEditorClass(), path, null, listMode);
        }
      }
      if (typeEditor == null) {
        Locale locale = actionContext.getLocale();
        String typeName = type.getName(locale);
        if (listMode != TriState.FALSE) {
          typeName = Constants.I18N.getString(locale, "listOfSomething", typeName);
        }
        return createValueEditErrorDialog(
            Constants.I18N.getString(locale, "editorNotFoundForType", typeName));
      }
      // With no value, the default is shown as the starting value unless it is a runtime value.
      if (value == null) {
        Object defaultValue = node.getDefault();
        if (!(defaultValue instanceof RuntimeValue)) {
          value = defaultValue;
        }
      }
      ConfigurationEditorMetaData data = new ConfigurationEditorMetaDataImpl(
          ConfigurationEditor.this, container, contextKeyProvider, container.getModule(),
          container.getUpdatedDefinition(), property, node.getUniqueId());
      typeEditor.setRenderData(actionContext, value, data);
      return setupTypeEditor(actionContext, node, null);
    }

    private String editConfigAnyStaticValue(String editMode, PropertyNode node, ActionContext actionContext) {
      // The edit mode is used as a type name in the wcf namespace; for example, a menu action
      // "List" looks up the wcf list type.
      ConfigType type = ConfigTypeRegistry.getType("wcf", editMode);
      if (type == null) {
        return createValueEditErrorDialog(
            Constants.I18N.getString(actionContext.getLocale(), "editorNotFoundForType", "static " + editMode));
      }
      typeEditor = TypeEditorUtils.createEditor(type.getEditorClass(), path, null, node.getProperty().getList());
      if (typeEditor == null) {
        return createValueEditErrorDialog(Constants.I18N.getString(actionContext.getLocale(), "editorNotFoundForType",
            type.getNamespace() + ':' + type.getName()));
      }
      ConfigProperty property = node.getProperty();
      ConfigurationEditorMetaData data = new ConfigurationEditorMetaDataImpl(
          ConfigurationEditor.this, container, contextKeyProvider, container.getModule(),
          container.getUpdatedDefinition(), property, node.getUniqueId());
      // The editor starts with no value, since the user is switching the property to a new type.
      typeEditor.setRenderData(actionContext, null, data);
      return setupTypeEditor(actionContext, node, null);
    }
  }

  /**
   * Hides the edit image for properties edited inline, so the cell offers only the inline editor.
   */
  private static class ValueAndInlineCellRenderer extends ValueCellRenderer {
    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected boolean showEditImage(Object node) {
      boolean result = super.showEditImage(node);
      if (result && node instanceof PropertyNode) {
        ConfigProperty prop = ((PropertyNode) node).getProperty();
        if (useInlineEditor(prop)) {
          result = false; // Don't show the edit image when displaying inline
        }
      }
      return result;
    }
  }
}
