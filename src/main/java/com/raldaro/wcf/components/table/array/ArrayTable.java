package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.Table;
import com.raldaro.wcf.components.table.TableData;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import org.jetbrains.annotations.NotNull;

/**
 * Table model for an array table component. Row selection and select-all state are taken from the
 * component.
 */
public class ArrayTable extends Table {

	/** If this table should be auto-selecting */
	private boolean autoSelectPolicy;
	
	/** The time-range for getting the data */
	private TimeRange timeRange;
	
	/** The table view component that created this */
	private ArrayTableComponent component;

	/**
	 * Constructor
	 * @param component the table view component that created this table
     */
    public ArrayTable(ArrayTableComponent component) {
		super(component.getConfiguration(), component.getI18n());
		this.component = component;
	}
	
	/**
	 * @return the autoSelectPolicy
	 */
	public boolean isAutoSelectPolicy() {
		return autoSelectPolicy;
	}

	public TimeRange getTimeRange() {
		return timeRange;
	}

	/**
	 * Create the table data for this table and bind the data to the data model
	 * @param componentContext component context
	 * @throws RuntimeValueException Thrown if there is no processed configuration or components fail to evaluate
	 * @see Table#createTableData(ComponentContext)
	 */
	@Override
	protected void createTableData(@NotNull ComponentContext componentContext) throws RuntimeValueException {		
		// processedConfig must be set before table data can be built; otherwise this throws.
		if (null != processedConfig) {
			ArrayTableDataBinding dataBinding = new ArrayTableDataBinding(componentContext, processedConfig, this);
			// These are copied from the binding, so they stay false and null until createTableData
			// has run.
			autoSelectPolicy = dataBinding.autoSelectPolicy;
			timeRange = dataBinding.timeRange;
			// Visual properties are rebuilt from the processed configuration on every data
			// creation, before the TableData is built from the same binding.
			updateVisualProperties(componentContext);
			tableData = new TableData(componentContext, dataBinding);
		} else {
			throw new RuntimeValueException("processedConfig of ArrayTable was null");
		}
	}
	
    /** Creates visual properties for this table from the processed configuration.
     * @throws RuntimeValueException */
    public void updateVisualProperties(ComponentContext componentContext) throws RuntimeValueException {
		// Each call replaces any earlier visual properties with a fresh instance. processedConfig
		// must not be null here.
		visualProps = new ArrayTableVisualProperties();
		visualProps.setVisualProperties(processedConfig, componentContext);
    }

	/**
	 * @return if the select all checkbox in the header should be checked
	 * @see com.raldaro.wcf.components.table.Table#isSelectAllChecked()
	 */
	@Override
	protected boolean isSelectAllChecked() {
		return component.isSelectAllChecked();
	}

	/**
	 * @see com.raldaro.wcf.components.table.Table#getSelectedRowIndex(ComponentContext)
	 */
	@Override
	protected int getSelectedRowIndex(ComponentContext componentContext) {
		return component.getSelectedRowIndexInModel(componentContext);
	}
	
	/**
	 * @see com.raldaro.wcf.components.table.Table#getSelectionIndices(ComponentContext)
	 */
	@Override
	protected int[] getSelectionIndices(ComponentContext componentContext) {
		return component.getSelectedRowsIndexesFromModel(componentContext);
	}	
}
