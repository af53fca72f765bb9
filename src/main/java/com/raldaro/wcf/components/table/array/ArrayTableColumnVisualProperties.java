package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.TableCellVisualProperties;
import com.raldaro.wcf.components.table.TableColumnVisualProperties;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ErrorRendererReference;
import com.raldaro.wcf.core.module.renderer.NullRendererReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

/**
 * Visual properties of one array-table column. The values alignment falls back to the table's
 * column alignment when it is not set.
 */
public class ArrayTableColumnVisualProperties implements TableColumnVisualProperties {

	private String valuesAlign;
	private String headerAlign;
	/**
	 * Columns stay selectable until the configuration says otherwise.
	 */
	private boolean selectable = true;
	private boolean headerNoWrap;
	private boolean valuesNoWrap;
	private int width;
	private NullRenderer nullRenderer;
	private ErrorRenderer errorRenderer;

	private ArrayTableVisualProperties tableProps;

	public ArrayTableColumnVisualProperties(ArrayTableVisualProperties tableProps) {
		this.tableProps = tableProps;
	}

	@Override
	public void setProperties(ComponentContext componentContext, ConfigDataObject dataObject) {
		// The alignments are read outside the try, so they are set even when a later property
		// fails to evaluate.
		valuesAlign = dataObject.getEnumValue("values-align");
		headerAlign = dataObject.getEnumValue("header-align");
		// The properties are read in order. If "width" fails, for example, both renderers also
		// keep their earlier values.
		try {
			selectable = PropertyAccessor.getBoolean(componentContext, dataObject, "selectable");
			headerNoWrap = PropertyAccessor.getBoolean(componentContext, dataObject, "header-no-wrap");
			valuesNoWrap = PropertyAccessor.getBoolean(componentContext, dataObject, "values-no-wrap");
			width = PropertyAccessor.getInt(componentContext, dataObject, "width");
			ErrorRendererReference errorRef = (ErrorRendererReference) PropertyAccessor.get(componentContext, dataObject, "errorRenderer");
			// A missing renderer reference clears the renderer to null instead of keeping a
			// previous one.
			errorRenderer = errorRef == null? null : errorRef.getRenderer(componentContext);
			NullRendererReference nullRef = (NullRendererReference) PropertyAccessor.get(componentContext, dataObject, "nullRenderer");
			nullRenderer = nullRef ==  null? null : nullRef.getRenderer(componentContext);
		} catch (RuntimeValueException e) {
			// ignored; properties not yet read keep their current values
		}
	}
	
	/**
	 * Check if any of the column's visual properties are set and need to be bound at runtime
	 * @return  true if any of the column's properties need to be bound at runtime
	 */
	@Override
	public boolean areValuesBound() {
		// This goes through getValuesAlign, so a table-level column alignment alone makes the
		// values count as bound. Header alignment and selectability are not considered.
		return getValuesAlign() != null || valuesNoWrap || width != 0;
	}
	
	/**
	 * Gets the horizontal align for values.
	 * @return the values align
	 */
	@Override
	public String getValuesAlign() {
		String horizAlign = valuesAlign;
		if (horizAlign == null) {
			horizAlign = tableProps.getColumnHorizontalAlignment();
		}
		return horizAlign;
	}

	/**
	 * Gets the align value for the header
	 * @return the header align
	 */
	@Override
	public String getHeaderAlign() {
		return headerAlign;
	}
	

	/**
	 * Indicates whether cells in this column are selectable.
	 * @return true if cells in this column are selectable; otherwise false.
	 */
	@Override
	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Gets whether the header should not wrap
	 * @return if header should not wrap
	 */
	@Override
	public boolean isHeaderNoWrap() {
		return headerNoWrap;
	}

	/**
	 * Gets whether values should not wrap
	 * @return if values should not wrap
	 */
	@Override
	public boolean areValuesNoWrap() {
		return valuesNoWrap;
	}
	
	/**
	 * Gets the width
	 * @return the width
	 */
	@Override
	public int getWidth() {
		return width;
	}
	
	/**
	 * Returns the string representation of these column properties.
	 *
	 * @return      The string representation of these column properties.
	 */
	@Override
	public String toString() {
		// Only non-default properties are listed, one tab-indented line each. Because selectable
		// defaults to true, the placeholder line appears only when selectable is false and nothing
		// else is set.
		StringBuilder sb = new StringBuilder(100);
		if (valuesAlign != null) {
			sb.append("\tvaluesAlign: ")
				.append(valuesAlign)
				.append('\n');
		}
		if (headerAlign != null) {
			sb.append("\theaderAlign: ")
				.append(headerAlign)
				.append('\n');
		}
		if (valuesNoWrap) {
			sb.append("\tvaluesNoWrap: ")
				.append("true\n");	//$NON-NLS-1$
		}
		if (headerNoWrap) {
			sb.append("\theaderNoWrap: ")
				.append("true\n");	//$NON-NLS-1$
		}
		if (width != 0) {
			sb.append("\twidth: ")
				.append(width)
				.append('\n');
		}
		if (selectable) {
			sb.append("\tselectable: ")
				.append("true\n");	//$NON-NLS-1$
		}
		if (nullRenderer != null) {
			sb.append("\tnullRenderer: ")
				.append(nullRenderer)
				.append('\n');
		}
		if (errorRenderer != null) {
			sb.append("\terrorRenderer: ")
				.append(errorRenderer)
				.append('\n');
		}
		if (sb.length() == 0) {
			sb.append("\tNo bindings for this column\n");
		}
		return sb.toString();
	}

	/**
	 * Array tables do not bind properties per row, so this will always return null.
	 */
	@Override
	public TableCellVisualProperties getRow(int rowNum) {
		// rowNum is ignored.
		return null;
	}

	@Override
	public ErrorRenderer getErrorRenderer() {
		return errorRenderer;
	}

	@Override
	public NullRenderer getNullRenderer() {
		return nullRenderer;
	}
}
