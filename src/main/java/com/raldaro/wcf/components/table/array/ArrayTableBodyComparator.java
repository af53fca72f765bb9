/*
 * Orders table body rows by a list of column comparisons, where the first column that yields a
 * non-zero result decides. Null rows and rows too short to hold a column sort first. Values are
 * compared by type: strings through a cached English collator, booleans false before true, dates
 * and calendars by milliseconds, and BigInteger and BigDecimal natively. Other Numbers compare as
 * doubles, other Comparables naturally, and anything else counts as equal. Descending order and
 * the reverse flag work by swapping the two values, so nulls sort first ascending and last
 * descending.
 */
package com.raldaro.wcf.components.table.array;

import com.raldaro.wcf.components.table.TableData;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ArrayTableBodyComparator implements Comparator<TableData.BodyRow> {

	private List<ColumnComparison> orderElements = new ArrayList<ColumnComparison>();
	private boolean reverse;
	/**
	 * Cache shared by every instance; only read and filled inside the synchronized getCollator.
	 */
	private static final Map<Locale,Collator> collators = new HashMap<Locale,Collator>();
	private final ComponentContext componentContext;
	
	/**
	 * Constructor
	 * @param sortOrders the set of sort orders to use
	 * @param reverse if the sort should be reversed from what the configuration specifies
	 * @param componentContext The component context for processing
	 */
	public ArrayTableBodyComparator(List<ColumnComparison> sortOrders, boolean reverse, @NotNull ComponentContext componentContext) {
		super();
		this.orderElements = sortOrders;
		this.reverse = reverse;
		this.componentContext = componentContext;
	}

	/**
	 * @return If the first column in this comparison is sorted ascending
	 */
	public boolean isFirstColumnAscending() {
		ColumnComparison element = orderElements.get(0);
		// Needs at least one sort order. The result is ascending when isDescending equals reverse;
		// e.g. descending true and reverse true gives XOR false, so true.
		return element.isDescending ^ reverse? false:true;
	}
	
	/**
	 * Get a collator for the locale specified
	 * @param locale the locale
	 * @return the collator
	 */
	private static synchronized Collator getCollator(Locale locale) {
        
        Collator collator = collators.get(locale);
        if (collator == null) {
        	collator = Collator.getInstance(locale);
        	// PRIMARY strength ignores case and accent differences, so "a" and "A" compare equal.
        	collator.setStrength(Collator.PRIMARY);
        	collators.put(locale, collator);
        }
        return collator;
	}
    

	/**
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(TableData.BodyRow o1, TableData.BodyRow o2) {
		if (o1 == null) {
	        if (o2 == null) {
	            return 0;
	        }
	        else {
	            return -1;
	        }
	    } else if (o2 == null) {
	        return 1;
	    }
        
	    DataPoint[] row1 = o1.getColumns();
        DataPoint[] row2 = o2.getColumns();
                
        int compareValue = 0;
		for (ColumnComparison key : orderElements) {

			// A column number of -1 is skipped; compareValue is still 0 here, because any earlier
			// non-zero result breaks out of the loop.
			if (key.columnNum == -1) {
				// unable to compare on this column
				continue;
			}
			
			// The row lacks this column, e.g. columnNum 3 with only 3 columns. The result returns
			// at once, without consulting later sort orders.
			if (row1.length < key.columnNum + 1) {
				if (row2.length < key.columnNum + 1) {
					return 0;
				}
				return -1;
			} else if (row2.length < key.columnNum + 1) {
				return 1;
			}

			Object value1 = row1[key.columnNum].getValue(componentContext);
			Object value2 = row2[key.columnNum].getValue(componentContext);
                
		    // Swapping the operands inverts every result below. With reverse true, a descending
		    // key sorts ascending.
		    if (key.isDescending ^ reverse) {
		        Object temp = value1;
		        value1 = value2;
		        value2 = temp;
		    }
        
		    // Runs after the swap, so a null value sorts first in ascending order and last in
		    // descending order. Two nulls return 0 without checking later keys.
		    if (value1 == null) {
		        if (value2 == null) {
		            return 0;
		        } else {
		            return -1;
		        }
		    } else if (value2 == null) {
		        return 1;
		    }

			if ((value1 instanceof String) && (value2 instanceof String)) {
				// Strings always use the English collator, whatever the component context's
				// locale.
				Locale locale = Locale.ENGLISH;
				Collator collator = getCollator(locale);
				compareValue = collator.compare((String)value1, (String)value2);
			} else if ((value1 instanceof Boolean) && (value2 instanceof Boolean)) {
				boolean v1 = ((Boolean) value1).booleanValue();
				boolean v2 = ((Boolean) value2).booleanValue();
				// false sorts before true.
				compareValue = v1 == v2? 0 : v2? -1 : 1;      
			} else if ((value1 instanceof Date) && (value2 instanceof Date)) {
				long v1 = ((Date) value1).getTime();
				long v2 = ((Date) value2).getTime();
				compareValue = v1 < v2? -1 : v1 == v2? 0: 1;
			} else if ((value1 instanceof Calendar) && (value2 instanceof Calendar)) {
				long v1 = ((Calendar) value1).getTimeInMillis();
				long v2 = ((Calendar) value2).getTimeInMillis();
				compareValue = v1 < v2? -1 : v1 == v2? 0: 1;
			} else if ((value1 instanceof BigInteger) && (value2 instanceof BigInteger)) {
				compareValue = ((BigInteger) value1).compareTo((BigInteger) value2);
			}  else if ((value1 instanceof BigDecimal) && (value2 instanceof BigDecimal)) {
				compareValue = ((BigDecimal) value1).compareTo((BigDecimal) value2);
			} else if ((value1 instanceof Number) && (value2 instanceof Number)) {
				double v1 = ((Number) value1).doubleValue();
				double v2 = ((Number) value2).doubleValue();
				compareValue = v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
			} else {
				if ((value1 instanceof Comparable) && (value2 instanceof Comparable)) {
					try {
						@SuppressWarnings("unchecked")
						Comparable v2 = (Comparable) value2;
						@SuppressWarnings("unchecked")
						Comparable v1 = (Comparable) value1;
						// Incompatible Comparables throw ClassCastException, which leaves
						// compareValue at 0, so the next sort order is tried.
						compareValue = v1.compareTo(v2);
					} catch (ClassCastException cce) {
						// throw away - no comparison
					}
				}
			}
			if (compareValue != 0) {
				break;
			}
		}
	
		// 0 when every key compared equal or was skipped.
		return compareValue;
	}

}
