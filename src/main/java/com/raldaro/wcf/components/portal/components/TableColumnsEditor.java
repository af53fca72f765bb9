/*
 * Edits the list of column definitions in a table configuration, showing each column as a row of a
 * tree table with label, bound property, alignment, renderer and summary cells. The constructor or
 * setPaths loads the configuration's "columns" list into a lazily created model; action handlers
 * then change the column data objects in place as the user edits cells. Render parts emit the
 * option lists for the alignment and summary pickers, and the matching apply actions parse the
 * chosen option back by name. processConfig writes the edited list back into the configuration and
 * gives new columns ids.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.TemplateRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.FunctionRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.I18nRuntimeValueImpl;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.editors.util.NoTooltipTreeTable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Column indices used here follow COLUMN_NAMES in the nested model: 1 label, 2 property, 3
 * alignment, 4 renderer, 5 summary, so renderers, style hooks and getValueAt callers all depend on
 * that order.
 */
public class TableColumnsEditor extends AbstractPropertiesEditor {
  /**
   * Bundle for the column headings passed to the model, the summary operation labels and the
   * empty-list message.
   */
  private static final I18n I18N_TABLE = I18n.getInstance("com.raldaro.wcf.components.table");

  /**
   * Attribute name/value pairs handed to RenderUtils.renderImage so each alignment icon sits
   * centred beside its label.
   */
  private static final String[][] IMG_ATTR = new String[][]{
      {"style", "vertical-align:middle; padding-right:5px;"}};

  /**
   * The alignment picker lists the values of this type, but processApplyAlignment looks the chosen
   * value up in CELL_HORIZ_ALIGN_TYPE, so option names rendered from here must also exist there.
   */
  private static final EnumConfigType ENUM_HORIZ_ALIGN_TYPE =
      (EnumConfigType) ConfigTypeRegistry.getType("component.wcf", "EnumHorizontalAlignment");
  private static final EnumConfigType CELL_HORIZ_ALIGN_TYPE =
      (EnumConfigType) ConfigTypeRegistry.getType("component.wcf.table", "CellHorizontalAlignment");

  private static final String ID = "wcf.columnEditorPanel";
  /**
   * May be null after construction; processUpdateLabel and processUpdateSummary fill it from the
   * action context's user module on first use.
   */
  protected Module module;

  /**
   * With an add node the model is filled and "rows" is read at once; otherwise the column list is
   * loaded later by setPaths.
   */
  public TableColumnsEditor(@NotNull String parentPath, @NotNull ConfigDataObject configuration, boolean hasAddNode, boolean allowDeletion,
                            @NotNull ContextKeyMetaDataProvider provider, @Nullable Module module) {
    super(ID, parentPath, hasAddNode, allowDeletion, provider);
    this.configuration = configuration;
    this.module = module;
    if (hasAddNode) {
      getModel().setData(configuration.getList("columns"));
      generatedRV = (RuntimeValue) configuration.get("rows");
    }
  }

