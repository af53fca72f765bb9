/*
 * A row table that acts as a bean input component. Its value is the current selection read back
 * from the selection model. The rest of its selection, batching, store, validation, path and text
 * behaviour is delegated to one BeanTableSupport built around this table.
 * BeanInputRowTableCustomLogic runs the bean input checks for the configured value path first, and
 * runs the table checks only when those checks found no errors.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.input.bean.BeanInputComponent;
import com.raldaro.wcf.components.input.bean.BeanInputCustomLogic;
import com.raldaro.wcf.components.table2.BaseRowTable;
import com.raldaro.wcf.components.table2.RowTableSelectionModel;
import com.raldaro.wcf.components.table2.TableCustomLogic;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BeanRowTable extends BaseRowTable implements BeanInputComponent
{
	/**
	 * Built from this instance during field initialization, which runs after super(builder)
	 * returns; every delegating method below uses this single instance.
	 */
	private BeanTableSupport beanTableSupport = new BeanTableSupport(this);

	public BeanRowTable(BaseViewComponent.Builder builder)
	{
		super(builder);
	}

	@Override
	@Nullable
	public Object getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages)
	{
		// The value is the selection as read back from its source. This requires the table state's
		// selection model to be a RowTableSelectionModel, since any other kind would make the cast
		// throw.
		return ((RowTableSelectionModel)getTableState().getTableSelectionModel()).getSelectionFromSource(componentContext);
	}

	@Override
	@NotNull
	protected Reaction handleSelectionAction(@NotNull ActionContext actionContext)
	{
		return beanTableSupport.handleSelectionAction(actionContext);
	}

	@Override
	public boolean isSingleSelectionBatchMode()
	{
		return beanTableSupport.isSingleSelectionBatchMode();
	}

	@Override
	public boolean isBatchedSubmit()
	{
		return beanTableSupport.isBatchedSubmit();
	}

	@Override
	@NotNull
	public Boolean isSingleSelection()
	{
		return beanTableSupport.isSingleSelection();
	}

	@Override
	@Nullable
	public Object getValueFromSource(@NotNull ComponentContext componentContext)
	{
		return beanTableSupport.getValueFromSource(componentContext);
	}

	@Override
	public boolean isAllowImpliciteSubmitButton()
	{
		return beanTableSupport.isAllowImpliciteSubmitButton();
	}

	@Override
	@Nullable
	public RuntimeValue getStore()
	{
		return beanTableSupport.getStore();
	}

	@Override
	@Nullable
	public RuntimeValue getValidate()
	{
		return beanTableSupport.getValidate();
	}

	@Override
	@Nullable
	public String getPathToValue(@NotNull ComponentContext componentContext)
	{
		return beanTableSupport.getPathToValue(componentContext);
	}

	@Override
	public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages)
	{
		beanTableSupport.processFormInput(componentContext, messages);
	}

	@Nullable
	@Override
	public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config)
	{
		return beanTableSupport.getValueAsText(componentContext, config);
	}

	public static class BeanInputRowTableCustomLogic extends TableCustomLogic
	{
		@Override
		public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider)
		{
			// The bean input checks use the value path that BeanTableSupport derives from the
			// entity, and they require the entity to be a View. Table checks run only when the
			// list is still empty afterwards, so any error already in the list, including one
			// added by an earlier caller, also skips them.
			BeanInputCustomLogic.validate((View) componentEntity, errors, componentContext, getPathToValue(componentEntity));
			if (errors.isEmpty())
			{
				super.validate(componentEntity, errors, componentContext, provider);
			}
		}

		@Nullable
		private static String getPathToValue(@NotNull ComponentEntity componentEntity)
		{
			return BeanTableSupport.getPathToValue(componentEntity);
		}

		@Override
		protected boolean isSingleSelection(@NotNull View view, @NotNull ConfigDataObject root)
		{
			// Whether selection is single is decided from the root configuration by
			// BeanTableSupport.
			return BeanTableSupport.isSingleSelection(root);
		}

		/**
		 * Flows get no checks here, replacing the parent's flow validation with an empty body.
		 */
		@Override
		protected void validateFlow(@NotNull Flow flow, @NotNull List<String> errors, @NotNull ComponentContext componentContext)
		{
		}
	}
}
