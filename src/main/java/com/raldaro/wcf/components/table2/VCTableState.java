/*
 * Connects the generic large-data table state to a configurable row-table view component, whose
 * configuration drives sorting, grouping, searching and column layout. A static block looks up
 * configuration property descriptors once; their defaults fill in whenever the component
 * configuration lacks a section or value. refreshConfiguration reads selector-column sorting,
 * sorted-cell grouping, searching and summary-row settings into this state or the view component.
 * refreshColumnsConfiguration resolves the sort key columns and per-column stacking sizes. Sort
 * changes made here are copied back to the view component, and the filter model, comparators,
 * columns and scroll-bar state are replaced with view-aware variants.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.ConfigColumnContainer;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.SortOrder;
import com.raldaro.wcf.portal.components.table.SummaryRowPosition;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableFilterModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every instance is bound to one view component, which also supplies the selection model at
 * construction.
 */
public class VCTableState extends LargeDataTableState {
  private static final Log LOG = LogFactory.getLog(VCTableState.class);

  /**
   * Namespace for the selector-column and sorted-cells grouping types; the searching type is
   * looked up in the general table namespace instead.
   */
  private static final String ROW_TABLE_NAMESPACE = "component.wcf.table.row-table";
  private static ConfigProperty initialSortOrderProp;
  private static ConfigProperty sortableProp;
  private static ConfigProperty spanSortedCellsProp;
  private static ConfigProperty colorSortedCellsProp;
  private static ConfigProperty searchEnabledProperty;
  private static ConfigProperty searchEnableAdvanceModeProperty;
  private static ConfigProperty searchSimpleSearchPositionProperty;
  /**
   * Read by almost every method; refreshConfiguration and refreshColumnsConfiguration take all
   * their settings from its configuration.
   */
  private BaseRowTable viewComponent;

