package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.AssociationContextProvider;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataException;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.ErrorComponent;
import com.raldaro.wcf.portal.viewcomponents.SimpleStructureNode;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container that includes a single switchable component and provides a reference (current object) to that component. The
 * content of the switchable component is determined by the current object.<br/> The base class of this component implements
 * the functionality of instantiating the appropriate switchable component as current object changes and synchronizing its
 * contexts.<br/>
 */
public abstract class AssociationSwitchable<T> extends BaseSwitchableContainer<T> implements AssociationContextProvider {
  protected boolean forceRefresh;
  private int currentInputsHash;

  /**
   * Abstract; the hash field starts at 0, so the first evaluation rebuilds unless the inputs
   * themselves hash to 0.
   */
  protected AssociationSwitchable(@NotNull final BaseViewComponent.Builder builder) {
    super(builder);
  }

  @Override
  protected void evaluateComponentContext(@NotNull final ComponentContext componentContext, final boolean skipExisting) {
    super.evaluateComponentContext(componentContext, skipExisting);
    final int hc = getInputsHash(componentContext);
    if (hc != currentInputsHash) {
      currentInputsHash = hc;
      updateContextInternal(componentContext);
      buildContexts(componentContext);
      final T o = getCurrentObject(componentContext);
      if ((o != null) && (!o.equals(currentObject) || forceRefresh)) {
        updateCurrentComponent(componentContext, o);
        forceRefresh = false;
      } else if (currentComponent != null) {
        updateCurrentComponentContext(componentContext);
      }
    }
  }

  /**
   * Zeroing the stored hash makes the next evaluation treat the inputs as changed, unless the
   * current inputs also hash to 0.
   */
  protected void requestRebuildContexts() {
    currentInputsHash = 0;
  }

  /**
   * Updates view specific contexts based on changes in the context
   *
   * @param componentContext the context in which this component is being evaluated.
   */
  protected abstract void updateContextInternal(@NotNull ComponentContext componentContext);

  /**
   * Works out the hash code for the context data that is used to determine if evaluation of the current object and the
   * current component its self is necessary.
   *
   * @param componentContext the context in which this component is being evaluated.
   * @return The composite hash code;
   */
  private int getInputsHash(@NotNull final ComponentContext componentContext) {
    // Folds the hash of each context value named by the view's context inputs, skipping null or
    // absent values. For example, values hashing to 5 and then 7 give 31 * 5 + 7 = 162. The result
    // depends on the map's iteration order.
    int hashcode = 0;
    final Context context = componentContext.getContext();
    for (final Map.Entry<String, ContextInput> entry : getView().getContextInputs().entrySet()) {
      final String key = entry.getKey();
      final Object contextItem = context.get(key);
      if (contextItem != null) {
        hashcode = (31 * hashcode) + contextItem.hashCode();
      }
    }

    return hashcode;
  }

  /**
   * Determines whether or not the base view is providing the title to the model objects being selected by the switchable. By
   * default this is set to false. Override this and return true to prevent ExtendedStandardTitleComponent from overwriting
   * the current Objects title by calling getTitle(Locale).
   *
   * @return False so by default ExtendedStandardTitleComponent will overwrite the Current Object.
   */
  @Override
  protected boolean rendersChildTitle() {
    return false;
  }

  /**
   * Always reports the data as available.
   */
  @Override
  public boolean isDataAvailable(@NotNull final ComponentContext componentContext) throws DataException {
    return true;
  }

  @Override
  protected boolean canCacheComponents() {
    // Switching objects always builds a fresh child; the ajax container never caches delegates for
    // this class.
    return false;
  }

  /**
   * Builds context and associations that will be available to the switchable components. Because it is possible that the
   * current component will be different it is important that this can be done without knowledge of the component that
   * actually is being displayed.
   *
   * @param componentContext the context in which this component is being evaluated.
   */
  protected abstract void buildContexts(@NotNull ComponentContext componentContext);

