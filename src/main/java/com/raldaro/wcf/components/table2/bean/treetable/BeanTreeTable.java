/*
 * A tree-table view component that acts as a bean input: its value is the current tree selection.
 * Selection handling, batch and submit settings, the store and validate runtime values, the value
 * path and form processing are all delegated to one BeanTableSupport bound to this component. Form
 * processing holds the table-state lock while it runs. The nested custom logic applies bean-input
 * configuration checks before the inherited tree-table checks.
 */
package com.raldaro.wcf.components.table2.bean.treetable;

import com.raldaro.wcf.components.input.bean.BeanInputComponent;
import com.raldaro.wcf.components.input.bean.BeanInputCustomLogic;
import com.raldaro.wcf.components.table2.bean.BeanTableSupport;
import com.raldaro.wcf.components.table2.treetable.TreeTableCustomLogic;
import com.raldaro.wcf.components.table2.treetable.TreeTableSelectionModel;
import com.raldaro.wcf.components.table2.treetable.TreeTableViewComponent;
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

public class BeanTreeTable extends TreeTableViewComponent implements BeanInputComponent {

    /**
     * Created during construction after the superclass constructor returns, so it is still null
     * for any code the superclass constructor calls. Every delegating method shares this single
     * instance.
     */
    private final BeanTableSupport beanTableSupport = new BeanTableSupport(this);

    public BeanTreeTable(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Reads the selection straight from the tree state's selection model, which must be a
     * TreeTableSelectionModel or the cast fails. The messages list is not used.
     */
    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        //get the selection from the selection model
        return ((TreeTableSelectionModel)getTableState().getTreeState().getTreeSelectedModel()).getSelectionFromSource(componentContext);
    }

    @NotNull
    protected Reaction handleSelectionAction(@NotNull ActionContext actionContext) {
        return beanTableSupport.handleSelectionAction(actionContext);
    }

    public boolean isSingleSelectionBatchMode() {
        return beanTableSupport.isSingleSelectionBatchMode();
    }

    public boolean isBatchedSubmit() {
        return beanTableSupport.isBatchedSubmit();
    }

    protected void initComponentContext(@NotNull ComponentContext componentContext) {
    }

    @NotNull
    public Boolean isSingleSelection() {
        return beanTableSupport.isSingleSelection();
    }

    @Nullable
    public Object getValueFromSource(@NotNull ComponentContext componentContext) {
        return beanTableSupport.getValueFromSource(componentContext);
    }

    public boolean isAllowImpliciteSubmitButton() {
        return beanTableSupport.isAllowImpliciteSubmitButton();
    }

    @Nullable
    public RuntimeValue getStore() {
        return beanTableSupport.getStore();
    }

    @Nullable
    public RuntimeValue getValidate() {
        return beanTableSupport.getValidate();
    }

    @Nullable
    public String getPathToValue(@NotNull ComponentContext componentContext) {
        return beanTableSupport.getPathToValue(componentContext);
    }

    /**
     * Holds the table-state lock while the support object processes the input, so it does not
     * interleave with other code locked on the same state object.
     */
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> messages) {
        synchronized (getTableState()) {
            beanTableSupport.processFormInput(componentContext, messages);
        }
    }

    @Nullable
    public String getValueAsText(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject config) {
        return beanTableSupport.getValueAsText(componentContext, config);
    }


    /**
     * Runs BeanInputCustomLogic.validate with the value path from BeanTableSupport. The inherited
     * tree-table checks run only if the error list is still empty afterwards, which also skips
     * them when the caller passed in a list that already held errors. The cast to View requires
     * the entity to be a view.
     */
    public static class BeanInputTreeTableCustomLogic extends TreeTableCustomLogic {

        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors, @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {

            BeanInputCustomLogic.validate((View)componentEntity, errors, componentContext, getPathToValue(componentEntity));

            if (errors.isEmpty()) {
                super.validate(componentEntity, errors, componentContext, provider);
            }
        }

        @Nullable
        private static String getPathToValue(@NotNull ComponentEntity componentEntity) {
            return BeanTableSupport.getPathToValue(componentEntity);
        }

        /**
         * For configuration checks, BeanTableSupport decides the selection mode from the root
         * configuration.
         */
        protected boolean isSingleSelection(@NotNull View view, @NotNull ConfigDataObject root) {
            return BeanTableSupport.isSingleSelection(root);
        }

        protected void validateFlow(@NotNull Flow flow, @NotNull List<String> errors, @NotNull ComponentContext componentContext) {
            //nothing to validate
        }

    }

}
