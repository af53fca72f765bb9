/*
 * Holds the search result entries behind the help search table and serves them as three columns:
 * localized name, hit count, and the filename part before the first slash. The owning component
 * fills the list with clearItems followed by addItems, and refresh does nothing, so rows change
 * only through those two calls. getRow and getTarget give the cell renderer access to the wrapped
 * SearchItem of a row.
 */
package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.help.SearchItem;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.SearchResultEntry;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchHelpTableModel extends SimplifiedAbstractTableModel {

	/**
	 * Rows keep insertion order; row indexes go straight into this list, so an out-of-range index
	 * throws IndexOutOfBoundsException.
	 */
	protected final List<SearchResultEntry> items = new ArrayList<SearchResultEntry>();
	/**
	 * Header keys resolved through Constants.I18N; index 1, "hits", is the column SearchHelp sorts
	 * on.
	 */
	private static final String[] COLUMN_NAMES = new String[] {"name", "hits", "reference"};

	public SearchHelpTableModel() {
		super(COLUMN_NAMES, Constants.I18N);
	}

	public void addItems(Collection<SearchResultEntry> searchItems) {
		items.addAll(searchItems);
	}

	public void clearItems() {
		items.clear();
	}
	public String getURL(SearchItem searchItem){
		return searchItem.getFilename();
	}

	/**
	 * Empty because rows are pushed in through addItems rather than loaded here.
	 */
	public void refresh(@NotNull ComponentContext componentContext) throws TableModelException {
	}

	public int getRowCount(@NotNull ComponentContext componentContext) {
		return items.size();
	}

	public Object getRowAt(int row) {
		return items.get(row);
	}

	public int getRowIndexOf(@NotNull Object rowObject) {
		return items.indexOf(rowObject);
	}

	@Nullable
	public String getHeaderTooltip(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
		// The tooltip is the same text as the header.
		return getHeader(componentContext, columnElement);
	}

	public Object getValueAt(@NotNull ComponentContext componentContext, int row, int column) {
		SearchResultEntry item = items.get(row);
		Locale locale = componentContext.getLocale();
		final Object value;
		int index;

		switch (column) {
			case 0:
				value = item.getName(locale);
				break;
			case 1:
				value = item.getHits();
				break;
			// Get the part of the filename before the first '/'
			case 2:
				// The entry's item must be a SearchItem or the cast throws; "guide/page.html"
				// yields "guide", and "index.html" with no slash yields "".
				SearchItem searchItem = (SearchItem) item.getItem();
				String tmp = searchItem.getFilename();
				index = tmp.indexOf('/');
				value = index == -1 ? "" : searchItem.getFilename().substring(0,index);
				break;
			default:
				throw new IllegalArgumentException("Invalid column number: " + column);
		}
		return value;
	}
	public SearchItem getRow(int rowIndex){
		return (SearchItem) items.get(rowIndex).getItem();
	}
	public String getTarget(SearchItem item){
		// Linear scan returning the target of the first entry whose item equals the given one, or
		// null when none matches; the renderer calls it for each column 0 cell.
		for(SearchResultEntry entry : items){
			Object obj = entry.getItem();
			if(obj instanceof SearchItem && obj.equals(item)){
				return ((SearchItem) obj).getTarget();
			}
		}
		return null;
	}
	
}
