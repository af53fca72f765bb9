/*
 * Base container for one module item type in the definitions editor. It owns three large-data
 * tables: one for the current module's items, one for search results within chosen modules, and
 * one for results across all modules and every item type. search records which mode is active in
 * searchingAllModules and starts the matching model. doneSearch later stores the results in that
 * model and refreshes its table. render, processSetItem, renderSearchDone and stopSearch pick the
 * items table when the filter form is not set, and otherwise the search table of the current mode.
 * Subclasses supply the items, their column values and the editors that open them.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.search.SearchCriteriaImpl;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.components.table.largedata.TableSupport;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the item class this handler lists. Rows taken from search results are cast to it unchecked.
 */
public abstract class AbstractModuleItemHandler<T> extends AbstractContainer implements ModuleItemHandler {
	private static final Log LOG = LogFactory.getLog(AbstractModuleItemHandler.class);

	private static final String ITEMS_TABLE_ID = "itemList";

	private final ModuleItemType itemType;
	protected final ModuleItemHandlerContainer editorContainer;
	private final String emptyMessageKey;
	private final ModuleItemTableModel<T> itemTableModel;
	protected final LargeDataTable itemTable;
	protected Module module;
	protected final LargeDataTable searchResultsTable;
	private final SearchResultsTableModel<T> searchTableModel;
	private final LargeDataTable allModulesSearchResultsTable;
	private final AllModulesSearchResultsTableModel allModulesSearchTableModel;
	/**
	 * Chooses which search model and table every later call uses. Only search and
	 * processReapplySearch change it.
	 */
	private boolean searchingAllModules;
	/**
	 * Stays null until search runs, and processReapplySearch reads it. search must therefore be
	 * called first.
	 */
	private List<Module> lastSearchModules;

	protected AbstractModuleItemHandler(@NotNull ModuleItemType itemType,
										@NotNull String parentPath,
										@NotNull ModuleItemHandlerContainer editorContainer,
										@NotNull String[] columnNames,
										int timestampColumnIndex) {
		super(itemType.name(), parentPath);

		this.itemType = itemType;
		this.editorContainer = editorContainer;

		// The key is "no" + the type's plural suffix + "InModule". A suffix of "Items" would give
		// "noItemsInModule".
		emptyMessageKey = "no" + itemType.getPluralSuffix() + "InModule";

		itemTableModel = new ModuleItemTableModel<T>(this, columnNames);
		// path is the inherited field the super call sets, so every table is created beneath this
		// container.
		itemTable = new LargeDataTable(path, ITEMS_TABLE_ID);
		configureTable(itemTable, itemTableModel);
		addComponent(itemTable);

		searchTableModel = new SearchResultsTableModel<T>(this, columnNames);
		// SearchResultTable installs its own model and sort column, so only the model-free
		// configureTable overload is applied to it.
		searchResultsTable = new SearchResultTable(path, "searchResults", searchTableModel);
		configureTable(searchResultsTable);
		addComponent(searchResultsTable);

		// -1 means there is no timestamp column. One renderer instance serves both tables that
		// share this handler's columns; the all-modules table does not get it.
		if (timestampColumnIndex != -1) {
			TimestampRenderer renderer = new TimestampRenderer();
			itemTable.setColumnCellRenderer(timestampColumnIndex, renderer);
			searchResultsTable.setColumnCellRenderer(timestampColumnIndex, renderer);
		}

		allModulesSearchTableModel = new AllModulesSearchResultsTableModel(this);
		allModulesSearchResultsTable = new SearchResultTable(path, "allModulesSearchResults", allModulesSearchTableModel);
		configureTable(allModulesSearchResultsTable);
		addComponent(allModulesSearchResultsTable);
	}

	private static void configureTable(LargeDataTable table, TableModel model) {
		TableState state = configureTable(table);
		state.setModel(model);
		// Sorting starts on the first column.
		state.setSortColumn(0);
	}

	private static TableState configureTable(LargeDataTable table) {
		table.setHighlightSelected(false);
		// Row selection calls the client-side DefinitionsTab.entitySelected function.
		table.setOption("onSelect", "DefinitionsTab.entitySelected");
		TableState state = table.getTableState();
		state.setAllowReselection(true);
		TableSupport tableSupport = table.getTableSupport();
		tableSupport.setContainerDivHeight("100%");
		tableSupport.setContainerDivWidth("100%");
		return state;
	}

	@NotNull
	public String getEmptyMessageKey() {
		return emptyMessageKey;
	}

	@Nullable
	public Module getModule() {
		return module;
	}

