package com.raldaro.forge.ui.views.atomic.table;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.data.KeyedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableSupport {
	private static final Log LOG = LogFactory.getLog(TableSupport.class);

    static final Type GANTT_CHART_COLUMN_TYPE =
    		        (Type) NameRegistry.getObject("forge.ui.views.table.GanttChartColumn");
    private static final Type LARGE_TABLE_COLUMN_STRUCTURE_TYPE =
                            (Type) NameRegistry.getObject("forge.ui.views.table.LargeDataColumn");
	private static final Type TREE_COLUMN_STRUCTURE_TYPE =
	                        (Type) NameRegistry.getObject("forge.ui.views.treetable.ColumnStructure");

	/** the column that provides the data for the sort order */
	protected int sortColumn = -1;

	/** sort order */
	protected KeyedObject sortOrder = SortOrder.ASCENDING;
	
	/** helper maps */
	private Map<String, Structure> groupsMap;
	private Map<String, Structure> columnsMap;

    /** the column elements (columns or groups) that have no parent */
    private final List<ColumnElement> topLevelElements = new ArrayList<ColumnElement>();
    
    /** all column elements (columns and groups) by id */
    private final LinkedHashMap<String, ColumnElement> allColumnElements = new LinkedHashMap<String, ColumnElement>();

    /** the leaf columns */
    private final List<BaseLeafColumn> leafColumns = new ArrayList<BaseLeafColumn>();
    
	public static KeyedObject getOppositeSortOrder(@NotNull KeyedObject so) {
		// Any value other than ASCENDING, including DESCENDING, maps to ASCENDING.
		return so == SortOrder.ASCENDING ? SortOrder.DESCENDING : SortOrder.ASCENDING;
	}

    /**
     * @param column - the column from which the current sort order is taken
     * @return true if this is a new sort column
     */
	public boolean setSortColumn(int column) {
		// -1 is the initial "no sort column" value; the return tells the caller whether a re-sort
		// is needed.
		if (sortColumn != column) {
			sortColumn = column;
			return true;
		}
		return false;
	}

	/**
	 * @return true if a new sort order is set
	 */
	public boolean setSortOrder(@NotNull KeyedObject newSortOrder) {
		// Compared by identity, so only the same KeyedObject instance counts as unchanged.
		if (sortOrder != newSortOrder) {
			sortOrder = newSortOrder;
			return true;
		}
		return false;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	@NotNull
	public KeyedObject getSortOrder() {
		return sortOrder;
	}

	/**
	 * @return true if there are not null headers
	 */
	public boolean hasNonNullHeaders(@NotNull ColumnElement columnElement) {
        // A leaf has no children, so this always returns false for it.
        List<? extends ColumnElement> kids = getChildColumnElements(columnElement);

        boolean hasHeaders = false;
        for (ColumnElement kid : kids) {
            hasHeaders |= kid.hasHeader();
            if (hasHeaders) {
                break;
            }
        }
        return hasHeaders;
    }

    /**
     *
     * @return the max depth of the groups so we know how many rows there are
     */
    public int getHeaderRowsCount() {
        return getHeaderRowCount(getTopLevelElements());
    }

    /**
     * @return - the max depth of the groups so we know how many rows there are
     */
    private int getHeaderRowCount(@NotNull List<? extends ColumnElement> testColumns) {
        int deepestLevel = 0;
        for (ColumnElement testColumn : testColumns) {
            int currentLevel = 0;
            if (testColumn.hasHeader()) {
                currentLevel++;
            }

            List<? extends ColumnElement> kids = getChildColumnElements(testColumn);

            currentLevel += getHeaderRowCount(kids);
            if (deepestLevel < currentLevel) {
                deepestLevel = currentLevel;
            }
        }
        return deepestLevel;
    }

	/**
	 * @return the children of a container column, otherwise an empty list
	 */
	public List<? extends ColumnElement> getChildColumnElements(@NotNull ColumnElement columnElement) {
		List<? extends ColumnElement> kids = Collections.emptyList();
		if (columnElement instanceof ContainerColumn) {
			ContainerColumn g = (ContainerColumn) columnElement;
            kids = g.getChildren();
		}
		return kids;
	}

    /**
     * @return - the number of leaf columns this column spans
     */
    public int getSpanColumnCount(@NotNull ColumnElement testColumn) {
        int count = 0;
        List<? extends ColumnElement> kids = getChildColumnElements(testColumn);

        if (kids.isEmpty()) {
            count++;
        } else {
            for (ColumnElement kid : kids) {
                count += getSpanColumnCount(kid);
            }
        }
        return count;
    }

    /**
     * @return the elements for a particular "row" so we can properly place them.
     */
	@NotNull
    public List<ColumnElement> getColumnElements(int passRow) {
        return getColumnElements(passRow, 0, getTopLevelElements());
    }

    /**
     * @return the elements for a particular "row" so we can properly place them.
     */
    @NotNull
    private List<ColumnElement> getColumnElements(int passRow, int currentRow, @NotNull List<? extends ColumnElement> testColumns) {

        List<ColumnElement> returnList = new ArrayList<ColumnElement>();

        // Row 0 is the top level; each recursion step goes one level down into the children of
        // every element.
        if (currentRow == passRow) {
            // we only want to return the elements of this "row".
            // if none of them has a header, the row yields no elements.
            List<ColumnElement> tmpList = new ArrayList<ColumnElement>();
            for (ColumnElement testColumn : testColumns) {
                if (testColumn.hasHeader()) {
                    tmpList.add(testColumn);
                    break;
                }
            }

            // a column with a header was found in this row, so all elements of the row are returned.
            if (!tmpList.isEmpty()) {
                tmpList.clear();
                for (ColumnElement testColumn : testColumns) {
                    tmpList.add(testColumn);
                }
            }
            returnList.addAll(tmpList);
            return returnList;
        }

        for (ColumnElement testColumn : testColumns) {
            List<? extends ColumnElement> kids = getChildColumnElements(testColumn);
            List<ColumnElement> requestedColumns = getColumnElements(passRow, currentRow + 1, kids);
            returnList.addAll(requestedColumns);
        }

        return returnList;
    }

    /**
     * @param columnElement a column or group
     * @return the SubColumns of this group... will recurse until all the subs are columns
     */
	@NotNull
    public List<BaseLeafColumn> getLeafSubColumns(@NotNull ColumnElement columnElement) {

        if (columnElement instanceof BaseLeafColumn) {
            return Collections.singletonList((BaseLeafColumn)columnElement);
        } else {

            List<BaseLeafColumn> results = new ArrayList<BaseLeafColumn>();
            List<? extends ColumnElement> cols = getChildColumnElements(columnElement);
            for (ColumnElement col : cols) {
                results.addAll(getLeafSubColumns(col));
            }
            return results;
        }
    }

    /**
     * @return true if the function passed is constant
     */
	public static boolean isConstant(@NotNull TypedObject function) {
		// The function's first type argument decides: its type having no type arguments of its own
		// means constant. A type with no arguments makes get(0) throw.
		return function.getType().getTypeArguments().get(0).getType().getTypeArguments().isEmpty();
	}

	/**
	 * builds the tree of ColumnElements based on three lists: the top level order of columns/groups
	 * and two lists of available groups and columns.
     * The algorithm is as follows:
     * the information about all groups and columns is put in two separate maps.
     * initColumns walks through the top level list. the items that are found in the groups map are removed from the groups map
     * and instantiated as a ContainerColumn.
     * depending on how the items order list is initialized (for that specific group) the instantiation will stop in the first place
     * where it cannot find the instantiation further through the referenced items; in other words,
     * if the columns referenced by the group are not in the columns list it will have no children.
     * if it will map a simple table column this will result in a PlainTableColumn.
	 * @param topColumnOrder - list of IDs of the top level order
	 * @param groups - list of groups
	 * @param columns - list of columns
	 */
	public void initColumns(@Nullable List<String> topColumnOrder,
			@NotNull List<Structure> groups,
			@NotNull List<Structure> columns) {

        allColumnElements.clear();
        topLevelElements.clear();
        leafColumns.clear();

		// Keys are trimmed ids; for duplicate ids the later structure replaces the earlier one.
		groupsMap = new LinkedHashMap<String, Structure>();
		for (Structure wdo : groups) {
			String grId = StringUtils.trimToEmpty((String) wdo.get("id"));
			groupsMap.put(grId, wdo);
		}

		columnsMap = new LinkedHashMap<String, Structure>();
		for (Structure wdo : columns) {
			String cId = StringUtils.trimToEmpty((String) wdo.get("id"));
			columnsMap.put(cId, wdo);
		}

		// process the top level columns
		createColumnElements(topColumnOrder, null);

        // if there are any more groups, let's process them to see if they should be added
        // under an existing parent.
        if ( ! groupsMap.isEmpty() ) {
            for (Structure wdo : groups) {
                String grId = StringUtils.trimToEmpty((String) wdo.get("id"));
                assert grId != null;

                if (groupsMap.containsKey(grId)) {
                    groupsMap.remove(grId);
                    ContainerColumn colElement = new ContainerColumn(grId, null, wdo);
                    allColumnElements.put(grId, colElement);
                    List<String> columnOrderList = (List<String>) wdo.get("columnOrder");
                    createColumnElements(columnOrderList, colElement);
                }
            }
        }

        // if there are any additional or more columns, let's process them to see if they should be added
        // under an existing parent, or defaulted to the top.
        if ( ! columnsMap.isEmpty() ) {
            for (Structure wdo : columns) {
                String colId = StringUtils.trimToEmpty((String) wdo.get("id"));
                assert colId != null;

                if (columnsMap.containsKey(colId)) {
                    // if this is a single column like this now, let's add it to the top.
                    List<String> columnOrderList = Collections.singletonList(colId);
                    createColumnElements(columnOrderList, null);
                }
            }
        }
        //once all columns were loaded, the elements without a parent become the top level elements
        for (ColumnElement o : allColumnElements.values()) {
            if (o.getParent() == null) {
                topLevelElements.add(o);
            }
        }

        //remove the groups that do not contain any leaf column
		Set<String> emptyGroups = new HashSet<String>();
		for (ColumnElement element : allColumnElements.values()) {
			if (!hasLeafElement(element)) {
				emptyGroups.add(element.getId());
			}
		}
		for (String grId : emptyGroups) {
			allColumnElements.remove(grId);
			// Iterating a copy so that removing from topLevelElements does not break the loop.
			List<ColumnElement> tmpList = new ArrayList<ColumnElement>(topLevelElements);
			for (ColumnElement element : tmpList) {
				if (grId.equals(element.getId())) {
					topLevelElements.remove(element);
				}
			}
		}

        // validate the parents to make sure we don't have any cycles
		validateCycles(columns);
        validateCycles(groups);

		// Leaves get indexes 0..n-1 in depth-first display order, and leafColumns is filled in
		// that order, so leafColumns.get(i) has index i. For top level [A, G(B, C), D]: A=0, B=1,
		// C=2, D=3.
		assignColumnIndexes(topLevelElements, new MutableInt(0));

		// The helper maps are only valid while initColumns runs.
		groupsMap = null;
		columnsMap = null;
	}

	/** helper - will walk the "parents" to see if we have a cycle in the group structure */
	private void validateCycles(List<Structure> configList) {
		for (Structure configColumn : configList) {
			String configId = (String) configColumn.get("id");
			assert configId != null;
			ColumnElement element = allColumnElements.get(configId);
			// A fresh id set per starting element; revisiting any id on the walk up the parents
			// means a loop.
			Set<String> ids = new HashSet<String>();
			while (element != null) {
				String id = element.getId();
				if (ids.contains(id)) {
					throw new IllegalStateException("cycles detected in the group structure");
				}
				ids.add(id);
				element = element.getParent();
			}
		}
	}

    /**
     * @return the list of column elements that are at the top level
     */
    @NotNull
    public List<ColumnElement> getTopLevelElements() {
        // Returns the live list, which initColumns clears and refills.
        return topLevelElements;
    }

    /**
     * @return the list of columns
     */
    @NotNull
    public List<? extends BaseLeafColumn> getTableColumns() {
        // Returns the live list, ordered by leaf index.
        return leafColumns;
    }

    /**
	 * The keys of the map are the ids of the columns, the values are the ColumnElements.
     * Will throw an exception if the element is not found
	 * @return column element
	 */
    @NotNull
	public ColumnElement getColumnElement(@NotNull String key) {
		ColumnElement configElement = allColumnElements.get(key);
		if (configElement == null) {
			throw new IllegalStateException("Could not find column with id: " + key);
		}
		return configElement;
	}

    /**
     * Looks up a column element by its key.
     * This will not "throw" an exception if the column is not found.
     * @param key this is the key to search for
     * @return null if the column is not found, otherwise the column element
     */
    @Nullable
    public ColumnElement findColumnElement(@NotNull String key) {
        return allColumnElements.get(key);
    }

    /**
     * A group may have been loaded without references into it, so it
     * eventually does not have any children columns.
     * @return true if the element is a leaf or contains a leaf somewhere below it.
     */
	private static boolean hasLeafElement(@NotNull ColumnElement element) {
		return hasLeafElement(element, new HashSet<String>());
	}

	private static boolean hasLeafElement(@NotNull ColumnElement element, @NotNull Set<String> visitedIds) {
		if (element instanceof ContainerColumn) {
			if (!visitedIds.add(element.getId())) {
				return false;
			}
			// Children are checked depth-first; one leaf anywhere below is enough to keep the
			// group.
			List<ColumnElement> childs = ((ContainerColumn) element).getChildren();
			for (ColumnElement child : childs) {
				if (hasLeafElement(child, visitedIds)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * walks recursively on the tree, assigns indexes to the leaf columns and collects them
	 * @param totalColumnIndex index for all the leaf elements
	 */
	private void assignColumnIndexes(@NotNull List<ColumnElement> elements, @NotNull MutableInt totalColumnIndex) {
		for (Object columnElement : elements) {
			if (columnElement instanceof BaseLeafColumn) {
                BaseLeafColumn leaf = (BaseLeafColumn)columnElement;
				leaf.setIndex(totalColumnIndex.intValue());
				totalColumnIndex.increment();
                leafColumns.add(leaf);
			} else {
				assignColumnIndexes(((ContainerColumn) columnElement).getChildren(), totalColumnIndex);
			}
		}
	}

	/**
	 * @param parentGroup - parent group if not null adds newly created elements to the parentGroup
	 * @param columnOrderIDs - IDs of the columns to be loaded, could be either columns or groups, or "normal" columns
	 */
	private void createColumnElements(@Nullable List<String> columnOrderIDs, @Nullable ContainerColumn parentGroup) {
		// A missing order list means no children are created for the group; a null top-level order
		// only leaves every element to the later passes.
		if (columnOrderIDs == null) return;
		for (String cid : columnOrderIDs) {

			String colId = StringUtils.trimToEmpty(cid);
			Structure wdo = groupsMap.get(colId);

			if (wdo != null) {
				// Each configuration is removed before it is instantiated or recursed into, so it
				// is built at most once. A second reference to the same id, including a group
				// listing itself, takes the branch below and is re-parented instead of recursing
				// forever.
				groupsMap.remove(colId);
				ContainerColumn gr = new ContainerColumn(colId, parentGroup, wdo);
				allColumnElements.put(colId, gr);

				@SuppressWarnings("unchecked")
				List<String> columnOrderList = (List<String>) wdo.get("columnOrder");
				createColumnElements(columnOrderList, gr);
			} else {
				wdo = columnsMap.get(colId);
				if (wdo != null) {
					columnsMap.remove(colId);
					createColumnElement(parentGroup, colId, wdo);
				} else {
					// element has to exist since we should not ask for it otherwise
					ColumnElement element = allColumnElements.get(colId);

					if (element == null) {
						// if this is part of a group we will throw
						if (parentGroup != null) {
							throw new IllegalStateException("Failed to look up configuration for column: '" + colId + "'");
						} else {

                            // if this was a top-level item that was not found, let's put a warning and move on
							LOG.warn("Failed to look up configuration for column: '" + colId + "'");
						}
					}

					// When a top-level id was not found, element is null here, but parentGroup is
					// null too, so nothing is dereferenced.
					if (parentGroup != null) {
						element.setParentGroup(parentGroup);
						parentGroup.addChild(element);
					}
				}
			}
		}
	}

	private void createColumnElement(@Nullable ContainerColumn parentGroup, @NotNull String colId, @NotNull Structure wdo) {
		BaseLeafColumn colElement;
		// Order matters: Gantt subtypes win first. The tree column type matches only by equality,
		// not subtypes, while the large-data type also accepts subtypes. Anything else becomes a
		// plain column.
		if (GANTT_CHART_COLUMN_TYPE.isAssignableFrom(wdo.getType())) {
			colElement = new GanttChartColumn(colId, parentGroup, wdo);
		} else if (TREE_COLUMN_STRUCTURE_TYPE.equals(wdo.getType())) {
		    colElement = new LargeTableColumn(colId, parentGroup, wdo);
		} else if (LARGE_TABLE_COLUMN_STRUCTURE_TYPE.isAssignableFrom(wdo.getType())) {
		    colElement = new LargeTableColumn(colId, parentGroup, wdo);
		} else {
			colElement = new PlainTableColumn(colId, parentGroup, wdo);
		}
		allColumnElements.put(colId, colElement);
	}
}
