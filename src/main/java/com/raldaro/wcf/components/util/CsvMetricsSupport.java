/*
 * Writes metrics as CSV. A header record comes first, then one record per row that
 * TabularMetricData yields, until getNextRecord returns null. Each cell is turned into a string
 * before the record is added.
 */
package com.raldaro.wcf.components.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.CsvContext;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CsvMetricsSupport {

	private CsvMetricsSupport() {
	}

	public static void renderMetrics(CsvContext csvContext, List<MetricPlus> metrics, SpecificTimeRange specificTimeRange)
			throws IOException {
		TabularMetricData tabular = new TabularMetricData(new AllMetrics(metrics), specificTimeRange);
		// The header is written without date or number formats, so any Date or Double in it falls
		// back to toString or String.valueOf.
		outputRecord(csvContext, tabular.getFlatHeaders(csvContext), null, null);
		renderBody(csvContext, tabular);
	}

	protected static void renderBody(CsvContext csvContext, TabularMetricData tabular) throws IOException {

		Locale locale = csvContext.getLocale();

		// Dates use the context locale, while the number formatter below uses the JVM default
		// locale. Both formatters are created for each call and are not shared.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setGroupingUsed(false);
		// With grouping off and up to 340 fraction digits, numbers are written in full without
		// separators: 1234567.125 becomes "1234567.125", not "1,234,567.125".
		formatter.setMaximumFractionDigits(340);

		Object[] currentRecord;
		while ((currentRecord = tabular.getNextRecord()) != null) {
			outputRecord(csvContext, currentRecord, dateFormat, formatter);
		}
	}

	protected static void outputRecord(CsvContext csvContext, Object[] currentRecord, DateFormat dateFormat, NumberFormat formatter)
			throws IOException {

		List<String> outRecord = new ArrayList<String>();
		for (Object val : currentRecord) {
			String stringVal = getRecordEntry(csvContext, val, dateFormat, formatter);
			outRecord.add(stringVal);
		}

		csvContext.addRecord(outRecord);
	}
	
	/**
	 * A DataPoint is unwrapped first, then formatted by type. Double.MAX_VALUE and null both end
	 * up as an empty string, so no cell is ever null.
	 */
	protected static String getRecordEntry(ComponentContext componentContext, Object val, DateFormat dateFormat, NumberFormat formatter) {
		String stringVal = null;
		if (val instanceof DataPoint) {
			val = ((DataPoint) val).getValue(componentContext);
		}
		if (val instanceof Date) {
			if (dateFormat != null) {
				stringVal = dateFormat.format(val);
			} else {
				stringVal = val.toString();
			}
		} else if (val instanceof Double) {
			Double dblVal = (Double) val;
			if (dblVal.doubleValue() == Double.MAX_VALUE) {
				stringVal = null; // then the user doesn't see it
			} else {

				if (formatter != null) {

					stringVal = formatter.format(dblVal);
				} else {

					stringVal = String.valueOf(dblVal);
				}
			}
		} else if (val instanceof String) {
			stringVal = (String) val;
		} else if (val != null) {
			stringVal = val.toString();
		}
		if (stringVal == null) {
			stringVal = "";
		}
		return stringVal;
	}
}
