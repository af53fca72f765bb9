package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.UpdateQueue;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Switchable container with the legacy context handling.
 */
public abstract class LegacySwitchableContainer<T> extends BaseSwitchableContainer<T> {

	/**
	 * Initializes LegacySwitchableContainer.
	 * 
	 * @param builder the builder.
	 */
	protected LegacySwitchableContainer(@NotNull BaseViewComponent.Builder builder) {
		super(builder);
	}

	/**
	 * Hook run by contextUpdatedOld when the selected object changes, before the parents are
	 * notified and before the current component is replaced. The default does nothing.
	 */
	protected void updateChildContexts(@NotNull final ComponentContext componentContext,
			@NotNull final HierarchicalMap contextMap) {
		// Nothing to do.
	}

	@Override
	protected void evaluateChildrenContext(ComponentContext componentContext, boolean skipExisting) {
		super.evaluateChildrenContext(componentContext, skipExisting);
		T object = getCurrentObject(componentContext);
		// A null object never counts as a change here, so the current component stays. The null
		// check must come first because equals is called on the new object.
		if (object != null && !object.equals(currentObject)) {
			// A new object is selected, so update the current component.
			updateCurrentComponent(componentContext, object);
		}

		if (currentComponent != null) {
			componentContext.setViewComponent(currentComponent);
			currentComponent.evaluateContext(componentContext, skipExisting);
		}
	}

	@Override
	protected void initContextOld(@NotNull ComponentContext componentContext) {
		evaluateComponentContext(componentContext, false);
		// Load the current object.
		T object = initCurrentObject(componentContext);

		if (object != null) {
			// We have an object, so update the current component.
			updateCurrentComponent(componentContext, object);
		}
		componentContext.setViewComponent(this);
	}

	/**
	 * Initializes the current object in the {@link #initContextOld(ComponentContext)} method. This
	 * implementation delegates call to the {@link #getCurrentObject(ComponentContext)} method.
	 * Subclasses can provide particular implementation for the legacy or non-legacy mode if
	 * necessary.
	 *
	 * @param componentContext the component context.
	 * @return the current object.
	 */
	@Nullable
	protected T initCurrentObject(@NotNull final ComponentContext componentContext) {
		return getCurrentObject(componentContext);
	}

	@Override
	protected void contextUpdatedOld(@NotNull final ComponentContext componentContext,
			final ViewComponent windowToExclude) {
		evaluateComponentContext(componentContext, false);
		// Take the current context.
		HierarchicalMap tmp = (HierarchicalMap) componentContext.getContext();

		// So what object is currently selected?
		T object = getCurrentObject(componentContext);

		// Has the current object changed?
		if ((object == null && currentObject == null)
				|| (object != null && object.equals(currentObject))) {
			// The selected object hasn't changed.
			View view;
			if (currentComponent != null && (view = currentComponent.getView()) != null) {
				notifyContextUpdate(currentComponent, componentContext, tmp);
				// Only entries named by the child view's context inputs pass between the two
				// contexts.
				ContextUtils.legacyCopyValidEntries(view.getContextInputs(), tmp,
						currentComponent.getContext());
				// The context is pointed back at this container and the map taken above before any
				// parent is called.
				componentContext.setViewComponent(this);
				componentContext.setContext(tmp);
			}
			// Try calling the parents in case we have made a change.
			if (windowToExclude != getContainer() && !tmp.isEmpty()) {
				getContainer().contextUpdated(componentContext, this);
			}
		} else {
			// The selected object has changed, so first the child
			// contexts need sorting out.
			updateChildContexts(componentContext, tmp);

			// Now try calling the parents in case we have made a change.
			if (windowToExclude != getContainer() && !tmp.isEmpty()) {
				getContainer().contextUpdated(componentContext, this);
			}

			// So we need to update the current component.
			updateCurrentComponent(componentContext, object);
		}
	}

	@Override
	protected void updateChildren(@NotNull final ComponentContext componentContext,
			@NotNull final Context ctx, @NotNull UpdateQueue updateQueue) {
		super.updateChildren(componentContext, ctx, updateQueue);

		// We need to include the view's context because it contains it's
		// parameters.
		Context mergedContext = new SimpleContext(getContext());
		mergedContext.putAll(ctx);
		componentContext.setContext(mergedContext);
		T object = getCurrentObject(componentContext);

		// This check is null-safe, so a change to null also switches the component. A newly
		// switched component gets no updateChild call in this pass.
		if (!ObjectUtils.equals(object, currentObject)) {
			updateCurrentComponent(componentContext, object);
		} else if (currentComponent != null) {
			updateChild(componentContext, ctx, updateQueue, currentComponent);
		}
	}

	/**
	 * Fill in context parameters from different sources for the specific child and layout in the
	 * legacy and non legacy modes.
	 *
	 * @param componentContext the child component's context.
	 * @param view the view for child component
	 * @param source the source context.
	 * @param child the target context to copy values.
	 */
	@SuppressWarnings("deprecation")
	protected void prepareChildContext(@NotNull final ComponentContext componentContext,
			@NotNull final View view, @NotNull final Context source, @NotNull final Context child) {
		if (!isLegacyContext()) {
			// In non-legacy mode, a "timeRange" key in source overrides this value because source
			// is put afterwards.
			child.put("timeRange",
					componentContext.getTimeRange());
			child.putAll(source);
		}
		// currentComponent must be non-null here. It is dereferenced without a check.
		if (!currentComponent.isInitialized()) {
			// The child may not be initialized yet.
			currentComponent.initContext(componentContext);
			if (isLegacyContext()) {
				// In legacy mode the entries are copied only after initContext has run.
				ContextUtils.legacyCopyValidEntries(view.getContextInputs(), child,
						currentComponent.getContext());
			}
		} else {
			currentComponent.applyContextChanges(componentContext, this);
			if (isLegacyContext()) {
				ContextUtils.legacyCopyValidEntries(view.getContextInputs(), child,
						currentComponent.getContext());
				// The child is re-evaluated after the copy so that it sees the copied entries.
				currentComponent.evaluateContext(componentContext, false);
			}
		}
	}

	/**
	 * Selects the current child component.
	 *
	 * @param viewId the id of the current child component.
	 */
	protected void setCurrentComponent(@Nullable String viewId) {
		setCurrentComponent(viewId, null);
	}

	@Override
	public String getCacheId(final @NotNull ViewComponent vc) {
		// Components showing the same view share one cache id.
		return vc.getView().getFullyQualifiedId();
	}
}
