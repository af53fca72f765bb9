/*
 * Turns a table component's configuration data objects into runtime table state and component
 * fields, and writes the user's sort choices back into that configuration. initTableComponent
 * reads the table-level settings and hands the single- and multi-selection parts to two private
 * helpers. updateConfiguration reads the row background colors, which need a ComponentContext to
 * evaluate, and refreshColumnConfiguration rebuilds the columns before applying group, column,
 * initial-sort and key-column settings. Whenever a configuration sub-object is absent, the default
 * of the matching registered config-type property is used instead. getUnitName and evalColumMax
 * help render column units and column maximum values.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.RendersNumberRelativeToMax;
import com.raldaro.wcf.core.module.renderer.RendersUnits;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.Alignment;
import com.raldaro.wcf.portal.components.table.ColumnMaxModel;
import com.raldaro.wcf.portal.components.table.SortOrder;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableFont;
import com.raldaro.wcf.portal.components.table.TableGroup;
import com.raldaro.wcf.portal.components.table.TableRenderConfigException;
import com.raldaro.wcf.portal.components.table.TableState;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableViewComponentUtils {

    private static final Log LOG = LogFactory.getLog(TableViewComponentUtils.class);

    public static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.table");

    /**
     * Enum type used by setSortOrder to build the "A" and "D" sort-order data objects stored in
     * column or selector configuration.
     */
    private static final EnumConfigType SORT_ORDER_TYPE = (EnumConfigType) ConfigTypeRegistry.getType("component", "EnumSortOrder");

    /**
     * Properties of the MultipleSelectionConfiguration type, resolved once;
     * setMultipleSelectConfig reads their defaults when the configuration has no
     * "multipleSelection" object.
     */
    private static final ConfigProperty batchedSubmitProperty;

    private static final ConfigProperty showBatchedSubmitButtonProperty;

    private static final ConfigProperty multiSelectControlPolicyProperty;

    private static final ConfigProperty showCheckboxesProperty;

    /**
     * Properties of RowsBackgroundColorConfiguration, whose defaults updateConfiguration uses when
     * "rowsBackgroundColorConfiguration" is absent.
     */
    private static final ConfigProperty enableAlternateRowBackgroundColorProperty;

    private static final ConfigProperty alternateColorRowCountProperty;

    /**
     * Properties of TableElementWidth; refreshColumnConfiguration falls back to their defaults for
     * each part of a column width that is not configured.
     */
    public static final ConfigProperty tableElementWidthUnitProperty;

    public static final ConfigProperty tableElementWidthSizingProperty;

    public static final ConfigProperty tableElementWidthValueProperty;
    
    /**
     * Properties of DropDownModeConfiguration whose defaults initTableComponent applies when
     * "dropDownModeConfiguration" is absent.
     */
    private static final ConfigProperty ddfontSize;
    private static final ConfigProperty ddModeWidth;
    private static final ConfigProperty ddModeEnabled;
    private static final ConfigProperty ddSelectedItemLabel;


    static {
        // Resolves the config types once, when the class loads. The asserts only run with
        // assertions enabled; otherwise a null type fails at the following getProperty call, and
        // the class does not initialize.
        ConfigType MULTI_SELECT_TYPE = ConfigTypeRegistry.getType("component.wcf.table", "MultipleSelectionConfiguration");
        assert MULTI_SELECT_TYPE != null;
        batchedSubmitProperty = MULTI_SELECT_TYPE.getProperty("batchedSubmit");
        multiSelectControlPolicyProperty = MULTI_SELECT_TYPE.getProperty("multiSelectControlPolicy");
        showBatchedSubmitButtonProperty = MULTI_SELECT_TYPE.getProperty("showBatchedSubmitButton");
        showCheckboxesProperty = MULTI_SELECT_TYPE.getProperty("showCheckboxes");

        // The local relativeType is reused for three registered types in turn; each lookup
        // replaces the previous one.
        ConfigType relativeType = ConfigTypeRegistry.getType("component.wcf.table", "TableElementWidth");
        assert relativeType != null;
        tableElementWidthUnitProperty = relativeType.getProperty("unit");
        tableElementWidthSizingProperty = relativeType.getProperty("sizing");
        tableElementWidthValueProperty = relativeType.getProperty("value");

        relativeType = ConfigTypeRegistry.getType("component.wcf.table", "RowsBackgroundColorConfiguration");
        assert relativeType != null;
        enableAlternateRowBackgroundColorProperty = relativeType.getProperty("enableAlternateRowBackgroundColor");
        alternateColorRowCountProperty = relativeType.getProperty("alternateColorRowCount");

        relativeType = ConfigTypeRegistry.getType("component.wcf.table", "DropDownModeConfiguration");
        assert relativeType != null;
        // Unlike the properties above, these are resolved through TypeSupport.getPropertyOfPath on
        // the type viewed as a SimpleType, and the results are cast to ConfigProperty.
        ddModeWidth = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "width");
        ddModeEnabled = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "dropDownModeEnabled");
        ddSelectedItemLabel = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "selectedItemLabel");
        ddfontSize =  (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "font-size");
    }
    
    /**
     * The enum value that means "size automatically". It is compared for column resizing, layout,
     * table width sizing and column width sizing.
     */
    private static final String AUTO_VALUE = "auto";

    private static final String TABLE_WIDTH_TYPE = "TableWidth";

    private static final String INITIAL_SORT_COLUMN_ID_PROPERTY = "initialSortColumnId";

    private static final String INITIAL_SORT_ORDER_PROPERTY = "initialSortOrder";

    private static final String CELL_NOWRAP_PROPERTY = "cellNowrap";

    private static final String HEADER_NOWRAP_PROPERTY = "headerNowrap";

    private static final String GROUPS_PROPERTY = "groups";

    private static final String ERROR_RENDERER_PROPERTY = "errorRenderer";

    private static final String NULL_RENDERER_PROPERTY = "nullRenderer";

    private static final String CELL_ERROR_RENDERER_PROPERTY = "cellErrorRenderer";

    private static final String CELL_NULL_RENDERER_PROPERTY = "cellNullRenderer";

    private static final String SELECTABLE_PROPERTY = "selectable";

    private static final String SORTABLE_PROPERTY = "sortable";

    private static final String DWELLABLE_PROPERTY = "dwellable";

    private static final String SORT_COLUMN_IDS_PROPERTY = "sortColumnIds";

    private static final String SHOW_GRID_PROPERTY = "showGrid";

    private static final String SHOW_BORDER_PROPERTY = "showBorder";

    private static final String NO_HORIZONTAL_BORDER_PROPERTY = "noHorizontalBorder";

    private static final String HEADER_ALIGNMENT_PROPERTY = "headerAlignment";

    private static final String CELL_ALIGNMENT_PROPERTY = "cellAlignment";

    private static final String CELL_FONT_PROPERTY = "cellFont";

    private static final String HEADER_FONT_PROPERTY = "headerFont";

    /**
     * Holds static helpers only, so the private constructor keeps the class from being
     * instantiated.
     */
    private TableViewComponentUtils() {
    }

    /**
     * Copies table-level settings from the component's configuration into its TableState and
     * fields. Where a sub-object is missing, the default of the matching registered type property
     * is used. Selection and multi-selection are applied by the private helpers, in that order.
     */
    public static void initTableComponent(@NotNull BaseRowTable viewComponent) {
        TableState tableState = viewComponent.tableState;

        ConfigDataObject configuration = viewComponent.getConfiguration();

        // Resizing is allowed only when the enum value is exactly "auto"; any other value, or
        // none, gives false.
        boolean allowColumnResizing = AUTO_VALUE.equals(configuration.getEnumValue("allowColumnResizing"));
        tableState.setAllowColumnResizing(allowColumnResizing);
        ColumnCustomizationPolicy policy = (ColumnCustomizationPolicy) configuration.getEnum("columnCustomizationPolicy");
        viewComponent.setColumnCustomizationPolicy(policy);
        viewComponent.setBarRendererPolicy(configuration.getEnumValue("barRendererPolicy", BarRendererPolicy.class));
        viewComponent.isDragSource = configuration.getBoolean("isDragSource");

        // Each renderer reference is reduced to its id, or null when none is configured, so the
        // table state holds renderer ids rather than reference objects.
        ErrorRendererReference errorRenderer = (ErrorRendererReference) configuration.get(ERROR_RENDERER_PROPERTY);
        tableState.setErrorRenderer(errorRenderer != null ? errorRenderer.getId() : null);
        NullRendererReference nullRenderer = (NullRendererReference) configuration.get(NULL_RENDERER_PROPERTY);
        tableState.setNullRenderer(nullRenderer != null ? nullRenderer.getId() : null);
        ErrorRendererReference cellErrorRenderer = (ErrorRendererReference) configuration.get(CELL_ERROR_RENDERER_PROPERTY);
        tableState.setCellErrorRenderer(cellErrorRenderer != null ? cellErrorRenderer.getId() : null);
        NullRendererReference cellNullRenderer = (NullRendererReference) configuration.get(CELL_NULL_RENDERER_PROPERTY);
        tableState.setCellNullRenderer(cellNullRenderer != null ? cellNullRenderer.getId() : null);

        // Without a "layout" object, the table state's auto-layout flag is left as it was.
        ConfigDataObject cdo = configuration.getDataObject("layout");
        if (cdo != null) {
            tableState.setAutoLayout(AUTO_VALUE.equals(cdo.getString("value")));
        }

        // getAlignmentObject accepts null and returns a default Alignment, so cell and header
        // alignment are always replaced, even when they are not configured.
        ConfigDataObject cellAlignmentDO = configuration.getDataObject(CELL_ALIGNMENT_PROPERTY);
        tableState.setCellAlignment(getAlignmentObject(cellAlignmentDO));

        ConfigDataObject headerAligmentDO = configuration.getDataObject(HEADER_ALIGNMENT_PROPERTY);
        tableState.setHeaderAlignment(getAlignmentObject(headerAligmentDO));

        // Fonts are replaced only when configured; otherwise the table state keeps its current
        // fonts.
        ConfigDataObject fontConfig = configuration.getDataObject(HEADER_FONT_PROPERTY);
        if (fontConfig != null) {
            tableState.setHeaderFont(new TableFont(fontConfig));
        }

        fontConfig = configuration.getDataObject(CELL_FONT_PROPERTY);
        if (fontConfig != null) {
            tableState.setCellFont(new TableFont(fontConfig));
        }

        // Width sizing comes from width.sizing.value. If any step of that path is missing, it
        // comes from the default of the TableWidth type's "sizing" property.
        String widthSizing = null;
        cdo = configuration.getDataObject("width");
        if (cdo != null) {
            cdo = cdo.getDataObject("sizing");
            if (cdo != null) {
                widthSizing = cdo.getString("value");
            }
        }
        ConfigType relativeType = ConfigTypeRegistry.getType("component.wcf.table", TABLE_WIDTH_TYPE);
        if (widthSizing == null) {
            ConfigProperty property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "sizing");
            widthSizing = ((ConfigDataObject) property.getDefault()).getString("value");
        }

        // A popup that qualifies under isAutoWidthPopup gets an auto width, even when the
        // configured sizing is not "auto".
        if (AUTO_VALUE.equals(widthSizing) || isAutoWidthPopup(viewComponent)) {
            tableState.setWidth("auto");
        } else {
            // The width value is read as a plain string from the width object, while sizing and
            // unit are nested enum objects holding their own "value" string.
            String widthValue = null;
            cdo = configuration.getDataObject("width");
            if (cdo != null) {
                widthValue = cdo.getString("value");
            }
            if (widthValue == null) {
                ConfigProperty property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "value");
                // The default is converted with toString, so a numeric default such as 100 becomes
                // "100".
                widthValue = property.getDefault().toString();
            }

            // The unit follows the same path-then-default fallback as sizing, here through the
            // TableWidth type's "unit" property.
            String widthUnit = null;
            cdo = configuration.getDataObject("width");
            if (cdo != null) {
                cdo = cdo.getDataObject("unit");
                if (cdo != null) {
                    widthUnit = cdo.getString("value");
                }
            }
            if (widthUnit == null) {
                ConfigProperty property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "unit");
                widthUnit = ((ConfigDataObject) property.getDefault()).getString("value");
            }

            // Value and unit are joined with no separator; for example, a value "80" with unit
            // value "px" gives the width "80px".
            tableState.setWidth(widthValue + widthUnit);
        }

        setSelectConfiguration(viewComponent);

        tableState.setShowGrid(configuration.getBoolean(SHOW_GRID_PROPERTY));
        tableState.setShowBorder(configuration.getBoolean(SHOW_BORDER_PROPERTY));

        setMultipleSelectConfig(viewComponent);

        // Without a "performance" object, dontRefreshModel takes the default of the Performance
        // type's property of the same name.
        ConfigDataObject performConfig = configuration.getDataObject("performance");
        if (performConfig != null) {
            viewComponent.setDontRefreshModel(performConfig.getBoolean("dontRefreshModel"));
        } else {
            relativeType = ConfigTypeRegistry.getType("component.wcf.table", "Performance");
            ConfigProperty prop = relativeType.getProperty("dontRefreshModel");
            Boolean boolValue = (Boolean) prop.getDefault();
            assert boolValue != null;
            viewComponent.setDontRefreshModel(boolValue);
        }
        
        // Drop-down mode, label, width and font size come from the configured object. Otherwise
        // the four defaults resolved in the static initializer are used. The enum defaults are
        // data objects whose "value" string is extracted before use.
        ConfigDataObject ddmConfig = configuration.getDataObject("dropDownModeConfiguration");
        if (ddmConfig != null) {
            viewComponent.setDropDownMode(ddmConfig.getEnumValue("dropDownModeEnabled"));
            viewComponent.dropDownSelectedLabel = (RuntimeValue) ddmConfig.get("selectedItemLabel");
            viewComponent.ddWidth = ddmConfig.getInt("width");
            viewComponent.ddFontSize = FontSize.valueOf(ddmConfig.getEnumValue("font-size"));
           
        } else {
            Object o= ddModeWidth.getDefault();
            assert (o!= null);
            viewComponent.ddWidth = (Integer) o;
            o= ddModeEnabled.getDefault();
            assert (o!= null);
            viewComponent.setDropDownMode(((ConfigDataObject) o).getString("value"));
            o= ddSelectedItemLabel.getDefault();
            assert (o!= null);
            viewComponent.dropDownSelectedLabel = (RuntimeValue)o;
            o= ddfontSize.getDefault();
            assert (o!= null);
            viewComponent.ddFontSize  = FontSize.valueOf(((ConfigDataObject) o).getString("value")); 
        }
    }

    /**
     * Applies the row background color settings to the table state. The colors are evaluated
     * through PropertyAccessor with the given context, which is why this is separate from
     * initTableComponent.
     */
    public static void updateConfiguration(@NotNull BaseRowTable viewComponent, @NotNull ComponentContext componentContext) {

        ConfigDataObject configuration = viewComponent.getConfiguration();
        TableState tableState = viewComponent.getTableState();

        ConfigDataObject rowsColorsConfig = configuration.getDataObject("rowsBackgroundColorConfiguration");
        boolean enableAlternateRowBackgroundColor;
        int alternateColorRowCount;
        // Both colors stay null when the configuration object is absent or when evaluating a color
        // fails.
        Color rowBackgroundColor = null;
        Color alternateRowBackgroundColor = null;
        if (rowsColorsConfig == null) {
            Object defaultValue = enableAlternateRowBackgroundColorProperty.getDefault();
            assert defaultValue != null;
            enableAlternateRowBackgroundColor = (Boolean) defaultValue;
            defaultValue = alternateColorRowCountProperty.getDefault();
            assert defaultValue != null;
            alternateColorRowCount = (Integer) defaultValue;
        } else {
            // Each color is evaluated in its own try block, so a failure in one is logged without
            // stopping the other or the boolean and count reads below.
            try {
                rowBackgroundColor = PropertyAccessor.getBackgroundColor(componentContext, rowsColorsConfig, "rowBackgroundColor");
            } catch (RuntimeValueException e) {
                LOG.error("failed to evaluate 'rowBackgroundColor' property", e);
            }
            try {
                alternateRowBackgroundColor = PropertyAccessor.getBackgroundColor(componentContext, rowsColorsConfig, "alternateRowBackgroundColor");
            } catch (RuntimeValueException e) {
                LOG.error("failed to evaluate 'alternateRowBackgroundColor' property", e);
            }
            enableAlternateRowBackgroundColor = rowsColorsConfig.getBoolean("enableAlternateRowBackgroundColor");
            alternateColorRowCount = rowsColorsConfig.getInt("alternateColorRowCount");
        }

        // All four values are written every time, so colors set by an earlier call are cleared
        // when the configuration object has been removed.
        tableState.setEnableAlternateRowBackgroundColor(enableAlternateRowBackgroundColor);
        tableState.setAlternateColorRowCount(alternateColorRowCount);

        tableState.setRowBackgroundColor(rowBackgroundColor);
        tableState.setAlternateRowBackgroundColor(alternateRowBackgroundColor);

    }

    /**
     * Sets reselection, unselection, empty-selection action, auto-select and radio-button
     * visibility, from "selectionConfiguration" or, if that is absent, from the
     * SelectionConfiguration type's property defaults.
     */
    private static void setSelectConfiguration(@NotNull BaseRowTable viewComponent) {
        TableState tableState = viewComponent.tableState;
        ConfigDataObject configuration = viewComponent.getConfiguration();
        ConfigDataObject selectionConfig = configuration.getDataObject("selectionConfiguration");
        if (selectionConfig == null) {
            ConfigType relativeType = ConfigTypeRegistry.getType("component.wcf.table", "SelectionConfiguration");
            assert relativeType != null;
            ConfigProperty property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "allowReselection");
            assert property != null;
            Object aDefault = property.getDefault();
            assert aDefault != null;
            tableState.setAllowReselection((Boolean) aDefault);
            property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "allowUnselection");
            assert property != null;
            aDefault = property.getDefault();
            assert aDefault != null;
            tableState.setAllowUnselection((Boolean) aDefault);
            property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "allowEmptySelectionAction");
            assert property != null;
            aDefault = property.getDefault();
            assert aDefault != null;
            viewComponent.allowEmptySelectionAction = (Boolean) aDefault;
            property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "autoSelectPolicy");
            assert property != null;
            aDefault = property.getDefault();
            assert aDefault != null;
            // Auto-select is on for any policy value other than "none"; for example, "none" gives
            // false and any other string gives true.
            viewComponent.autoSelectPolicy = !"none".equals(((ConfigDataObject) aDefault).getString("value"));
            property = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) relativeType, "showRadiobuttons");
            assert property != null;
            aDefault = property.getDefault();
            assert aDefault != null;
            viewComponent.getTableState().setRadioButtonVisible((Boolean) aDefault);
        } else {
            tableState.setAllowReselection(selectionConfig.getBoolean("allowReselection"));
            tableState.setAllowUnselection(selectionConfig.getBoolean("allowUnselection"));
            viewComponent.allowEmptySelectionAction = selectionConfig.getBoolean("allowEmptySelectionAction");
            // When the configured object has no autoSelectPolicy entry, auto-select defaults to
            // true here, rather than to the type default used in the branch above.
            ConfigDataObject cdo = selectionConfig.getDataObject("autoSelectPolicy");
            boolean autoSelectPolicy = true;
            if (cdo != null) {
                autoSelectPolicy = !"none".equals(cdo.getString("value"));
            }
            viewComponent.autoSelectPolicy = autoSelectPolicy;
            viewComponent.getTableState().setRadioButtonVisible(selectionConfig.getBoolean("showRadiobuttons"));
        }
    }

    /**
     * Applies multi-selection settings from "multipleSelection", or from the type defaults when
     * that object is absent.
     */
    private static void setMultipleSelectConfig(@NotNull BaseRowTable viewComponent) {
        ConfigDataObject configuration = viewComponent.getConfiguration();

        // The three button labels and the control policy are cleared first. When the section is
        // absent, the labels then stay null, so labels from a previous configuration do not
        // remain.
        viewComponent.selectAllButton = null;
        viewComponent.unSelectAllButton = null;
        viewComponent.batchSelectionButton = null;
        viewComponent.multiSelectControlPolicy = null;

        ConfigDataObject multipleSelectionConfig = configuration.getDataObject("multipleSelection");
        if (multipleSelectionConfig != null) {
            viewComponent.selectAllButton = (RuntimeValue) multipleSelectionConfig.get("selectAllButtonName");
            viewComponent.unSelectAllButton = (RuntimeValue) multipleSelectionConfig.get("unSelectAllButtonName");
            viewComponent.batchSelectionButton = (RuntimeValue) multipleSelectionConfig.get("batchSelectionButtonName");
            viewComponent.batchedSubmit = multipleSelectionConfig.getBoolean("batchedSubmit");
            viewComponent.showBatchedSubmitButton = multipleSelectionConfig.getBoolean("showBatchedSubmitButton");
            viewComponent.multiSelectControlPolicy = (MultiSelectControlPolicy) multipleSelectionConfig.getEnum("multiSelectControlPolicy");
            viewComponent.getTableState().setCheckboxVisible(multipleSelectionConfig.getBoolean("showCheckboxes"));
            // disableSelectionControls is assigned only in this branch; without a
            // "multipleSelection" object it keeps whatever value it already had.
            viewComponent.disableSelectionControls = (RuntimeValue) multipleSelectionConfig.get("disableSelectionControls");

        } else {
            Object aDefault = batchedSubmitProperty.getDefault();
            assert aDefault != null;
            viewComponent.batchedSubmit = (Boolean) aDefault;
            aDefault = showBatchedSubmitButtonProperty.getDefault();
            assert aDefault != null;
            viewComponent.showBatchedSubmitButton = (Boolean) aDefault;
            aDefault = showCheckboxesProperty.getDefault();
            assert aDefault != null;
            viewComponent.getTableState().setCheckboxVisible((Boolean) aDefault);
            aDefault = multiSelectControlPolicyProperty.getDefault();
            assert aDefault != null;
            viewComponent.multiSelectControlPolicy = (MultiSelectControlPolicy) aDefault;
        }
    }

    /**
     * Rebuilds the columns in the table state and then applies, in order, group settings,
     * per-column settings, the initial sort column and per-column key columns. The context may be
     * null; it is only passed to reCreateColumns.
     */
    public static void refreshColumnConfiguration(@NotNull BaseRowTable viewComponent, @Nullable ComponentContext componentContext) {

        List<ConfigDataObject> columnsList = viewComponent.getOriginalModel().getColumns();
        ConfigDataObject configuration = viewComponent.getConfiguration();
        TableState tableState = viewComponent.tableState;

        // Columns must be recreated before the lookups by id below, which then configure the fresh
        // components. Settings read from the configuration overwrite what the recreated columns
        // start with.
        tableState.reCreateColumns(componentContext);

        List<ConfigDataObject> groupList = configuration.getList(GROUPS_PROPERTY);
        for (ConfigDataObject groupConfig : groupList) {

            // trimToEmpty turns a null id into an empty string, so the assert cannot fail;
            // surrounding whitespace is also removed before lookup.
            String id = StringUtils.trimToEmpty(groupConfig.getString("id"));
            assert id != null;

            // A group id that does not resolve to a component is skipped without changing
            // anything.
            TableGroup group = (TableGroup) tableState.getColumnComponent(id);
            if (group == null) {
                continue;
            }

            ErrorRendererReference groupErrorRenderer = (ErrorRendererReference) groupConfig.get(ERROR_RENDERER_PROPERTY);
            group.setErrorRenderer(groupErrorRenderer != null ? groupErrorRenderer.getId() : null);

            NullRendererReference groupNullRenderer = (NullRendererReference) groupConfig.get(NULL_RENDERER_PROPERTY);
            group.setNullRenderer(groupNullRenderer != null ? groupNullRenderer.getId() : null);

            group.setHeaderNowrap((Boolean) groupConfig.get(HEADER_NOWRAP_PROPERTY));
            // The "visible" entry is passed as the raw configuration object, without conversion or
            // evaluation here.
            group.setVisible(groupConfig.get("visible"));
            group.setVerticalBorders((Boolean) groupConfig.get("verticalBorders"));
            ConfigDataObject headerAligmentDO = groupConfig.getDataObject(HEADER_ALIGNMENT_PROPERTY);
            group.setHeaderAlignment(getAlignmentObject(headerAligmentDO));
        }

        for (ConfigDataObject columnConfig : columnsList) {

            String id = StringUtils.trimToEmpty(columnConfig.getString("id"));
            assert id != null;

            // No null check is made here, so every configured column id must name a column in the
            // recreated table state.
            VCTableColumn column = (VCTableColumn) tableState.getColumnComponent(id);
            column.setVisible(columnConfig.get("visible"));

            boolean isPdfVisible = columnConfig.getBoolean("pdfVisible");
            column.setPdfVisible(isPdfVisible);

            ErrorRendererReference erRenderer = (ErrorRendererReference) columnConfig.get(ERROR_RENDERER_PROPERTY);
            column.setErrorRenderer(erRenderer != null ? erRenderer.getId() : null);

            NullRendererReference nRenderer = (NullRendererReference) columnConfig.get(NULL_RENDERER_PROPERTY);
            column.setNullRenderer(nRenderer != null ? nRenderer.getId() : null);

            column.setSortable(columnConfig.getBoolean(SORTABLE_PROPERTY));

            column.setSelectable(columnConfig.getBoolean(SELECTABLE_PROPERTY));

            column.setDwellable(columnConfig.getBoolean(DWELLABLE_PROPERTY));

            column.setCellNowrap((Boolean) columnConfig.get(CELL_NOWRAP_PROPERTY));

            column.setHeaderNowrap((Boolean) columnConfig.get(HEADER_NOWRAP_PROPERTY));

            // "A" gives ascending order and any other value gives descending. Without the entry,
            // the column's sort order is left unchanged.
            ConfigDataObject sortOrderEnumDO = columnConfig.getDataObject(INITIAL_SORT_ORDER_PROPERTY);
            if (sortOrderEnumDO != null) {
                if ("A".equals(sortOrderEnumDO.getString("value"))) {
                    column.setSortOrder(SortOrder.ASCENDING);
                } else {
                    column.setSortOrder(SortOrder.DESCENDING);
                }
            }

            // Column width uses the same path-then-default fallback as the table width, but with
            // TableElementWidth defaults. "auto" sizing stores a null width.
            String columnWidthSizing = null;
            ConfigDataObject cdo = columnConfig.getDataObject("width");
            if (cdo != null) {
                cdo = cdo.getDataObject("sizing");
                if (cdo != null) {
                    columnWidthSizing = cdo.getString("value");
                }
            }
            if (columnWidthSizing == null) {
                ConfigDataObject fallback = (ConfigDataObject) tableElementWidthSizingProperty.getDefault();
                assert fallback != null;
                columnWidthSizing = fallback.getString("value");
            }

            if (AUTO_VALUE.equals(columnWidthSizing)) {
                column.setWidth(null);
            } else {
                String cellWidthValue = null;
                cdo = columnConfig.getDataObject("width");
                if (cdo != null) {
                    cellWidthValue = cdo.getString("value");
                }
                if (cellWidthValue == null) {
                    Object fallback = tableElementWidthValueProperty.getDefault();
                    assert fallback != null;
                    cellWidthValue = fallback.toString();
                }
                String cellWidthUnit = null;
                cdo = columnConfig.getDataObject("width");
                if (cdo != null) {
                    cdo = cdo.getDataObject("unit");
                    if (cdo != null) {
                        cellWidthUnit = cdo.getString("value");
                    }
                }
                if (cellWidthUnit == null) {
                    ConfigDataObject fallback = (ConfigDataObject) tableElementWidthUnitProperty.getDefault();
                    assert fallback != null;
                    cellWidthUnit = fallback.getString("value");
                }

                // Value and unit are concatenated with no separator, as for the table width; for
                // example, "120" with "px" gives "120px".
                column.setWidth(cellWidthValue + cellWidthUnit);
            }

            column.setSimpleFilterable(columnConfig.getBoolean("simpleFilterable"));
            column.setAdvancedFilterable(columnConfig.getBoolean("advancedFilterable"));

            ConfigDataObject cellAlignmentDO = columnConfig.getDataObject(CELL_ALIGNMENT_PROPERTY);
            column.setCellAlignment(getAlignmentObject(cellAlignmentDO));

            ConfigDataObject headerAligmentDO = columnConfig.getDataObject(HEADER_ALIGNMENT_PROPERTY);
            column.setHeaderAlignment(getAlignmentObject(headerAligmentDO));

            column.setHorizontalBorders(columnConfig.getBoolean(NO_HORIZONTAL_BORDER_PROPERTY));

            ConfigDataObject fontConfig = columnConfig.getDataObject(HEADER_FONT_PROPERTY);
            if (fontConfig != null) {
                column.setHeaderFont(new TableFont(fontConfig));
            }

            fontConfig = columnConfig.getDataObject(CELL_FONT_PROPERTY);
            if (fontConfig != null) {
                column.setCellFont(new TableFont(fontConfig));
            }
        }

        // Resolves the stored initial sort column id to an index. The index is either the selector
        // column, -1 when the id does not resolve, or a position in the columns list.
        String initialSortColumnId = configuration.getString(INITIAL_SORT_COLUMN_ID_PROPERTY);
        if (initialSortColumnId != null) {
            int index = viewComponent.getTableState().getColumnIndex(initialSortColumnId);
            // The sort column is set even when the index is -1.
            tableState.setSortColumn(index);
            SortOrder sortOrder = null;
            // The current sort order changes only when the resolved column has a non-null order;
            // otherwise the previous current order remains.
            if (index == TableState.SELECTOR_COLUMN_INDEX) {
                sortOrder = tableState.getSelectorColumnSortOrder();
            } else if (index != -1) {
                sortOrder = tableState.getColumns().get(index).getSortOrder();
            }
            if (sortOrder != null) {
                tableState.setCurrentSortOrder(sortOrder);
            }
        }

        // The columns list and the table state's columns are matched by position here, so both
        // must hold the same columns in the same order.
        for (int columnIndex = 0; columnIndex < columnsList.size(); columnIndex++) {
            ConfigDataObject columnConfig = columnsList.get(columnIndex);
            VCTableColumn column = (VCTableColumn) tableState.getColumns().get(columnIndex);
            List<String> sortColumnIds = columnConfig.getList(SORT_COLUMN_IDS_PROPERTY);
            // Each listed key-column id that resolves is mapped to its column index. Ids that do
            // not resolve are skipped.
            if (!sortColumnIds.isEmpty()) {
                // The array is sized for every listed id, and copyOf trims it to the resolved
                // ones. For example, ids [a, x, b] with x unresolved fill two slots, and a
                // two-element array is stored.
                int[] columnIdArray = new int[sortColumnIds.size()];
                int count = 0;
                for (int i = 0; i < columnIdArray.length; i++) {
                    String columnId = sortColumnIds.get(i);
                    int index = viewComponent.getTableState().getColumnIndex(columnId);
                    if (index != -1) {
                        columnIdArray[count++] = index;
                    }
                }
                column.setKeyColumns(Arrays.copyOf(columnIdArray, count));
            }
        }
    }

    @NotNull
    private static Alignment getAlignmentObject(@Nullable ConfigDataObject configDataObject) {
        Alignment headerAlignment = new Alignment();
        if (configDataObject != null) {
            ConfigDataObject cdo = configDataObject.getDataObject("horizontal");
            if (cdo != null) {
                String value = cdo.getString("value");
                assert value != null;
                if (!"inherit".equals(value)) {
                    headerAlignment.setHorizontal(cdo.getString("value"));
                }
            }
            cdo = configDataObject.getDataObject("vertical");
            if (cdo != null) {
                String value = cdo.getString("value");
                assert value != null;
                if (!"inherit".equals(value)) {
                    headerAlignment.setVertical(cdo.getString("value"));
                }
            }
        }
        return headerAlignment;
    }

    @Nullable
    public static String getUnitName(@NotNull ColumnMaxModel model, int column, @NotNull DataPoint dataPoint, @Nullable DataObject unit,
            @NotNull ComponentContext componentContext) {
        String unitName = null;
        DataRenderer renderer = dataPoint.getRenderer(componentContext);
        if (renderer instanceof RendersUnits) {
            RendersUnits unitRenderer = (RendersUnits) renderer;
            UnitRenderer ur = unitRenderer.getUnitRenderer();
            boolean isScaling = false;
            boolean needsMaxValue = false;
            if (unitRenderer.isScaling()) {
                isScaling = true;
            }
            if (unitRenderer instanceof RendersNumberRelativeToMax) {
                if (((RendersNumberRelativeToMax) unitRenderer).needsMaxValue()) {
                    needsMaxValue = true;
                }
            }
            // The label is computed in two cases: the renderer does not scale, or it scales
            // relative to a column maximum.
            if (!isScaling || needsMaxValue) {
                if (!isScaling) { // if we have a UnitRenderer, even if the rv is not scaling it might have a unit name set
                    // Fallback order: a desired unit name on the unit renderer, then the given
                    // unit, then the data point's own results unit.
                    if (ur.getDesiredUnitName() != null) {
                        unitName = ur.getRenderedText(componentContext, false, null);
                    } else if (unit != null) {
                        unitName = getUnitName(unit, componentContext);
                    } else {
                        unitName = getRVUnit(dataPoint, componentContext);
                    }
                } else {
                    // The column maximum and total are supplied so the data point can be rendered
                    // relative to them. If the maximum lookup fails, neither is set; if only the
                    // total fails, the maximum alone is set.
                    RenderConfig renderConfig = new RenderConfigImpl();
                    try {
                        renderConfig.relativeMaxValue(model.getColumnMax(column, componentContext));
                        renderConfig.relativeMaxTotal(model.getColumnMaxTotal(column, componentContext));
                    } catch (TableRenderConfigException e) {
                        // ignore it here.
                    }
                    // The rendered text is discarded; only the unit renderer's text, read
                    // afterwards, is returned.
                    dataPoint.getRenderedText(componentContext, renderConfig);
                    unitName = ur.getRenderedText(componentContext, false, null);
                }
            }
        } else {
            if (unit != null) {
                unitName = getUnitName(unit, componentContext);
            } else {
                unitName = getRVUnit(dataPoint, componentContext);
            }
        }
        return unitName;
    }

    /**
     * Falls back to the unit of the data point's results, which may be null and then gives a null
     * name.
     */
    private static String getRVUnit(@NotNull DataPoint dataPoint, @NotNull ComponentContext componentContext) {
        DataObject unitDO = dataPoint.getResultsUnit(componentContext);
        return getUnitName(unitDO, componentContext);
    }

    @Nullable
    public static String getUnitName(@Nullable DataObject unitDO, @NotNull ComponentContext componentContext) {
        if (unitDO != null) {
            return UnitRenderer.getLocalizedUnitName(componentContext.getLocale(), unitDO, "shortName");
        } else {
            return null;
        }
    }

    /**
     * Stores the new sort order in the configuration of the current sort column, so the choice is
     * kept for later initialization. ASCENDING maps to "A"; any other value, including null, maps
     * to "D".
     */
    public static void setSortOrder(BaseRowTable viewComponent, SortOrder newSortOrder) {
        int sortCol = viewComponent.getTableState().getSortColumn();
        ConfigDataObject config = viewComponent.getConfiguration();
        ConfigDataObject enumSortOrder;
        if (newSortOrder == SortOrder.ASCENDING) {
            enumSortOrder = SORT_ORDER_TYPE.getEnumDataObject("A");
        } else {
            enumSortOrder = SORT_ORDER_TYPE.getEnumDataObject("D");
        }
        // For the selector column, the order goes into "selectorColumnConfiguration", which
        // getOrCreate adds if absent. For sort column -1, nothing is stored.
        if (sortCol == TableState.SELECTOR_COLUMN_INDEX) {

            ConfigDataObject selectorCOnfig = config.getOrCreate("selectorColumnConfiguration");
            selectorCOnfig.set(INITIAL_SORT_ORDER_PROPERTY, enumSortOrder);

        } else {
            if (sortCol != -1) {
                String colId = viewComponent.getTableState().getColumnId(sortCol);
                assert colId != null;
                VCElement element = viewComponent.getOriginalModel().getColumnElement(colId);
                element.getConfigDataObject().set(INITIAL_SORT_ORDER_PROPERTY, enumSortOrder);
            }
        }
    }

    /**
     * Stores the id that the table state gives for the column index as the initial sort column id.
     * refreshColumnConfiguration resolves that id back to an index.
     */
    public static void setSortColumn(@NotNull BaseRowTable viewComponent, int sortColumn) {
        ConfigDataObject config = viewComponent.getConfiguration();
        String id = viewComponent.getTableState().getColumnId(sortColumn);
        config.set(INITIAL_SORT_COLUMN_ID_PROPERTY, id);
    }

    /**
     * True only when no custom scroll bar is used, the component is a popup, and popupOptions is
     * absent or has usePreferredWidth false.
     */
    private static boolean isAutoWidthPopup(@NotNull BaseRowTable viewComponent) {
        if (viewComponent.getScrollBarState().isUseCustomScrollBar()) {
            return false;
        }
        if (!viewComponent.isPopup()) {
            return false;
        }
        ConfigDataObject popupOptions = viewComponent.getConfiguration().getDataObject("popupOptions");
        return popupOptions == null || !popupOptions.getBoolean("usePreferredWidth");
    }

    /**
     * Converts a configured column maximum to a double. A RuntimeValue is evaluated with the
     * context and converted, and any failure is wrapped with the column number. A Number is
     * widened, so an Integer 250 gives 250.0. Any other type, or a null RuntimeValue, throws
     * TableRenderConfigException.
     */
    public static double evalColumMax(@NotNull ComponentContext componentContext, int column, @NotNull Object maxObj) throws TableRenderConfigException {
        double dMax;
        if (maxObj instanceof RuntimeValue) {
            try {
                dMax = ConversionUtils.convertToDouble(((RuntimeValue) maxObj).getValue(componentContext));
            } catch (Exception e) {
                throw new TableRenderConfigException("failed to evaluate rv and convert to number for determine maximum value for column " + column, e);
            }
        } else if (maxObj instanceof Number) {
            dMax = ((Number) maxObj).doubleValue();
        } else {
            throw new TableRenderConfigException("failed to convert to number value" + maxObj + " to determine maximum value for column " + column);
        }
        return dMax;
    }
}
