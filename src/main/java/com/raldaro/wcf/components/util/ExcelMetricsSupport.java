/*
 * Writes the same header-then-rows table as the CSV export, but into a spreadsheet, ending each
 * row with endRow after its cells. Dates and doubles keep their native cell types.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Date;
import java.util.List;

public class ExcelMetricsSupport {


	private ExcelMetricsSupport() {
	}

	public static void renderMetrics(ExcelContext excelContext, List<MetricPlus> metrics, SpecificTimeRange specificTimeRange) {
		TabularMetricData tabular = new TabularMetricData(new AllMetrics(metrics), specificTimeRange);
		outputRecord(excelContext, tabular.getFlatHeaders(excelContext));
		renderBody(excelContext, tabular);
	}

	protected static void renderBody(ExcelContext excelContext, TabularMetricData tabular) {
		Object[] currentRecord;
		while ((currentRecord = tabular.getNextRecord()) != null) {
			outputRecord(excelContext, currentRecord);
		}
	}
	protected static void outputRecord(ExcelContext excelContext, Object[] currentRecord) {
		for (Object val : currentRecord) {
			addCell(excelContext, val);
		}
		excelContext.endRow();
	}
	
	/**
	 * A DataPoint is unwrapped before typing. Null becomes an empty text cell, so every row keeps
	 * one cell per column. Unlike the CSV path, Double.MAX_VALUE is written as a number.
	 */
	protected static void addCell(ExcelContext excelContext, Object val) {
		if (val instanceof DataPoint) {
			val = ((DataPoint) val).getValue(excelContext);
		}
		if (val instanceof Date) {
			excelContext.addCell((Date) val);
		} else if (val instanceof Double) {
			excelContext.addCell(((Double) val).doubleValue());
		} else if (val instanceof String) {
			excelContext.addCell((String) val);
		} else if (val != null) {
			excelContext.addCell(val.toString());
		} else {
			excelContext.addCell("");
		}
	}	
}
