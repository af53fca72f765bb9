package com.raldaro.wcf.core.module.index;

import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In this index implementation the list keys of a data object must all have
 * the same number of items. The i-th item of each list key, together with the
 * values of the non-list keys, forms one tuple, and the data object is put in
 * the set under each of its tuples.
 */
public class TupleIndex<T extends DataObject> extends Index<T> {
	private static final Log LOG = LogFactory.getLog(TupleIndex.class);

	/**
	 * @param id
	 *            an identifier that uniquely identifies the index
	 * @param type
	 *            the type of the data objects being indexed
	 * @param path
	 *            the path in which the objects are put in the index
	 * @param condition
	 *            the conditions that decide whether an object is to be added
	 *            into this index or not
	 * @param duplicateKeyHandler
	 *            the handler used to decide if a new object must replace the
	 *            previous one if they have the same key, or {@code null} to
	 *            allow duplicate keys
	 * @param keys
	 *            the keys for the index, represented as paths on the data
	 *            objects
	 */
	public TupleIndex(final @NotNull String id, final @NotNull Type type, final @NotNull String path, final @Nullable Condition condition, final @Nullable DuplicateKeyHandler duplicateKeyHandler,
	                  final @NotNull String... keys) {
		super(id, type, path, condition, duplicateKeyHandler, keys);
	}

	/**
	 * @param id
	 *            an identifier that uniquely identifies the index
	 * @param type
	 *            the type of the data objects being indexed
	 * @param path
	 *            the path in which the objects are put in the index
	 * @param condition
	 *            the conditions that decide whether an object is to be added
	 *            into this index or not
	 * @param keys
	 *            the keys for the index, represented as paths on the data
	 *            objects
	 */
	public TupleIndex(final @NotNull String id, final @NotNull Type type, final @NotNull String path, final @NotNull Condition condition, final @NotNull String... keys) {
		super(id, type, path, condition, keys);
	}

	/**
	 * @param id
	 *            an identifier that uniquely identifies the index
	 * @param type
	 *            the type of the data objects being indexed
	 * @param path
	 *            the path in which the objects are put in the index
	 * @param keys
	 *            the keys for the index, represented as paths on the data
	 *            objects
	 */
	public TupleIndex(final @NotNull String id, final @NotNull Type type, final @NotNull String path, final @NotNull String... keys) {
		super(id, type, path, keys);
	}

	/**
	 * Zips list keys instead of crossing them. E.g. keys a = [1, 2], b = [x, y] and c = 7 give
	 * items[1][x][7] and items[2][y][7], not four sets.
	 */
	@Override
	protected @NotNull List<Set<DataObject>> getSets(final @NotNull DataObject dataObject, final @NotNull SpecificTimeRange liveTimeRange) {
		// Calculate elements for all tuples
		@SuppressWarnings("unchecked")
		final List<?>[] tuples = new List[keys.length];
		// Stays -1 until the first non-null list key sets the tuple count.
		int count = -1;
		for (int level = 0; level < keys.length; level++) {
			if (keyIsList[level]) {
				// Items
				final List<?> list = (List<?>)evaluatePath(level, dataObject, liveTimeRange);
				if (list != null) {
					if (count == -1) {
						count = list.size();
					} else if (count != list.size()) {
						// With lists of different lengths, the object is logged and put into no
						// set.
						LOG.warn("Trying to add invalid object " + dataObject.getLabel(Locale.ROOT, liveTimeRange) + " to index " + id + ": number of items in key " + keys[level] + " ("
						         + list.size() + ") different from previous keys (" + count + ")");
						// Skip
						count = 0;
						break;
					}
					tuples[level] = list;
				}
			}
		}
		// Nothing to add
		if (count <= 0) {
			// Reached on an empty list, a length mismatch, or when no list key gave a list (count
			// still -1).
			return Collections.emptyList();
		}
		// Scalar keys are evaluated only after the count check, so skipped objects never evaluate
		// them.
		for (int level = 0; level < keys.length; level++) {
			if (!keyIsList[level] || tuples[level] == null) {
				// Constants must be repeated for each tuple
				tuples[level] = Collections.nCopies(count, evaluatePath(level, dataObject, liveTimeRange));
			}
		}

		// Put items into sets
		final int last = keys.length - 1;
		final List<Set<DataObject>> sets = new ArrayList<Set<DataObject>>();
		for (int i = 0; i < count; i++) {
			// Each tuple walks its own path from the root, creating missing levels.
			Map<Object, Object> map = items;
			// Get to the item for last-1
			for (int level = 0; level < last; level++) {
				map = getMapForKey(tuples[level].get(i), map);
			}
			sets.add(getSetForKey(tuples[last].get(i), map));
		}
		return sets;
	}

}
