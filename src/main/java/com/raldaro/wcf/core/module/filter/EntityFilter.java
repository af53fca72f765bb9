package com.raldaro.wcf.core.module.filter;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * The metadata resources used by the flow designer are filtered before display
 * based on whether they have been deprecated and their visibility
 *
 */
public interface EntityFilter<E extends Entity> {

  /**
   * Before any entities are filtered, this method will called to allow the data
   * filter to gather any information it needs for every invocation of
   * {@link #accept(Entity, ComponentContext)}. This is to avoid having the following scenario
   * occur:
   *
   * <ol>
   * <li>Retrieve entity reference e
   * <li>Execute some query to validate accessibility
   * <li>Use reference
   * </ol>
   *
   * This method will re-evaluate explicitly the accessibility of the entity
   * list before being used and will only fetch the list of entities once.
   *
   * @param componentContext
   *          An active component context that the filter may use to retrieve
   *          information required by the validity filters.
   */
  void init(ComponentContext componentContext);

  /**
   * Filters the data object based on whatever criteria the object has.
   *
   * @param entity
   *          an {@link Entity} instances. Hopefully, something else has already
   *          filtered non-{@link Entity} instances.
   * @param componentContext
   *          An active component context that the filter may use to retrieve
   *          information required by the validity filters.
   * @return <code>true</code> if the data object should be used, or
   *         <code>false</code> otherwise.
   */
  boolean accept(E entity, @NotNull ComponentContext componentContext);
}