	public void search(@NotNull List<Module> modules, @NotNull ComponentContext componentContext) {
		lastSearchModules = modules;
		ModuleItemsFilterModel model = (ModuleItemsFilterModel) editorContainer.getFilterForm().getModel();
		SearchCriteria.Filter searchFilter = model.getSearchFilter();
		// An empty module list means a search across all modules and every item type
		// (EnumSet.allOf), not only this handler's type.
		if (modules.isEmpty()) {
			searchingAllModules = true;
			SearchCriteria criteria = new SearchCriteriaImpl(EnumSet.allOf(ModuleItemType.class), searchFilter, componentContext.getUserModuleName());
			allModulesSearchTableModel.startSearch(criteria, componentContext);
		} else {
			searchingAllModules = false;
			// The flag is true when more than one module is searched, so 3 modules give true and 1
			// gives false. The table's current columns are passed along with it.
			searchTableModel.modelManyModules(modules.size() != 1, searchResultsTable.getTableState().getColumns());
			SearchCriteria criteria = new SearchCriteriaImpl(EnumSet.of(itemType), searchFilter, componentContext.getUserModuleName());
			searchTableModel.startSearch(criteria, modules, componentContext);
		}
	}

	@ProcessAction("reapplySearch")
	public String processReapplySearch(ActionContext actionContext) {
		// Repeats the mode of the last search, judged by the stored module list rather than the
		// current flag.
		if (lastSearchModules.isEmpty()) {
			searchingAllModules = true;
			allModulesSearchTableModel.reapplySearch(actionContext);
		} else {
			searchingAllModules = false;
			searchTableModel.reapplySearch(actionContext);
		}
		// Requests the "default" part, which renderAsFragment produces.
		actionContext.setPart("default", new Object[0]);
		return path;
	}

	public void doneSearch(@NotNull List<SearchResult> results, @NotNull ComponentContext componentContext) {
		BaseSearchResultsTableModel model;
		Table table;
		// The target is chosen by the flag at delivery time, so results land in whichever mode the
		// most recent search or reapply set.
		if (searchingAllModules) {
			model = allModulesSearchTableModel;
			table = allModulesSearchResultsTable;
		} else {
			model = searchTableModel;
			table = searchResultsTable;
		}
		// Setting the results and refreshing happen under the table's lock, so code synchronizing
		// on that lock sees both changes together.
		synchronized (table.getLockObject()) {
			model.setSearchResults(results);
			try {
				table.getTableState().refreshModel(componentContext);
			} catch (TableModelException e) {
				LOG.error("error refreshing model after setting search results", e);
			}
		}
	}

	/**
	 * Without a filter set, this is false even if an earlier search left results.
	 */
	public boolean hasSearchResultItems() {
		if (isFilterSet()) {
			return !getSearchResults().isEmpty();
		}
		return false;
	}

	@NotNull
	public List<SearchResult> getSearchResults() {
		// The list comes from the model of the current mode.
		if (searchingAllModules) {
			return allModulesSearchTableModel.getSearchResults();
		}
		return searchTableModel.getSearchResults();
	}

	@NotNull
	public ModuleItemType getItemType() {
		return itemType;
	}

	public void setModule(@Nullable Module module) {
		this.module = module;
	}

	@NotNull
	public abstract Collection<T> getItems(@NotNull ComponentContext componentContext);

	public int getIdColumnIndex() {
		// -1 is the default, and subclasses override it.
		return -1;
	}

	@Nullable
	public abstract Object getColumnValue(@NotNull ComponentContext componentContext, @NotNull T item, int column);

	public void render(@NotNull RenderContext renderContext) throws IOException {
		Writer scriptOut = renderContext.getScriptOut();
		// Tells the page which item type is showing through the global currentType.
		scriptOut.append("window.currentType = '").append(itemType.name()).append("';\n");
		// Each render clears the selection and scrolls back to the top of the table it shows.
		if (isFilterSet()) {
			if (searchingAllModules) {
				allModulesSearchResultsTable.getTableState().getTableSelectionModel().clearSelection();
				allModulesSearchResultsTable.getTableState().getScrollBarState().setFirstVisibleRow(0);
				allModulesSearchResultsTable.render(renderContext);
			} else {
				searchResultsTable.getTableState().getTableSelectionModel().clearSelection();
				searchResultsTable.getTableState().getScrollBarState().setFirstVisibleRow(0);
				searchResultsTable.render(renderContext);
			}
		} else {
			itemTable.getTableState().getTableSelectionModel().clearSelection();
			itemTable.getTableState().getScrollBarState().setFirstVisibleRow(0);
			itemTable.render(renderContext);
		}
	}

	private boolean isFilterSet() {
		return editorContainer.getFilterForm().getModel().isSet();
	}

	@RenderPart("default")
	public void renderAsFragment(@NotNull FragmentContext fragmentContext) throws IOException {
		render(fragmentContext);
		// Emits the script collected during render into the fragment's output.
		RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
	}

