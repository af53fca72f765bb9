package com.raldaro.wcf.portal.validators;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.flow.Reaction;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a flow validator needs to know of the definition whose flow it checks: the keys at the top
 * of the flow, the reaction of each flow item with the keys the item adds, the filters of the
 * views and tasks the flow may go to, and the provider of the keys' meta data.
 *
 * @param <T> the items of the flow, such as actions or reactions
 * @param <U> the definition that holds the flow
 */
public interface FlowValidationHelper<T, U> {
    void setDefinition(@NotNull U definition);

    Set<String> getTopLevelContextKeys(ComponentContext componentContext);

    /** Adds the keys the item provides to its reaction, and returns that reaction, which may be null. */
    Reaction addKeysForValidation(@NotNull T item, @NotNull Set<String> parentContextKeys,
                                  @NotNull ComponentContext componentContext);

    AbstractViewFlowFilter getViewFilter();

    AbstractTaskFlowFilter getTaskFilter();

    ContextKeyMetaDataProvider getContextKeyMetaDataProvider();
}