  static {
    // Runs once when the class loads, so every instance shares these descriptors. The asserts are
    // only checked when the JVM runs with assertions enabled.
    ConfigType selectorColumnConfiguration = ConfigTypeRegistry.getType(ROW_TABLE_NAMESPACE, "SelectorColumnConfiguration");
    assert selectorColumnConfiguration != null;
    initialSortOrderProp = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) selectorColumnConfiguration, "initialSortOrder");
    sortableProp = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) selectorColumnConfiguration, "sortable");

    ConfigType sortedCellsGrouping = ConfigTypeRegistry.getType(ROW_TABLE_NAMESPACE, "SortedCellsGrouping");
    assert sortedCellsGrouping != null;
    spanSortedCellsProp = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) sortedCellsGrouping, "spanSortedCells");
    colorSortedCellsProp = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) sortedCellsGrouping, "colorSortedCells");

    ConfigType searchingConfigurationType = ConfigTypeRegistry.getType("component.wcf.table", "SearchingConfiguration");
    assert searchingConfigurationType != null;
    searchEnabledProperty = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) searchingConfigurationType, "enabled");
    searchEnableAdvanceModeProperty = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) searchingConfigurationType, "enableAdvanceMode");
    searchSimpleSearchPositionProperty = (ConfigProperty) TypeSupport.getPropertyOfPath((SimpleType) searchingConfigurationType, "simpleSearchPosition");
  }

  /**
   * The superclass constructor runs first, so the selection model is created by the view component
   * before this.viewComponent is assigned.
   */
  public VCTableState(BaseRowTable viewComponent) {
    super(viewComponent.createSelectionModel());
    this.viewComponent = viewComponent;
  }

  /**
   * Always throws, so selection mode can only come from configuration through the selection model
   * made in the constructor.
   */
  @Override
  public void setMultiSelection(boolean multiSelection) {
    // this enforces immutability of the selection mode, it can be only set thru the configuration
    throw new UnsupportedOperationException("selection mode is set thru flow configuration");
  }

  @Override
  public void refreshModel(@NotNull ComponentContext componentContext) throws TableModelException {
    // Configuration is updated on the view component before the superclass refresh, so the refresh
    // sees the current settings.
    TableViewComponentUtils.updateConfiguration(viewComponent, componentContext);
    super.refreshModel(componentContext);
  }

  @Override
  public void enabledFiltering() {
    // With searching disabled no filter model is created and any existing one is dropped;
    // refreshConfiguration checks filterModel for null because of this.
    if (viewComponent.isEnabledSearching()) {
      super.enabledFiltering();
    } else {
      filterModel = null;
    }
  }

  /**
   * Lets the original model inspect the sorted column before the superclass builds the comparator;
   * the cast requires the original model to be a TreeConfigTableModel.
   */
  @Override
  @NotNull
  public RowComparator createComparator(@NotNull ComponentContext componentContext, int sColumn, @NotNull SortOrder sortOrder) {
    ((TreeConfigTableModel) getOriginalModel()).inspectColumn(componentContext, sColumn);
    return super.createComparator(componentContext, sColumn, sortOrder);
  }

  @Override
  @NotNull
  protected TableFilterModel createFilterModel() {
    // The filter model is bound to the view component, not to this state.
    return new RowTableFilterModel(viewComponent);
  }

  /**
   * Order matters: the active filter is cleared first, the model's configuration is refreshed
   * next, and then the selector-column, grouping, searching and summary settings are applied.
   */
  public void refreshConfiguration() {
    if (filterModel != null) {
      filterModel.clearFilter();
    }

    ConfigDataObject configuration = viewComponent.getConfiguration();
    ((TreeConfigTableModel) getOriginalModel()).refreshConfiguration();

    ConfigDataObject selectorColumnConfig = configuration.getDataObject("selectorColumnConfiguration");
    Object scSortable = null;
    if (selectorColumnConfig != null) scSortable = selectorColumnConfig.get("sortable");
    boolean scSortableBoolean;
    // The descriptor default applies when the selector-column section is missing or has no
    // sortable value.
    if (scSortable == null) {
      Object o = sortableProp.getDefault();
      assert o != null;
      scSortableBoolean = (Boolean) o;
    } else scSortableBoolean = (Boolean) scSortable;
    setSelectorColumnSortable(scSortableBoolean);
    String scSortOrderVisible = null;
    if (selectorColumnConfig != null) {
      ConfigDataObject cdo = selectorColumnConfig.getDataObject("initialSortOrder");
      if (cdo != null) scSortOrderVisible = cdo.getString("value");
    }
    if (scSortOrderVisible == null) {
      Object o = initialSortOrderProp.getDefault();
      assert o != null;
      scSortOrderVisible = ((ConfigDataObject) o).getString("value");
    }
    SortOrder sortOrder;
    // Only the exact value "A" gives ascending order; any other string, for example "D" or an
    // unexpected code, gives descending.
    if ("A".equals(scSortOrderVisible)) sortOrder = SortOrder.ASCENDING;
    else sortOrder = SortOrder.DESCENDING;
    setSelectorColumnSortOrder(sortOrder);

    ConfigDataObject rowGroupingConfig = configuration.getDataObject("sortedCellsGrouping");
    boolean spanSortedCells;
    boolean colorSortedCells;
    // Both flags come from defaults only when the whole section is absent; when it is present each
    // flag is read directly, with no per-key fallback.
    if (rowGroupingConfig == null) {
      Object o = spanSortedCellsProp.getDefault();
      assert o != null;
      spanSortedCells = (Boolean) o;
      o = colorSortedCellsProp.getDefault();
      assert o != null;
      colorSortedCells = (Boolean) o;
    } else {
      spanSortedCells = rowGroupingConfig.getBoolean("spanSortedCells");
      colorSortedCells = rowGroupingConfig.getBoolean("colorSortedCells");
    }
    setSpanSortedCells(spanSortedCells);
    setColorGroupSortedCells(colorSortedCells);
    setSearchingConfig();
    // The summary row position is read straight from configuration as an enum, with no default
    // applied here.
    setSummaryRowPosition(configuration.getEnumValue("summaryRowPosition", SummaryRowPosition.class));
  }

  /**
   * Writes the three searching settings onto the view component. They all come from the
   * searchingConfiguration section when it exists, and all from descriptor defaults otherwise;
   * enabledFiltering later reads the enabled flag.
   */
  private void setSearchingConfig() {
    ConfigDataObject config = viewComponent.getConfiguration().getDataObject("searchingConfiguration");
    if (config != null) {
      viewComponent.setEnabledSearching(config.getBoolean("enabled"));
      viewComponent.setEnableAdvanceModeSearching(config.getBoolean("enableAdvanceMode"));

      SimpleSearchPosition val = (SimpleSearchPosition) config.getEnum("simpleSearchPosition");
      viewComponent.setSimpleSearchPosition(val);
    } else {
      //apply default values
      Object aDefault = searchEnabledProperty.getDefault();
      assert aDefault != null;
      viewComponent.setEnabledSearching((Boolean) aDefault);

      aDefault = searchEnableAdvanceModeProperty.getDefault();
      assert aDefault != null;
      viewComponent.setEnableAdvanceModeSearching((Boolean) aDefault);

      aDefault = searchSimpleSearchPositionProperty.getDefault();
      assert aDefault != null;
      viewComponent.setSimpleSearchPosition((SimpleSearchPosition) aDefault);
    }
  }

  /**
   * Update component model
   *
   * @param newSortOrder sort order to set
   * @return the result of the superclass sort order update
   */
  @Override
  public boolean setCurrentSortOrder(@NotNull SortOrder newSortOrder) {
    // The superclass update runs first and its result is returned unchanged; the view component is
    // updated whatever that result is.
    boolean result = super.setCurrentSortOrder(newSortOrder);
    TableViewComponentUtils.setSortOrder(viewComponent, newSortOrder);
    return result;
  }

  /**
   * Update component model
   *
   * @param sortColumn sort column index to set
   */
  @Override
  public void setSortColumn(int sortColumn) {
    // Copies the new sort column to the view component after the state itself is updated.
    super.setSortColumn(sortColumn);
    TableViewComponentUtils.setSortColumn(viewComponent, sortColumn);
  }

  /**
   * Checks if sorted cells should display as group (if enabled by configuration) and the cell
   * creates neither a cellSelection nor a dwell control.
   *
   * @param row    the row index
   * @param column the column index
   * @return if cells of same values should be grouped
   */
  @Override
  public boolean isSpanSortedCells(@NotNull ComponentContext componentContext, int row, int column) {
    // Short-circuit evaluation means the control checks only run when spanning is enabled. A cell
    // that would create either control is never spanned.
    return isSpanSortedCells(componentContext) && !viewComponent.shouldCreateControl(componentContext, "cellSelection", row, column) && !viewComponent.shouldCreateControl(componentContext, "dwell", row, column);
  }

  /**
   * Turns configured sort column ids into column indexes, then refreshes stacking sizes. Example:
   * ids ["selector", "colB", "bogus"] with colB at index 3 give count 2 and key columns
   * [SELECTOR_COLUMN_INDEX, 3].
   */
  public void refreshColumnsConfiguration() {
    ConfigDataObject configuration = viewComponent.getConfiguration();

    ConfigDataObject cdo = configuration.getDataObject("selectorColumnConfiguration");
    List<String> sortColumnIds = null;
    if (cdo != null) sortColumnIds = cdo.getList("sortColumnIds");

    // A missing, null or empty sortColumnIds list, or one of unknown ids only, resets the key
    // columns instead of setting an empty array.
    if (sortColumnIds != null && !sortColumnIds.isEmpty()) {
      int[] columnIdArray = new int[sortColumnIds.size()];
      int count = 0;
      for (int i = 0; i < columnIdArray.length; i++) {

        String columnId = sortColumnIds.get(i);

        if ("selector".equals(columnId)) {
          columnIdArray[count++] = SELECTOR_COLUMN_INDEX;
        } else {
          // The index is resolved through the view component's table state; -1 marks an id that
          // state does not know.
          int index = viewComponent.getTableState().getColumnIndex(columnId);

          if (index != -1) {
            columnIdArray[count++] = index;
          } else {
            // The unknown entry is skipped, so the array holds only known columns.
            LOG.warn("Unknown columnID: " + columnId + ". " + "It should have been caught by Component Validation");
          }
        }
      }
      // copyOf trims the unused tail left by skipped ids, so the array length equals count.
      if (count > 0) setSelectorColumnKeyColumns(Arrays.copyOf(columnIdArray, count));
      else resetSelectorColumnKeyColumns();
    } else {
      resetSelectorColumnKeyColumns();
    }
    // Runs on every path, whatever the sort key outcome.
    refreshStackingProperties();
  }

  /**
   * For each column in the original model, builds a width and a height string from its stack-mode
   * configuration. Either string stays null when not configured, and the null is still set, so
   * earlier values are cleared.
   */
  private void refreshStackingProperties() {
    List<ConfigDataObject> tableColumns = viewComponent.getOriginalModel().getColumns();
    for (ConfigDataObject columnConfig : tableColumns) {
      // trimToEmpty never returns null, so the assert holds. The found column component is cast to
      // VCTableColumn, the type createTableColumn produces.
      String id = StringUtils.trimToEmpty(columnConfig.getString("id"));
      assert id != null;
      VCTableColumn tableColumn = (VCTableColumn) getColumnComponent(id);
      String widthString = null;
      String heightString = null;

      ConfigDataObject columnStackConfig = columnConfig.getDataObject("stackModeConfiguration");
      if (columnStackConfig != null) {
        //generating width string
        ConfigDataObject widthConfig = columnStackConfig.getDataObject("topColumnWidth");
        if (widthConfig != null) {
          String columnWidthSizing = null;
          ConfigDataObject sizingCDO = widthConfig.getDataObject("sizing");
          if (sizingCDO != null) {
            columnWidthSizing = sizingCDO.getString("value");
          }
          if (columnWidthSizing == null) {
            ConfigDataObject fallback = (ConfigDataObject) TableViewComponentUtils.tableElementWidthSizingProperty.getDefault();
            assert fallback != null;
            columnWidthSizing = fallback.getString("value");
          }
          // A width is built only when sizing is not "auto". The value and the unit each fall back
          // to a TableViewComponentUtils default and are joined with no separator, e.g. "120" and
          // "px" give "120px".
          if (!"auto".equals(columnWidthSizing)) {
            String value = widthConfig.getString("value");
            if (value == null) {
              Object fallback = TableViewComponentUtils.tableElementWidthValueProperty.getDefault();
              assert fallback != null;
              value = fallback.toString();
            }

            String unit = null;
            ConfigDataObject unitConfig = widthConfig.getDataObject("unit");
            if (unitConfig != null) {
              unit = unitConfig.getString("value");
            }

            if (unit == null) {
              ConfigDataObject fallback = (ConfigDataObject) TableViewComponentUtils.tableElementWidthUnitProperty.getDefault();
              assert fallback != null;
              unit = fallback.getString("value");
            }
            widthString = value + unit;
          }
        }

        //heightString
        ConfigDataObject heightConfig = columnStackConfig.getDataObject("aditionalColumnHeight");
        // Height needs an explicit value; with value "2" and unit "rem" it becomes "2rem". A
        // missing value leaves the height null even when a unit is set.
        if (heightConfig != null) {
          String value = heightConfig.getString("value");
          if (value != null) {
            ConfigDataObject unitConfig = heightConfig.getDataObject("unit");
            // "em" applies when there is no unit object or it has no value.
            String unitString = "em";
            if (unitConfig != null && unitConfig.getString("value") != null) {
              unitString = unitConfig.getString("value");
            }
            heightString = value + unitString;
          }
        }
      }
      // Both setters run for every column, including columns without a stack-mode section.
      tableColumn.setStackingWidth(widthString);
      tableColumn.setAdditionalStackingHeight(heightString);
    }
  }

  @Override
  @NotNull
  protected TableColumn createTableColumn(@NotNull String id, int column, @Nullable ConfigColumnContainer parentColumn) {
    // Each column is created as a VCTableColumn, which refreshStackingProperties relies on when it
    // casts column components.
    return new VCTableColumn(id, column, parentColumn, viewComponent, this);
  }

  @Override
  public boolean isEnableAlternateRowBackgroundColor() {
    // Color grouping of sorted cells also turns on alternating backgrounds, even when the
    // superclass setting is off.
    return super.isEnableAlternateRowBackgroundColor() || isColorGroupSortedCells();
  }

  @Override
  @NotNull
  public CustomScrollBarState getScrollBarState() {
    // Created lazily on first call and reused afterward; the cast relies on the field holding a
    // CustomScrollBarState.
    if (scrollBarState == null) {
      scrollBarState = new CustomScrollBarState(viewComponent, this);
    }
    return (CustomScrollBarState) scrollBarState;
  }

}
