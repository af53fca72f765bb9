/*
 * Provides a help search box that runs a background search and shows its results in a sortable
 * table. processApply stores the typed query, stops any running search and queues a new one, while
 * processClearField resets the query and drops the process. render writes the input field and,
 * once a real query has replaced the localized placeholder, rebuilds the model from the process
 * results and renders the table or a no-result message. renderSearchDone answers polling requests,
 * reporting progress in an X-JSON header and re-rendering the table when results changed or the
 * search finished. The value, process and model fields are the state these calls share.
 */
package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.help.JavaHelpManager;
import com.raldaro.wcf.help.SearchItem;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Alignment;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.SortOrder;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.search.SearchManager;
import com.raldaro.wcf.portal.search.SearchProcess;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.task.QueueType;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SearchHelp extends AbstractContainer {
	/**
	 * One service instance per class, used by processApply to queue search processes.
	 */
	protected static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);
	/**
	 * Also the prefix of the hidden span ids written by the cell renderer, so both uses change
	 * together.
	 */
	private static final String RESULT_TABLE_ID = "helpSearchTable";
	private Table searchTable;
	private SearchHelpTableModel model;
	/**
	 * Empty means no query; render replaces empty or null with the localized placeholder and
	 * compares against it to decide whether results are shown.
	 */
	private String value = "";
	private SearchProcess process;

	public SearchHelp(String id, String parentPath) {
		super(id, parentPath);

		model = new SearchHelpTableModel();
		searchTable = new Table(path, RESULT_TABLE_ID);

		// setup table state
        TableState tableState = searchTable.getTableState();
		
        // set model
        tableState.setModel(model);
        // Column 1 is the model's "hits" column; sorting it descending puts the entries with most
        // hits first.
        tableState.getColumns().get(1).setSortOrder(SortOrder.DESCENDING);
        // enable sorting, sort cells
        tableState.setCurrentSortOrder(SortOrder.DESCENDING);
        tableState.setSortColumn(1);
        tableState.setSpanSortedCells(true);
        tableState.setAllowReselection(true);
        tableState.setColorGroupSortedCells(true);
        // enable alternating row formatting
        tableState.setEnableAlternateRowBackgroundColor(true);
        // Names the client-side handler called when a row is selected.
        searchTable.setOption("onSelect", "Help.entitySelected");

        // default cell alignment
        Alignment cellAlignment = new Alignment();
        cellAlignment.setHorizontal("left");
        cellAlignment.setVertical("top");
        tableState.setCellAlignment(cellAlignment);
        
        // second column alignment
        cellAlignment = new Alignment();
        cellAlignment.setHorizontal("center");
        cellAlignment.setVertical("top");
        tableState.getColumns().get(1).setCellAlignment(cellAlignment);
        // Replaces the default renderer so column 0 cells get a hidden span carrying the result's
        // file or alias.
        SearchTableCellRenderer cr = new SearchTableCellRenderer();
		searchTable.setDefaultCellRenderer(cr);
		
		addComponent(searchTable);
	}

	public void render(@NotNull RenderContext renderContext) throws IOException {

		Writer out = renderContext.getOut();
		Locale locale = renderContext.getLocale();

		String searchCtx = Constants.I18N.getString(locale, "search");
		if (StringUtils.isEmpty(value)) {
			value = searchCtx;
		}

		// The query is user input from the searchValue parameter, so it is HTML-escaped; the
		// element id is the guid plus "searchHelp", the same id handed to the Help script below.
		out.append("<div style=\"padding: 3px 5px 0px 0px\"><input class=\"searchField\" autocomplete=\"off\" type=\"text\" ").append("id=\"")
				.append(guid).append("searchHelp").append("\" ").append("name=\"searchValue\" ").append("size=\"1\" ").append("value=\"")
				.append(StringEscapeUtils.escapeHtml(value)).append("\"")
				.append("/>");

		out.append("<div");

		// A query equal to the placeholder text is treated as no query, and only an empty hidden
		// container is written.
		if (!value.equals(searchCtx)) {
			out.append(">");
			updateModel(renderContext);
			if (model.getRowCount(renderContext) > 0) {
				searchTable.render(renderContext);
			} else {
				out.append(Constants.I18N.getHtmlString(renderContext.getLocale(), "noSearchResult"));
			}
		} else {
			out.append(" style=\"display: none;\">");
		}
		out.append("</div></div>");
		// Passes the input id, this component's path and the placeholder (escaped for a JavaScript
		// string) to the client-side Help object.
		renderContext.getScriptOut().append("new Help('").append(guid).append("searchHelp', '").append(path).append("', {simpleHint: \"").append(
				StringEscapeUtils.escapeJavaScript(searchCtx)).append("\"});\n");
	}

	@ProcessAction("apply")
	public String processApply(@NotNull ActionContext actionContext) throws IOException {
		// A missing parameter leaves value null, starts no search and keeps the old process;
		// render later treats null like empty.
		value = actionContext.getParameter("searchValue");
		if (value != null) {
			// The old search is stopped before being replaced, so only the newest process feeds
			// the model.
			stopProcess();
			process = SearchManager.createSearchProcess(actionContext, "wcf.onlineHelpSearch");
			// start search
			assert process != null;
			// Queued in the session queue of the current sub-session.
			TASK_MANAGER_SERVICE.start(process, actionContext.getSubSessionId(), QueueType.session, 0);
		}
		return null;
	}

	@ProcessAction("clear")
	public void processClearField(@NotNull ActionContext actionContext) throws IOException {
		// Clearing the query makes render show the placeholder and hide the results container.
		value = "";
		stopProcess();
		process = null;
	}

	private void stopProcess() {
		if (process != null) {
			process.stop();
		}
	}

	@RenderPart("searchDone")
	public void renderSearchDone(@NotNull FragmentContext fragmentContext) throws IOException {
		// With no process, allDone is false and hasNewData is true, giving {"allDone":false,
		// "hasNewData":true}, so the body is re-rendered from an empty model as the no-result
		// message.
		boolean allDone = process != null && process.getSearchProvider().isSearchDone();
		boolean hasNewData = process == null || process.getSearchProvider().hasNewData();
		StringBuilder sb = new StringBuilder(64);
		sb.append("{\"allDone\":").append(allDone)
				.append(", \"hasNewData\":").append(hasNewData)
				.append("}");
		fragmentContext.addHeader("X-JSON", sb.toString());
		// When the search is still running with nothing new, only the header is sent and the body
		// stays empty.
		if (allDone || hasNewData) {
			updateModel(fragmentContext);
			Writer out = fragmentContext.getOut();
			Locale locale = fragmentContext.getLocale();
			if (model.getRowCount(fragmentContext) > 0) {
				searchTable.render(fragmentContext);
				// A fragment is not a full page, so the table's collected scripts and styles are
				// written inline after it.
				RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
				RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
			} else {
				out.append(Constants.I18N.getHtmlString(locale, "noSearchResult"));
			}
		}
	}
	
	private void updateModel(@NotNull ComponentContext componentContext) throws IOException {
		// Clearing first keeps repeated renders and polls from adding the same results twice.
		model.clearItems();
		if (process != null) {
			// Results are fetched for the time range held by the current context.
			SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
			model.addItems(process.getSearchProvider().getResults(timeRange,false));
		}
	}
	
	/**
	 * For column 0 writes a hidden span with id helpSearchTable_<row>_column0 (row 3 gives
	 * helpSearchTable_3_column0), holding the item's target as node-id and its alias id or escaped
	 * filename as text, then renders the cell normally.
	 */
	private static class SearchTableCellRenderer extends DefaultCellRenderer {
		@Override
		public void render(@NotNull Table table, Object object, @NotNull Appendable out,
				@NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
			
			{
			if(column == 0){
		// The row index is looked up in the original, unsorted model.
		SearchHelpTableModel model = (SearchHelpTableModel) table.getTableState().getOriginalModel();
		SearchItem item = model.getRow(row);
		String target = model.getTarget(item);
		if (item != null) {
			out.append("<span style=\"display: none\" id=\"")
			.append(RESULT_TABLE_ID + "_" + row + "_column" + column);
			String aliasId = null;
			if( target != null){
				
				// The alias id is looked up with the "video|" prefix; when found it replaces the
				// filename as the span text.
				aliasId = JavaHelpManager.getAliasId(target, "video|");
				out.append("\" node-id=\"")
				.append(target);
			}
			out.append("\">");
			String url=item.getFilename();
			if (url != null) {
				out.append(aliasId!=null ? aliasId : StringEscapeUtils.escapeHtml(url));
			} else {
				// A non-breaking space keeps the span non-empty when the item has no filename.
				out.append("&nbsp;");
			}
			out.append("</span>");
		}
			}
			// Every column, including column 0 after its span, gets the default cell rendering.
			super.render(table, object, out, renderContext, row, column, renderConfig);	
			}
		}		
	}
}
