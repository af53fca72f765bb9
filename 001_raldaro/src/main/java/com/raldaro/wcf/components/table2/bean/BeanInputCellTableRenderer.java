package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.table2.BaseRowTable;
import com.raldaro.wcf.components.table2.DefaultComponentCellRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.portal.components.table.Table;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class BeanInputCellTableRenderer extends DefaultComponentCellRenderer
{
	public BeanInputCellTableRenderer(BaseRowTable viewComponent)
	{
		super(viewComponent);
	}

	/**
	 * Null cells go through the normal content rendering with NULL_VALUE, so they are drawn like
	 * any other data point.
	 */
	protected void outputNullValue(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException
	{
		renderCellContent(out, SimpleDataPoint.NULL_VALUE, renderContext, table, row, column, renderConfig);
	}
}