	@ProcessAction("setItem")
	public String processSetItem(@NotNull ActionContext actionContext) throws IOException {
		// A missing or non-numeric "index" parameter makes parseInt throw NumberFormatException.
		int rowIndex = Integer.parseInt(actionContext.getParameter("index"));
		Object moduleItem = null;
		Module moduleOfItem = null;
		// The row index is read against the same table render shows, using the same filter and
		// mode tests.
		if (isFilterSet()) {
			SearchResult searchResult;
			if (searchingAllModules) {
				searchResult = allModulesSearchTableModel.getRowAt(rowIndex);
			} else {
				searchResult = searchTableModel.getRowAt(rowIndex);
			}
			// A null row leaves moduleItem null, so no tab is opened or focused.
			if (searchResult != null) {
				moduleItem = searchResult.getItem();
				moduleOfItem = searchResult.getItemModule();
			}
		} else {
			moduleItem = itemTableModel.getRowAt(rowIndex);
			// Rows of the items table belong to the current module.
			moduleOfItem = module;
		}
		if (moduleItem != null) {
			// If an editor for this item is already open, it is focused instead of opening
			// another.
			ModuleItemEditor editor = editorContainer.getEditorForItem(moduleOfItem, moduleItem);
			if (editor != null) {
				editorContainer.setCurrentTab(editor);
			} else if (searchingAllModules) {
				editorContainer.createEditorTab(moduleItem, moduleOfItem, actionContext);
			} else {
				// Otherwise this handler builds the editor for its own item type under a fresh tab
				// id.
				String editorId = editorContainer.getNextTabId();
				@SuppressWarnings({"unchecked"})
				T item = (T) moduleItem;
				editor = createEditorForItem(actionContext, editorId, item);
				editorContainer.addTab(editor, false);
			}
		}
		// The editor container's path is returned, not this handler's.
		return editorContainer.getPath();
	}

	@RenderPart("searchDone")
	public void renderSearchDone(FragmentContext fragmentContext) {
		boolean done;
		if (isFilterSet()) {
			if (searchingAllModules) {
				done = allModulesSearchTableModel.isSearchDone();
			} else {
				done = searchTableModel.isSearchDone();
			}
		} else {
			// With no filter the items table is showing and no search runs, so the reply is always
			// done.
			done = true;
		}
		StringBuilder sb = new StringBuilder(64);
		// The header value reads, for example, {"done":false} while a search is still running.
		sb.append("{\"done\":").append(done).append("}");
		fragmentContext.addHeader("X-JSON", sb.toString());
	}

	@ProcessAction("stopSearch")
	public void processStopSearch(ActionContext actionContext) {
		stopSearch();
	}

	public void stopSearch() {
		// Nothing is stopped when no filter is set.
		if (isFilterSet()) {
			if (searchingAllModules) {
				allModulesSearchTableModel.stopSearch();
			} else {
				searchTableModel.stopSearch();
			}
		}
	}

	public ModuleItemEditor createEditor(ActionContext actionContext, @NotNull String editorId, @NotNull Object item) {
		// item must be a T. A wrong type passes here and fails later inside the subclass with
		// ClassCastException.
		@SuppressWarnings({"unchecked"})
		T tmp = (T) item;
		return createEditorForItem(actionContext, editorId, tmp);
	}

	@NotNull
	protected abstract ModuleItemEditor createEditorForItem(ActionContext actionContext, @NotNull String editorId, @NotNull T item);

	private static class SearchResultTable extends LargeDataTable {
		/**
		 * Clicking the busy image calls the client-side DefinitionsTab.stopSearch function.
		 */
		private static final String[][] RUNNING_ATTRS = new String[][]{{"onclick", "DefinitionsTab.stopSearch()"}};

		private final BaseSearchResultsTableModel model;

		private SearchResultTable(String parentPath, @NotNull String id, BaseSearchResultsTableModel model) {
			super(parentPath, id);
			this.model = model;
			LargeDataTableState state = getTableState();
			state.setModel(model);
			state.setSortColumn(0);
		}

		protected void renderEmptyMessage(@NotNull RenderContext renderContext) throws IOException {
			// While a search is running, a 12 by 12 busy image that stops the search on click is
			// shown instead of the empty message.
			if (model.isSearchDone()) {
				super.renderEmptyMessage(renderContext);
			} else {
				Writer out = renderContext.getOut();
				String contextPath = renderContext.getContextPath();
				String themePath = renderContext.getTheme().getRequestUrl();
				Locale locale = renderContext.getLocale();
				RenderUtils.renderImage(out, contextPath, Constants.I18N, locale, themePath + "/images/busy/medium.gif", "stop", null, "12", "12", RUNNING_ATTRS);
			}
		}
	}
}
