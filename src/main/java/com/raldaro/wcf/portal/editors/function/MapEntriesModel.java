/*
 * Two-column key/value table model over an editable list of MapEntry rows. Like the
 * function-inputs model, it routes every base-class hook (fetch, locate, delete, append) through a
 * single list.
 */
package com.raldaro.wcf.portal.editors.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.MapEntry;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.models.IndexedListTreeTableModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MapEntriesModel extends IndexedListTreeTableModel<MapEntry> {
	private static final String[] COLUMN_NAMES = new String[] {"key", "value"};

	private final List<MapEntry> mapEntries;

	MapEntriesModel() {
		super(COLUMN_NAMES, Constants.I18N, true, true, false);
		this.mapEntries = new ArrayList<MapEntry>();
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in the table.
	 */
	List<MapEntry> getMapEntries() {
		return mapEntries;
	}

	void setMapEntry(int index, MapEntry mapEntry) {
		mapEntries.set(index, mapEntry);
	}

	void setMapEntries(List<MapEntry> mapEntries) {
		this.mapEntries.clear();
		// Copies the argument's entries, so later changes to the caller's list do not reach the
		// model.
		this.mapEntries.addAll(mapEntries);
	}

	void clear() {
		mapEntries.clear();
	}

	public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
		if (isAddNode(node)) {
			return "";
		}
		MapEntry mapEntry = (MapEntry) node;
		switch (column) {
			case 0:
				return mapEntry.getKey();
			case 1:
				return mapEntry.getValue();
		}
		// Only columns 0 (key) and 1 (value) exist. Any other index throws.
		throw new IllegalArgumentException("unexpected column index");
	}

	protected void deleteNode(int index) {
		mapEntries.remove(index);
	}

	@Nullable
	protected MapEntry getNode(int index) {
		return mapEntries.get(index);
	}

	protected int getNodeIndex(@NotNull MapEntry node) {
		// Finds the first entry equal to node under MapEntry's equals, or -1.
		return mapEntries.indexOf(node);
	}

	@NotNull
	protected List<MapEntry> getRootChildren() {
		List<MapEntry> kids = new ArrayList<MapEntry>(mapEntries.size() + 1);
		kids.addAll(mapEntries);
		return kids;
	}

	@Nullable
	public MapEntry addNode(@NotNull String parentId, @NotNull ComponentContext context) {
		MapEntry mapEntry = new MapEntry();
		// New rows are blank MapEntry objects appended after the existing ones.
		mapEntries.add(mapEntry);
		return mapEntry;
	}
}