  /**
   * Keeps the summary cell's renderer in step with the renderer just applied, but only when the
   * summary is a computed function; plain text summaries are left alone.
   */
  @Override
  protected void applyRenderer(@NotNull ActionContext actionContext, @NotNull Object node) {
    super.applyRenderer(actionContext, node);
    // Set the renderer for the summary row field
    String renId = StringUtils.trimToNull(actionContext.getParameter("value"));
    ConfigDataObject columnCDO = (ConfigDataObject) node;
    RuntimeValue rv = (RuntimeValue) columnCDO.get("summaryRowValue");
    if (rv instanceof FunctionRuntimeValue) {
      ValueMetaData md = getMetaData(actionContext, columnCDO);
      // Only number-typed values keep a renderer on their function summary; for any other type the
      // id is reset to null.
      if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, md.getDataObjectType())) {
        rv.setRendererId(renId);
      } else {
        // this type does not support functions.
        rv.setRendererId(null);
      }
    }
  }

  /**
   * Stores a user-typed column label in the "header" property and returns null.
   */
  @ProcessAction("updateLabel")
  @Nullable
  public String processUpdateLabel(@NotNull ActionContext actionContext) {
    if (module == null) {
      module = actionContext.getUserModule();
    }
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;

    ConfigDataObject configDataObject = (ConfigDataObject) getModel().getNode(nodeId);
    assert configDataObject != null;

    String value = actionContext.getParameter("value");

    //noinspection unchecked
    Pair<String, Boolean> pair = (Pair<String, Boolean>) getModel().getValueAt(actionContext, configDataObject, 1);
    assert pair != null;

    String labelValue = pair.getFirst();
    assert labelValue != null;  //should be never null public and default values

    // Writing only on change keeps a resubmitted fallback label, such as the property name, from
    // being frozen into an explicit header.
    if (!labelValue.equals(value)) {
      Object obj = null;
      // Empty input or "auto" leaves obj null, which removes the header so the fallback label
      // shows again.
      if (value != null && StringUtils.isNotEmpty(value) && !"auto".equals(value)) {
        // User modules store the raw text; other modules store an i18n runtime value whose key is
        // the module's fully qualified id, a dot, and the module's prefixed form of the text.
        if (module.isUser()) {
          obj = value;
        } else {
          String keyName = module.getFullyQualifiedId() + "." + module.addStringWithKeyPrefix("plain.", value);
          obj = new I18nRuntimeValueImpl();
          ((I18nRuntimeValue) obj).setKey(keyName);
        }
      }
      configDataObject.set("header", obj);
    }
    return null;
  }

  /**
   * Emits one list item per SummaryOperation, noOp included; the option value is the enum
   * constant's name, which processApplySummary feeds to valueOf, and the label is looked up under
   * the same name in I18N_TABLE.
   */
  @RenderPart("editSummary")
  public void renderEditSummary(@NotNull FragmentContext fragmentContext) throws IOException {
    Writer out = fragmentContext.getOut();
    Locale locale = fragmentContext.getLocale();
    for (SummaryOperation operation : SummaryOperation.values()) {
      out.append("<li wcf:option=\"").append(operation.name()).append("\">");
      out.append(I18N_TABLE.getHtmlString(locale, operation.name())).append("</li>");
    }
  }

  /**
   * Replaces a column's summary with the function chosen in the summary picker.
   */
  @ProcessAction("applySummary")
  public String processApplySummary(@NotNull ActionContext actionContext) {
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    ConfigDataObject columnCDO = (ConfigDataObject) valueListModel.getNode(nodeId);
    assert columnCDO != null : "Node not found " + nodeId;
    String enumValue = actionContext.getParameter("value");
    // valueOf throws for a name that is not a constant of SummaryOperation, so only values
    // rendered by renderEditSummary are accepted.
    SummaryOperation operation = SummaryOperation.valueOf(enumValue);
    // The function gets the column's current position in the edited table; noOp yields null, which
    // removes the summary.
    FunctionRuntimeValue rv = operation.getFunctionRv(valueList.getTableState().getColumnIndex(nodeId));
    columnCDO.set("summaryRowValue", rv);  // null will nullify
    if (rv != null) {
      // The new function copies the renderer id of the column's value binding, but only for
      // number-typed values, the same rule applyRenderer applies.
      ContextRuntimeValue crv = (ContextRuntimeValue) columnCDO.get("value");
      assert crv != null;
      String renId = crv.getRendererId();
      ValueMetaData md = getMetaData(actionContext, columnCDO);
      if (TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, md.getDataObjectType())) {
        rv.setRendererId(renId);
      }
    }
    actionContext.setPart("rows", new Object[0]);
    return valueList.getPath();
  }

  /**
   * Stores free-text summary input in "summaryRowValue"; unlike the label, user modules get a
   * string runtime value rather than a raw string.
   */
  @ProcessAction("updateSummary")
  @Nullable
  public String processUpdateSummary(@NotNull ActionContext actionContext) {
    if (module == null) {
      module = actionContext.getUserModule();
    }
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;

    ConfigDataObject configDataObject = (ConfigDataObject) getModel().getNode(nodeId);
    assert configDataObject != null;

    String value = actionContext.getParameter("value");
    assert value != null;

    Object object = getModel().getValueAt(actionContext, configDataObject, 5);
    // Column 5 returns the evaluated text for template summaries and the stored runtime value
    // otherwise, so the write happens whenever the current value is text or differs from the
    // input.
    if (object instanceof String || !value.equals(object)) {
      Object obj = null;
      // Empty input or "auto" stores null and removes the summary.
      if (StringUtils.isNotEmpty(value) && !"auto".equals(value)) {
        if (module.isUser()) {
          obj = new StringRuntimeValueImpl(value);
        } else {
          String keyName = module.getFullyQualifiedId() + "." + module.addStringWithKeyPrefix("plain.", value);
          obj = new I18nRuntimeValueImpl();
          ((I18nRuntimeValue) obj).setKey(keyName);
        }
      }
      configDataObject.set("summaryRowValue", obj);
    }
    return null;
  }

  /**
   * Writes one list item per alignment value, each with an icon and an HTML-escaped localized
   * label.
   */
  @RenderPart("editAlignment")
  public void renderEditAlignment(@NotNull FragmentContext fragmentContext) throws IOException {
    Writer out = fragmentContext.getOut();
    Locale locale = fragmentContext.getLocale();
    Collection<ConfigDataObject> enumDOs = ENUM_HORIZ_ALIGN_TYPE.getEnumCollection();
    String url = fragmentContext.getTheme().getRequestUrl("wcf.table.row-table") + "/images/";
    for (ConfigDataObject enumDO : enumDOs) {
      out.append("<li wcf:option=\"").append(enumDO.getString("value")).append("\">");
      String value = enumDO.getString("value");
      assert value != null;
      // The icon name is "align" plus the value with its first letter upper-cased, so "left" gives
      // "alignLeft" followed by the user agent's image extension; the value must be non-empty for
      // charAt(0).
      String firstPart = String.valueOf(value.charAt(0)).toUpperCase();
      String secondPart = value.substring(1, value.length());
      // "inherit" gets no icon, only its label.
      if (!"inherit".equals(value)) {
        String imageName = "align" + firstPart + secondPart;
        RenderUtils.renderImage(out, fragmentContext.getContextPath(), url + imageName + fragmentContext.getUserAgent().getImageExt(),
                                null, null, null, null, IMG_ATTR);
      }
      out.append(StringEscapeUtils.escapeHtml(enumDO.getLabel(locale))).append("</li>");
    }
  }

  /**
   * Sets a column's horizontal cell alignment from the value chosen in the alignment picker.
   */
  @ProcessAction("applyAlignment")
  public String processApplyAlignment(@NotNull ActionContext actionContext) {
    String nodeId = actionContext.getParameter("nodeId");
    assert nodeId != null;
    ConfigDataObject columnCDO = (ConfigDataObject) valueListModel.getNode(nodeId);
    assert columnCDO != null : "Node not found " + nodeId;
    String enumValue = actionContext.getParameter("value");
    ConfigDataObject enumDO = (ConfigDataObject) CELL_HORIZ_ALIGN_TYPE.getEnum(enumValue);

    // getOrCreate ensures "cellAlignment" exists, which the alignment column of getValueAt asserts
    // before reading "horizontal".
    ConfigDataObject cellAlConfig = columnCDO.getOrCreate("cellAlignment");
    cellAlConfig.set("horizontal", enumDO);
    actionContext.setPart("rows", new Object[0]);
    return valueList.getPath();
  }

  @NotNull
  public View getView() {
    // Fails with AssertionError when assertions are enabled; otherwise returns null.
    assert false : "this should not be called in table config wizard";
    return null;
  }

  /**
   * Both arguments are ignored; the model is simply reloaded from the configuration's current
   * "columns" list.
   */
  public void setPaths(@NotNull ComponentContext componentContext, @NotNull Set<String> paths) {
    getModel().setData(configuration.getList("columns"));
  }

  /**
   * Creates the model on first call and stores it in the inherited valueListModel field, so every
   * later call and the tree table share one instance.
   */
  protected AbstractPropertiesEditorModel<ConfigDataObject> getModel() {
    if (valueListModel == null) {
      valueListModel = new TableColumnsEditor.TableColumnsEditorModel(hasAddNode, allowDeletion, provider);
    }
    return (TableColumnsEditorModel) valueListModel;
  }

  /**
   * Non-ConfigDataObject nodes, such as the String add-node row, get null, so callers must check
   * for it.
   */
  protected ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull Object node) {
    if (node instanceof ConfigDataObject) {
      return getMetaData(componentContext, (ConfigDataObject) node);
    } else {
      return null;
    }
  }

  /**
   * Type information comes from the runtime value under "value", which the code asserts is present
   * on every column.
   */
  @NotNull
  private ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject columnConfig) {
    RuntimeValue rv = (RuntimeValue) columnConfig.get("value");
    assert rv != null;
    return rv.getMetaData(componentContext, provider, false);
  }

  /**
   * The list is written back before ids are assigned, so columns added through addNode are part of
   * the configuration when missing ids are filled.
   */
  protected void processConfig(@NotNull ComponentContext componentContext) {
    configuration.set("columns", getModel().getList());
    PortletUtils.assignMissingIds(configuration);
  }

  /**
   * Columns 0 and 2 keep the default cell rendering; the indices in columnOptions must match the
   * renderer indices set here.
   */
  protected void customizeTableConfig() {
    valueList.setColumnCellRenderer(1, new LabelCellRenderer());
    valueList.setColumnCellRenderer(3, new AlignmentCellRenderer());  //aligment
    valueList.setColumnCellRenderer(4, new RendererCellRenderer());  //renderer
    valueList.setColumnCellRenderer(5, new SummaryCellRenderer());

    valueList.setOption("columnOptions", "{cols: [[1,'Label',true], [3,'Alignment'], [4,'Renderer'], [5,'Summary']]}");
  }

  /**
   * Inner rather than static because it calls the editor's getMetaData for the row's node.
   */
  private class SummaryCellRenderer implements TableCellRenderer {
    public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext, int row,
                       int column, @NotNull RenderConfig renderConfig) throws IOException {
      TreeForTreeTableState treeState = ((TreeTableState) table.getTableState()).getTreeState();
      Object node = treeState.getNodeFromRow(row, renderContext);
      assert node != null;
      // The add-node row renders an empty cell.
      if (!treeState.getModel().isAddNode(node)) {
        out.append("<span>");
        ValueMetaData metaData = getMetaData(renderContext, node);
        assert metaData != null : "metadata was null";
        Type type = metaData.getDataObjectType();
        // For number, metric or metric value columns the stored function is mapped back to its
        // operation and shown by its localized name, with null showing noOp; other types show the
        // escaped text.
        if (isSupportedAggregationType(type)) {
          out.append(I18N_TABLE.getHtmlString(renderContext.getLocale(), SummaryOperation.getValue((FunctionRuntimeValue) object).name()));
        } else {
          out.append(object != null ? StringEscapeUtils.escapeHtml(object.toString()) : "");
        }
        out.append("</span>");
      }
    }
  }

  /**
   * The table's id is this editor's id with "_ColumnValuesTree" appended, and it shares the model
   * returned by getModel.
   */
  protected NoTooltipTreeTable createValueListTable() {
    return new ColumnsEditorTable(this.path, id + "_" + "ColumnValuesTree", getModel());
  }

  /**
   * Uses the same icon naming and "inherit" rule as renderEditAlignment; values that are not a
   * ConfigDataObject, such as the add-node row's empty string, render nothing.
   */
  private static class AlignmentCellRenderer implements TableCellRenderer {
    public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext, int row,
                       int column, @NotNull RenderConfig renderConfig) throws IOException {
      if (object instanceof ConfigDataObject) {
        String contextPath = renderContext.getContextPath();
        Locale locale = renderContext.getLocale();
        ConfigDataObject enumDO = (ConfigDataObject) object;
        String url = renderContext.getTheme().getRequestUrl("wcf.table.row-table") + "/images/";
        String value = enumDO.getString("value");
        assert value != null;
        String firstPart = String.valueOf(value.charAt(0)).toUpperCase();
        String secondPart = value.substring(1, value.length());
        if (!"inherit".equals(value)) {
          String imageName = "align" + firstPart + secondPart;
          RenderUtils.renderImage(out, contextPath, url + imageName + renderContext.getUserAgent().getImageExt(), null, null, null,
                                  null, TableColumnsEditor.IMG_ATTR);
        }
        out.append(StringEscapeUtils.escapeHtml(enumDO.getLabel(locale)));
      }
    }
  }

  /**
   * Provides the cell values for each column data object in the shared objects list.
   */
  private static class TableColumnsEditorModel extends AbstractPropertiesEditorModel<ConfigDataObject> {
    private static final Log LOG = LogFactory.getLog(TableColumnsEditorModel.class);
    private static final String[] COLUMN_NAMES = new String[]{"",
        "label",
        "property", "alignment", "renderer", "summary"
    };
    final ContextKeyMetaDataProvider provider;

    private TableColumnsEditorModel(boolean hasAddNode, boolean allowDeletion, @NotNull ContextKeyMetaDataProvider provider) {
      super(COLUMN_NAMES, I18N_TABLE, hasAddNode, allowDeletion);
      this.provider = provider;
    }

    /**
     * Reads the property path from the request parameter "path"; if a column already binds that
     * path it is returned instead of adding a duplicate, otherwise a new column is built and
     * appended.
     */
    @Nullable
    public ConfigDataObject addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
      String path = componentContext.getParameter("path");
      assert path != null;

      for (ConfigDataObject column : objects) {
        ContextRuntimeValue rv = (ContextRuntimeValue) column.get("value");
        assert rv != null;
        if (path.equals(rv.getPath())) {
          return column;
        }
      }

      ConfigDataObject configDataObject = PortletUtils.createNewColumn(componentContext, path, provider);

      objects.add(configDataObject);
      return configDataObject;
    }

    /**
     * Maps each column index to a cell value for a column node; anything unmatched, including
     * every column of a String node other than 1, returns an empty string.
     */
    @Nullable
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
      if (node instanceof ConfigDataObject) {
        ConfigDataObject aNode = (ConfigDataObject) node;
        if (column == 0) {
          return null;
        }
        // Label fallback order: evaluated header, then the bound property's localized name, then
        // "auto"; with no header and a property named "Price" the result is ("Price", true).
        if (column == 1) {
          String result = null;
          boolean defaultValue = false;
          try {
            Object value = PropertyAccessor.get(componentContext, aNode, "header");
            if (value != null) { //header property label as label
              result = value.toString();
            }
          } catch (RuntimeValueException e) {
            LOG.warn("failed to evaluate header" + e.toString());
          }
          if (result == null) { // column title
            ContextRuntimeValue rv = (ContextRuntimeValue) aNode.get("value");
            assert rv != null;
            ValueMetaData metaData = rv.getMetaData(componentContext, provider, false);
            Property prop = metaData.getProperty();
            if (prop != null) {
              result = prop.getName(componentContext.getLocale());
              defaultValue = true;
            }
          }
          if (result == null) { // is set to "auto" if nothing else
            result = "auto";
            defaultValue = true;
          }
          return new Pair<String, Boolean>(result, defaultValue);
        }
        if (column == 2) { // Column return property in wcf ui
          ContextRuntimeValue rv = (ContextRuntimeValue) aNode.get("value");
          assert rv != null;
          return rv.getPath();
        }
        if (column == 3) {
          ConfigDataObject cdo = (ConfigDataObject) aNode.get("cellAlignment");
          assert cdo != null;
          return cdo.getDataObject("horizontal");
        }
        if (column == 4) { // Renderer
          ContextRuntimeValue rv = (ContextRuntimeValue) aNode.get("value");
          assert rv != null;
          return rv.getRendererId();
        }
        // Template summaries are evaluated for display, giving "" if evaluation fails; function
        // summaries and null are returned unevaluated for SummaryCellRenderer.
        if (column == 5) { //summary
          RuntimeValue rv = (RuntimeValue) aNode.get("summaryRowValue");
          if (rv instanceof TemplateRuntimeValue) {
            try {
              return rv.getValue(componentContext);
            } catch (RuntimeValueException e) {
              LOG.warn("failed to evaluate summary value" + e.toString());
              return "";
            }
          }
          return rv;
        }
      } else if (node instanceof String) {
        if (column == 1) {
          return null;
        }
      }
      return "";
    }

    @Nullable
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
      return I18N_TABLE.getString(componentContext.getLocale(), "noTableColumns");
    }
  }

  /**
   * Inner so that it can reach the editor's getMetaData for the row's node.
   */
  public class ColumnsEditorTable extends NoTooltipTreeTable {

    public ColumnsEditorTable(String parentPath, String id, TreeTableModel model) {
      super(parentPath, id, model);
    }

    protected void addBodyCellStyleClasses(@NotNull ComponentContext componentContext, @NotNull Set<String> classes,
                                           @NotNull StringBuilder styles, int row, int column) throws IOException {
      super.addBodyCellStyleClasses(componentContext, classes, styles, row, column);
      // Only summary cells of types that cannot be aggregated get the "inlineLabelEditor" class;
      // cells whose metadata is null get none.
      if (column == 5) {
        Object node = getTableState().getTreeState().getNodeFromRow(row, componentContext);
        assert node != null;
        ValueMetaData metaData = TableColumnsEditor.this.getMetaData(componentContext, node);
        if (metaData != null) {
          Type type = metaData.getDataObjectType();
          if (!isSupportedAggregationType(type)) {
            classes.add("inlineLabelEditor");
          }
        }
      }
    }
  }

  /**
   * Each operation except noOp builds a function runtime value with three parameters: the
   * "currentTableModel" and "currentColumnIndex" context values and the literal column index.
   */
  enum SummaryOperation {
    /**
     * Returns null so that applying it removes the column's summary.
     */
    noOp() {
      @Nullable
      public FunctionRuntimeValue getFunctionRv(int column) {
        return null;
      }
    }, minOp() {
      @Nullable
      public FunctionRuntimeValue getFunctionRv(int column) {
        FunctionRuntimeValue rv = new FunctionRuntimeValueImpl();
        rv.setFunctionId("system:wcf_common_ui_table.getTableColumnMin");
        ArrayList<Object> arrayList = new ArrayList<Object>();
        arrayList.add(new ContextRuntimeValueImpl("currentTableModel"));
        arrayList.add(new ContextRuntimeValueImpl("currentColumnIndex"));
        arrayList.add(column);
        rv.setParameters(arrayList);
        return rv;
      }
    }, maxOp() {
      @Nullable
      public FunctionRuntimeValue getFunctionRv(int column) {
        FunctionRuntimeValue rv = new FunctionRuntimeValueImpl();
        rv.setFunctionId("system:wcf_common_ui_table.getTableColumnMax");
        ArrayList<Object> arrayList = new ArrayList<Object>();
        arrayList.add(new ContextRuntimeValueImpl("currentTableModel"));
        arrayList.add(new ContextRuntimeValueImpl("currentColumnIndex"));
        arrayList.add(column);
        rv.setParameters(arrayList);
        return rv;
      }
    }, sumOp() {
      @Nullable
      public FunctionRuntimeValue getFunctionRv(int column) {
        FunctionRuntimeValue rv = new FunctionRuntimeValueImpl();
        rv.setFunctionId("system:wcf_common_ui_table.getTableColumnSum");
        ArrayList<Object> arrayList = new ArrayList<Object>();
        arrayList.add(new ContextRuntimeValueImpl("currentTableModel"));
        arrayList.add(new ContextRuntimeValueImpl("currentColumnIndex"));
        arrayList.add(column);
        rv.setParameters(arrayList);
        return rv;
      }
    }, averageOp() {
      @Nullable
      public FunctionRuntimeValue getFunctionRv(int column) {
        FunctionRuntimeValue rv = new FunctionRuntimeValueImpl();
        rv.setFunctionId("system:wcf_common_ui_table.getTableColumnAvg");
        ArrayList<Object> arrayList = new ArrayList<Object>();
        arrayList.add(new ContextRuntimeValueImpl("currentTableModel"));
        arrayList.add(new ContextRuntimeValueImpl("currentColumnIndex"));
        arrayList.add(column);
        rv.setParameters(arrayList);
        return rv;
      }
    };

    @Nullable
    public abstract FunctionRuntimeValue getFunctionRv(int column);

    /**
     * Maps a stored function back to its operation by searching the function id, so
     * "system:wcf_common_ui_table.getTableColumnSum" gives sumOp; null gives noOp and any other id
     * throws IllegalStateException.
     */
    @NotNull
    public static SummaryOperation getValue(@Nullable FunctionRuntimeValue rv) {
      if (rv == null) {
        return noOp;
      }
      String functionId = rv.getFunctionId();
      if (functionId.contains("getTableColumnAvg")) {
        return averageOp;
      } else if (functionId.contains("getTableColumnSum")) {
        return sumOp;
      } else if (functionId.contains("getTableColumnMax")) {
        return maxOp;
      } else if (functionId.contains("getTableColumnMin")) {
        return minOp;
      } else {
        throw new IllegalStateException("Unknown function: " + functionId);
      }
    }

  }

  /**
   * Decides whether a value type may use summary functions: true when it is assignable to the
   * number, metric or metric value type.
   */
  public static boolean isSupportedAggregationType(@Nullable Type testType) {
    return TypeSupport.isAssignableFrom(TypeRegistry.WCF_NUMBER, testType) ||
           TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC, testType) ||
           TypeSupport.isAssignableFrom(TypeRegistry.WCF_METRIC_VALUE, testType);
  }
}
