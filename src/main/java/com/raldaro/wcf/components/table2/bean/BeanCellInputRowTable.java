/*
 * A row table whose cells edit properties of writable row objects held by BCInputTableModel. In
 * handleAction, custom actions go to the parent class, filter flow actions go to the filter
 * handler, and "updateCellEditValue" stores an in-place edit and then revalidates all cells. Any
 * other action publishes the row and column path under generated context keys and returns the
 * column's editor reaction. processFormInput validates each editable cell's path on its row
 * object. Selection, source value and implicit submit are switched off, and CustomLogic checks at
 * configuration time that each column has a path or value and that paths exist on the row type.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.input.bean.BeanInputComponentSupport;
import com.raldaro.wcf.components.table2.BaseRowTable;
import com.raldaro.wcf.components.table2.TableCustomLogic;
import com.raldaro.wcf.components.table2.TreeConfigTableModel;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.providers.ProviderFromComponentEntity;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.FilterableTableModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BeanCellInputRowTable extends BaseRowTable
{
	public BeanCellInputRowTable(BaseViewComponent.Builder builder)
	{
		super(builder);
	}

	@Override
	protected BCInputTableModel createTableModel()
	{
		// store, validate, handleAction and the renderer all cast getOriginalModel to
		// BCInputTableModel, so this factory must keep returning that type.
		return new BCInputTableModel(this);
	}

	/**
	 * The row index refers to the visible, possibly filtered, model and is mapped back to the
	 * original model before the row object is looked up. A missing writable row, or a column
	 * without a path, adds an ErrorMessage instead of throwing.
	 */
	void store(@Nullable Object value, int row, int column, @NotNull SpecificTimeRange timeRange, @NotNull List<StatusMessage> messages)
	{
		TableModel model = tableState.getModel();
		if (model instanceof FilterableTableModel)
		{
			row = ((FilterableTableModel) model).getOriginalIndex(row);
		}
		BCInputTableModel bcTableModel = (BCInputTableModel) getOriginalModel();
		WritableDataObject rowDO = bcTableModel.getWritableRowDataObject(row);
		if (rowDO == null)
		{
			messages.add(new ErrorMessage("failed to look up writable dataobject from table model"));
		}
		else
		{
			String path = bcTableModel.getPath(column);
			if (path != null)
			{
				rowDO.set(path, value);
			}
			else
			{
				messages.add(new ErrorMessage("editable value is not set for column " + column));
			}
		}
	}

	/**
	 * The row index addresses the original model directly, as processFormInput passes it. Only
	 * editable cells with a path are checked; the row object validates the value at that path for
	 * the time range, and any messages it returns are appended.
	 */
	void validate(int row, int column, @NotNull SpecificTimeRange timeRange, @NotNull List<StatusMessage> messages, @NotNull ComponentContext componentContext)
	{
		BCInputTableModel model = (BCInputTableModel) getOriginalModel();
		WritableDataObject rowDO = model.getWritableRowDataObject(row);
		if (rowDO == null)
		{
			messages.add(new ErrorMessage("failed to look up writable dataobject from table model"));
		}
		else
		{
			boolean editable = model.isEditable(componentContext, column, row);
			if (editable)
			{
				String path = model.getPath(column);
				if (path != null)
				{
					List<StatusMessage> errors = rowDO.validate(path, timeRange);
					if (errors != null && !errors.isEmpty())
					{
						messages.addAll(errors);
					}
				}
			}
		}
	}

	/**
	 * With null messages there is nowhere to report to, so nothing is validated. Otherwise each
	 * row of the original model is checked against each table column; for example, 3 rows and 4
	 * columns make 12 validate calls.
	 */
	@Override
	public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages)
	{

		TreeConfigTableModel model = (TreeConfigTableModel) getOriginalModel();
		SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
		if (messages != null)
		{
			int rowCount = model.getRowCount(componentContext);
			int colCount = getTableState().getColumns().size();
			for (int row = 0; row < rowCount; row++)
			{
				for (int column = 0; column < colCount; column++)
				{
					validate(row, column, timeRange, messages, componentContext);
				}
			}
		}
	}

	@Nullable
	@Override
	public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException
	{
		// Actions on the same table state are serialized by locking on it.
		synchronized (getTableState())
		{
			// Boolean.valueOf gives false for a missing parameter, so a request without
			// "customAction" takes the flow-action route.
			boolean isCustomAction = Boolean.valueOf(actionContext.getParameter("customAction"));
			if (isCustomAction)
			{
				return super.handleAction(actionContext, action);
			}
			else
			{

				String actionName = actionContext.getParameter("FLOW_ACTION");
				if ("filterFlowAction".equals(actionName))
				{
					return handleFilterFlowAction(actionContext);
				}
				else if ("updateCellEditValue".equals(actionName))
				{
					return updateCellEditValue(actionContext);
				}
				else
				{
					BCInputTableModel model = (BCInputTableModel) getOriginalModel();
					// "rowIndex" and "columnIndex" must be integers, or NumberFormatException is
					// thrown. The row index refers to the visible rows and is mapped back to the
					// original model.
					int rowIndex = Integer.parseInt(actionContext.getParameter("rowIndex"));
					TableModel visibleModel = tableState.getModel();
					if (visibleModel instanceof FilterableTableModel)
					{
						rowIndex = ((FilterableTableModel) visibleModel).getOriginalIndex(rowIndex);
					}
					Object rowObject = model.getRowAt(rowIndex);
					// The row object and the column path are published under context keys
					// generated for this view ("editObject" and "editPath"). The path may be null.
					// The returned reaction is the column's "editorReaction", which is null when
					// none is configured; any other kind of value would make the cast throw.
					String contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "editObject");
					actionContext.getContext().put(contextKey, rowObject);
					int columnIndex = Integer.parseInt(actionContext.getParameter("columnIndex"));
					String path = model.getColumns().get(columnIndex).getString("path");
					contextKey = ContextUtils.getKeyForGeneratedContext(getView(), null, "editPath");
					actionContext.getContext().put(contextKey, path);
					return (Reaction) model.getColumns().get(columnIndex).get("editorReaction");
				}
			}
		}
	}

	/**
	 * Stores the value that the editor of a cell edited in place posts ("rowIndex", "columnIndex" and "value") in its
	 * row, then validates the table's cells as processFormInput does; a value that does not parse is not stored. The
	 * messages show as the page's errors, and the views are updated.
	 */
	@NotNull
	private Reaction updateCellEditValue(@NotNull ActionContext actionContext)
	{
		int row = Integer.parseInt(actionContext.getParameter("rowIndex"));
		int column = Integer.parseInt(actionContext.getParameter("columnIndex"));
		// The editor is chosen by the row type at the column path. The assert expects the cell to
		// be inline editable, since getCellEditor returns null otherwise.
		TableCellEditor editor = BeanInputCellTableRenderer.getCellEditor(this, actionContext, row, column);
		assert editor != null;
		List<StatusMessage> messages = new ArrayList<StatusMessage>();
		try
		{
			// A ParseException from reading the editor's value skips both storing and
			// revalidation, so the parse error is the only message.
			store(editor.getValue(actionContext), row, column, TimeRangeUtils.getSpecificTimeRange(actionContext), messages);
			processFormInput(actionContext, messages);
		}
		catch (ParseException e)
		{
			messages.add(new ErrorMessage(e.getMessage()));
		}
		// Messages from store, validation and parsing all become plain page errors, and UPDATE is
		// returned whether or not any errors occurred.
		for (StatusMessage message : messages)
		{
			actionContext.getErrors().add(message.getMessage());
		}
		return BeanInputComponentSupport.UPDATE;
	}

	/**
	 * No per-cell action controls are created for any cell.
	 */
	@Override
	public boolean shouldCreateControl(@NotNull ComponentContext componentContext, @NotNull String actionName, int row, int column)
	{
		return false;
	}

	@Override
	public boolean isSingleSelectionBatchMode()
	{
		return false;
	}

	/**
	 * Selection is turned off for this table: selection actions yield no reaction,
	 * isSingleSelection is null and there is no value from a source.
	 */
	@Override
	@Nullable
	protected Reaction handleSelectionAction(@NotNull ActionContext actionContext)
	{
		return null;
	}

	@Nullable
	@Override
	public Boolean isSingleSelection()
	{
		return null;
	}


	@Override
	@Nullable
	public Object getValueFromSource(@NotNull ComponentContext componentContext)
	{
		return null;
	}

	@Override
	public boolean isAllowImpliciteSubmitButton()
	{
		return false;
	}

	/**
	 * Configuration-time checks for this table. Flow validation is overridden with an empty body,
	 * so flows get no checks here.
	 */
	public static class CustomLogic extends TableCustomLogic
	{
		@Override
		protected boolean isSingleSelection(@NotNull View view, @NotNull ConfigDataObject root)
		{
			return true;
		}

		@Override
		protected void validateFlow(@NotNull Flow flow, @NotNull List<String> errors, @NotNull ComponentContext componentContext)
		{
		}

		/**
		 * After the parent table checks, column paths are checked against the row type. Every
		 * column must set "path" or "value"; the error message names the trimmed column id, which
		 * is empty when the column has none.
		 */
		public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider)
		{
			super.validate(componentEntity, errors, componentContext, provider);
			validatePaths(componentEntity, errors, componentContext);

			Locale locale = componentContext.getLocale();
			ConfigDataObject config = componentEntity.getConfiguration();
			List<ConfigDataObject> cols = config.getList("columns");
			for (ConfigDataObject col : cols)
			{
				if (!col.isSet("path") && !col.isSet("value"))
				{
					errors.add(TABLE_I18N.getString(locale, "pathOrValue", new Object[]{StringUtils.trimToEmpty(col.getString("id"))}));
				}
			}
		}

		/**
		 * The row type comes from the metadata of the "rows" configuration, resolved through a
		 * provider built from the entity itself; when no type is known, no path is checked.
		 */
		private static void validatePaths(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext)
		{
			ContextKeyMetaDataProvider provider = new ProviderFromComponentEntity(componentEntity);
			ConfigDataObject config = componentEntity.getConfiguration();
			ValueMetaData rowsMetaData = DataSupport.getMetaData(config.get("rows"), provider, componentContext);
			Type type = rowsMetaData.getDataObjectType();
			if (type != null)
			{
				Locale locale = componentContext.getLocale();
				List<ConfigDataObject> cols = config.getList("columns");
				for (ConfigDataObject col : cols)
				{
					// Each path that is set is tested on the type, cast to SimpleType. A failure
					// reports the path, the type's localized name and its two display-info
					// strings.
					String pathToValue = col.getString("path");
					if (pathToValue != null && !TypeSupport.isPathValid((SimpleType) type, pathToValue))
					{
						String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, type, TriState.FALSE);
						errors.add(TABLE_I18N.getString(locale, "pathNotValid", new Object[]{pathToValue, type.getName(locale), typeInfo[0], typeInfo[1]}));
					}
				}
			}
		}
	}
}
