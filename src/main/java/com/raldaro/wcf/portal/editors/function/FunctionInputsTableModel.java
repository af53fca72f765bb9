/*
 * Keeps an ordered, editable list of function input definitions as the rows of a tree-table, with
 * a blank column followed by name, data type and list-flag columns. Each row is an Entry wrapping
 * a TypedInput. Edits never change an input in place: updateField builds a new FunctionInput from
 * the old values plus the changed one and puts it in a new Entry at the same index. getInputs
 * turns the rows back into a name-keyed map in row order, logging unnamed and duplicate names to a
 * LogBuffer. The base class reaches the same list through the getNode, getNodeIndex, deleteNode,
 * getRootChildren and addNode hooks.
 */
package com.raldaro.wcf.portal.editors.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.function.FunctionInput;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.models.IndexedListTreeTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FunctionInputsTableModel extends IndexedListTreeTableModel<FunctionInputsTableModel.Entry> {
	static final String NAME = "name";
	static final String LIST = "list";
	static final String DATA_TYPE = "dataType";

	private static final Log LOG = LogFactory.getLog(FunctionInputsTableModel.class);

	/**
	 * The array order matches the column indexes in getValueAt: 0 is blank, 1 is name, 2 is data
	 * type, 3 is list.
	 */
	private static final String[] COLUMN_NAMES = new String[] {"", NAME, DATA_TYPE, LIST};

	/**
	 * List order is the display order. Indexes into it are what updateField and deleteNode
	 * receive.
	 */
	private final List<Entry> inputs;

	FunctionInputsTableModel() {
		super(COLUMN_NAMES, Constants.I18N, true, true, false);
		this.inputs = new ArrayList<Entry>();
	}

	Map<String, TypedInput> getInputs(LogBuffer log, Locale locale) {
		// LinkedHashMap keeps the map in row order.
		Map<String, TypedInput> inputMap = new LinkedHashMap<String, TypedInput>(inputs.size());
		for (int i = 0; i < inputs.size(); i++) {
			Entry entry = inputs.get(i);
			TypedInput scriptInput = entry.getInput();
			String name = scriptInput.getName();
			// A name counts as missing when it is empty or equals the localized "notNamed"
			// placeholder. The error reports the 1-based row, so the third row logs 3. Such a row
			// is still added to the map under that name.
			if (StringUtils.isEmpty(name) || name.equals(Constants.I18N.getString(locale, "notNamed"))) {
				log.error(Constants.I18N.getString(locale, "functionInputNotNamed", new Object[]{i + 1}));
			}
			// The first row with a name wins, and later ones are only warned about. For example,
			// rows "a", "b", "a" give a map of {a, b} and one warning.
			if (inputMap.containsKey(name)) {
				log.warn(Constants.I18N.getString(locale, "functionInputDupName", new Object[]{name}));
			} else {
				inputMap.put(name, scriptInput);
			}
		}
		return inputMap;
	}

	/**
	 * Replaces every existing row, wrapping each input in a fresh Entry.
	 */
	void setInputs(Collection<TypedInput> inputs) {
		this.inputs.clear();
		for (TypedInput input : inputs) {
			this.inputs.add(new Entry(input));
		}
	}

	void clear() {
		inputs.clear();
	}

	/**
	 * index must address an existing row. The value is a String for name and list and a Type for
	 * data type. Any other field name leaves the row unchanged.
	 */
	void updateField(String field, int index, Object value, @NotNull Locale locale) throws DataSourceException {
		Type type;
		TypedInput input = inputs.get(index).getInput();

		if (NAME.equals(field)) {
			type = input.getValueType();
			// trimToEmpty turns null into "" and strips surrounding spaces. The list flag carries
			// over as true only when it was TriState.TRUE, so any other state becomes false.
			FunctionInput functionInput = new FunctionInput(StringUtils.trimToEmpty((String) value), type, input.getList() == TriState.TRUE);
			inputs.set(index, new Entry(functionInput));
		} else if (DATA_TYPE.equals(field)) {
			FunctionInput element = new FunctionInput(input.getName(), (Type) value, input.getList() == TriState.TRUE);
			inputs.set(index, new Entry(element));
		} else if (LIST.equals(field)) {
			// Boolean.valueOf gives true only for "true" in any case. Null or any other text gives
			// false.
			FunctionInput functionInput = new FunctionInput(input.getName(), input.getValueType(), Boolean.valueOf((String) value));
			inputs.set(index, new Entry(functionInput));
		}
	}

	public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
		if (isAddNode(node)) {
			return "";
		}

		TypedInput input = ((Entry)node).getInput();
		switch (column) {
			case 0:
				return "";
			case 1:
				return input.getName();
			case 2:
				return input.getValueType();
			case 3:
				// Only TriState.TRUE is shown as a checked list flag.
				return input.getList() == TriState.TRUE;
			default:
				// An unknown column is logged and yields null rather than throwing.
				LOG.error("unexpected column: " + column);
				return null;
		}
	}

	protected void deleteNode(int index) {
		inputs.remove(index);
	}

	@Nullable
	protected Entry getNode(int index) {
		return inputs.get(index);
	}

	protected int getNodeIndex(@NotNull Entry node) {
		// Entry does not override equals, so this matches by identity. An Entry replaced by
		// updateField is no longer found.
		return inputs.indexOf(node);
	}

	@NotNull
	protected List<Entry> getRootChildren() {
		// Returns a copy, so the caller cannot reorder or resize the model's list.
		List<Entry> kids = new ArrayList<Entry>(inputs.size());
		kids.addAll(inputs);
		return kids;
	}

	@Nullable
	public Entry addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
		// New rows start as an empty FunctionInput appended at the end.
		Entry entry = new Entry(new FunctionInput());
		inputs.add(entry);
		return entry;
	}

	/**
	 * Gives each row its own identity, which getNodeIndex relies on even when two rows hold equal
	 * inputs.
	 */
	static class Entry {
		private TypedInput input;

		private Entry(@NotNull TypedInput input) {
			this.input = input;
		}

		TypedInput getInput() {
			return input;
		}
	}
}