  protected void prepareChildContext(@NotNull final ComponentContext componentContext, @NotNull final View view, @NotNull final Context ctxt) {

    final Context ctx = componentContext.getContext();
    // Put before the association entries, so a "timeRange" entry in ctxt overrides this value.
    ctx.put("timeRange", componentContext.getTimeRange());

    // Add all associations to hand off to child.
    ctx.putAll(ctxt);

    // if the component has already been initialized then simply
    // apply changes that might have happened
    if (!currentComponent.isInitialized()) {
      // The first evaluation initialises the child's context; later ones only apply the
      // differences.
      currentComponent.initContext(componentContext);
    } else {
      currentComponent.applyContextChanges(componentContext, this);
    }
  }

  @NotNull
  @Override
  public ViewState getViewState(@NotNull final String windowId, @NotNull final View childView) {
    // Only the window of the current association gets this component's own state; other windows
    // get their panel state.
    return getCurrentAssociationID().equals(windowId) ? componentState : getPanelViewState(windowId);
  }

  @Override
  protected void updateCurrentComponent(@NotNull final ComponentContext componentContext, @Nullable final T object) {
    // Updates the current object before selectView, which reads the association ID derived from
    // it.
    currentObject = object;
    selectView(componentContext);
    if (currentComponent == null) {
      return;
    }
    updateCurrentComponentContext(componentContext);
  }

  private void updateCurrentComponentContext(@NotNull final ComponentContext componentContext) {
    // Every exit after the push pops again, so the component stack stays balanced.
    final View view = currentComponent.getView();
    if (view == null) {
      return;
    }
    componentContext.pushViewComponent(currentComponent);

    final Context ctx = getContext(currentComponent);
    if (ctx == null) {
      componentContext.popViewComponent();
      return;
    }
    prepareChildContext(componentContext, view, ctx);
    componentContext.popViewComponent();
  }

  /**
   * Updates the current component that is included in this container with an instance based on the type of the given
   * component reference.
   *
   * @param componentContext the context in which this component is being evaluated.
   */
  private void selectView(@NotNull final ComponentContext componentContext) {
    // If the association ID is unchanged, the existing child is kept. Otherwise the old child
    // leaves components before its replacement is added.
    final String prevID = currentComponent != null ? currentComponent.getId() : null;
    final String currID = getCurrentAssociationID();
    if (prevID == null ? (currID == null) : prevID.equals(currID)) {
      return;
    }
    if (prevID != null) {
      components.remove(prevID);
    }
    final String viewID = getViewIdForCurrentObject(componentContext);
    setCurrentComponent(viewID, currID);
    // A view ID that yields no component shows an ErrorComponent. A null view ID shows nothing.
    if ((currentComponent == null) && (viewID != null)) {
      currentComponent = new ErrorComponent.Builder(this, getCurrentAssociationID()).build();
    }
    if (currentComponent != null) {
      addViewComponent(currentComponent);
    }
  }

  /**
   * Returns the id used to identify the current component.
   *
   * @return The id.
   */
  protected abstract String getCurrentAssociationID();

  /**
   * Returns the ID of the view which corresponds to the current object in componentContext. If nothing should be displayed
   * null can be returned.
   *
   * @param componentContext the context in which the evaluation should occur.
   * @return The ID of the view to display or null.
   */
  @Nullable
  protected abstract String getViewIdForCurrentObject(@NotNull ComponentContext componentContext);

  @NotNull
  @Override
  public StructureNode getStructureNode() {
    return new SimpleStructureNode(this);
  }

  @NotNull
  @Override
  protected ViewComponent createViewComponent(@NotNull final Window window) {
    // The window's scrollbar policy comes from the child's "sizing" configuration, which must be
    // present.
    final ViewComponent vc = createViewComponent(window, window.getId(), showTitle());
    final ConfigDataObject cdo = vc.getConfiguration();
    final ComponentSizing sizing = (ComponentSizing) cdo.get("sizing");
    assert sizing != null : "The value of sizing should not be null";
    window.setScrollbars(sizing.getScrollbarsPolicy());
    return vc;
  }

  protected abstract boolean showTitle();
}
