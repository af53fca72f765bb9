/*
 * Filters associations through the superclass test and, optionally, by whether each association's
 * required context inputs can be met by a context-managing entity. The extra check runs only after
 * setFilterValid(true) has been called and a non-null entity has been given to setContextEntity.
 * Otherwise accept defers straight to the superclass.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.providers.DefaultMetaDataProvider;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.filter.NonDeprecatedEntityFilter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Special purpose filter designed to determine if associations with context inputs will work in the given context.
 */
public class AssociationFilter extends NonDeprecatedEntityFilter<Association>
{
  /**
   * Defaults to false, which leaves the context-input check off.
   */
  private boolean filterValid;

  private ContextManagingEntity contextEntity;

  public AssociationFilter()
  {
  }

  public AssociationFilter(Module currentModule)
  {
    super(currentModule);
  }

  public void setFilterValid(boolean filterValid)
  {
    this.filterValid = filterValid;
  }

  public void setContextEntity(@Nullable final ContextManagingEntity contextEntity)
  {
    this.contextEntity = contextEntity;
  }

  public boolean accept(Association filterEntity, @NotNull ComponentContext componentContext)
  {
    // Rejects early when the check is enabled and fails; an association that passes still has to
    // pass the superclass test.
    if (filterValid
        && contextEntity != null
        && !areInputsSatisfied(contextEntity.getContextInputs(), contextEntity.getContext(), filterEntity.getContextInputs(), componentContext))
    {
      return false;
    }
    return super.accept(filterEntity, componentContext);
  }

  private static boolean areInputsSatisfied(Map<String, ContextInput> entityInputs, Map<String, Object> entityContext, Map<String, ContextInput> associationInputs, ComponentContext componentContext)
  {
    // An association that declares no inputs is always satisfied.
    if (associationInputs.isEmpty())
    {
      return true;
    }

    // Optional inputs are skipped. A required input passes if it matches one of the entity's
    // declared inputs or an entry in its current context, and the first required input meeting
    // neither rejects the association.
    for (ContextInput input : associationInputs.values())
    {
      if (!input.isRequired())
      {
        continue;
      }

      if (ContextUtils.isValidContextInput(input, entityInputs, false) || ContextUtils.isValidContextEntry(input, entityContext, DefaultMetaDataProvider.INSTANCE, componentContext))
      {
        continue;
      }
      return false;
    }
    return true;
  }
}
