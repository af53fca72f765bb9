package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.HistoryFrame;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.SimpleAjaxContainer;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base Container aware implementation of SwitchableContainer. To create your own ajax switchable container, create a class
 * that inherits from this class and provide it a event listening implementation that is responsible for adding or removing
 * the current view.
 *
 * @param <T> - The specific type of container this particular switchable implementation represents.
 */
public abstract class BaseAjaxSwitchable<T extends BaseSwitchableContainer<?>> extends SimpleAjaxContainer<T> implements SwitchableListener {
  /**
   * Reflects the data ready/not ready state on the previous render, false by default
   */
  private boolean previousDataReady;
  /**
   * The ajax delegate for the current view component.
   */
  protected AjaxDelegate currentDelegate;
  /**
   * The map of cached components.
   */
  private final Map<String, AjaxDelegate> cachedComponents = new HashMap<>();

  /**
   * Constructs this Container based on the provided ViewComponent.
   *
   * @param viewComponent the ViewComponent that this Container represents.
   */
  protected BaseAjaxSwitchable(final T viewComponent, final Container container) {
    // Registers for switch events, then catches up with any child chosen before this container
    // existed.
    super(viewComponent, container);
    viewComponent.addListener(this);
    if (viewComponent.currentComponent != null) {
      componentChanged(viewComponent.currentComponent);
    }
  }

  @Override
  public Component getComponent(@NotNull final String componentId) {
    // "current" is reserved to address the delegate of the switched-in component. It returns null
    // when there is none. The delegate's own id, which its path ends with, addresses it too.
    if ("current".equals(componentId) || (currentDelegate != null && componentId.equals(currentDelegate.getId()))) {
      return currentDelegate;
    } else {
      return super.getComponent(componentId);
    }
  }

  @Override
  public void renderTitle(@NotNull final RenderContext renderContext, @NotNull final Appendable out, final boolean allowAction) throws IOException {
    // Delegates the title only when both a current object and a child exist; otherwise the
    // container's own title is used.
    if (viewComponent.rendersChildTitle() && (viewComponent.currentObject != null) && (viewComponent.currentComponent != null)) {
      renderChildTitle(renderContext, out, allowAction);

    } else {
      super.renderTitle(renderContext, out, allowAction);
    }
  }

  @Override
  public void renderPageTitle(@NotNull final RenderContext renderContext) throws IOException {
    if (viewComponent.rendersChildTitle() && (currentDelegate != null)) {
      renderContext.pushViewComponent(currentDelegate.getViewComponent());
      currentDelegate.renderPageTitle(renderContext);
      renderContext.popViewComponent();
    } else {
      super.renderPageTitle(renderContext);
    }
  }

  @Override
  public void processFormInput(@NotNull final ComponentContext componentContext, @Nullable final List<StatusMessage> messages) {
    if (currentDelegate == null) {
      return;
    }

    // Taken before the push, so this is the parent context. Values the child sets during form
    // processing are copied back into it.
    final Context ctx = componentContext.getContext();
    componentContext.pushViewComponent(currentDelegate.getViewComponent());
    currentDelegate.processFormInput(componentContext, messages);
    ctx.putAll(componentContext.getContext());
    componentContext.popViewComponent();
  }

  @Override
  public void addValidators(@NotNull final ComponentContext componentContext, @NotNull final List<Pair<String, String>> validators) {
    if (currentDelegate != null) {
      currentDelegate.addValidators(componentContext, validators);
    }
  }

  @Override
  public void suspend() {
    super.suspend();
    if (currentDelegate != null) {
      currentDelegate.suspend();
    }
  }

  @Override
  public void typeChanged() {

  }

  @Override
  public void componentChanged(@Nullable final ViewComponent newViewComponent) {
    // A null component suspends and drops the delegate. The same component as before is a no-op.
    // Otherwise the old delegate is suspended before being replaced.
    if (newViewComponent == null) {
      if (currentDelegate != null) {
        currentDelegate.suspend();
        currentDelegate = null;
      }
    } else if ((currentDelegate == null) || (currentDelegate.getViewComponent() != newViewComponent)) {
      if (currentDelegate != null) {
        currentDelegate.suspend();
      }
      final String cacheID = viewComponent.getCacheId(newViewComponent);
      // Delegates are reused by cache ID only when the container allows caching. Otherwise each
      // switch creates a new delegate.
      currentDelegate = cachedComponents.get(cacheID);
      if (currentDelegate == null) {
        currentDelegate = AjaxDelegateFactory.create(this, newViewComponent);
        if (viewComponent.canCacheComponents()) {
          cachedComponents.put(cacheID, currentDelegate);
        }
      }
      final View view = newViewComponent.getView();
      // Notify the history frame if the new view is a 'page' purpose.
      if ((view != null) && view.hasPurpose(View.Purpose.page)) {
        // Only a delegate hosted directly in a HistoryFrame reports the page load.
        final Container c = currentDelegate.getRootComponent().getContainer();
        if (c instanceof HistoryFrame) {
          final HistoryFrame historyFrame = (HistoryFrame) c;
          historyFrame.getContainer().notifyPageLoad(view.getFullyQualifiedId());
        }
      }
    }
  }

  @Override
  protected void renderImpl(@NotNull final RenderContext renderContext) throws IOException {
    final Exception progressException = viewComponent.getProgressInfo().getException();
    if (progressException != null) {
      // Recording "not ready" on an error forces the next renderComponentIfChanged to do a full
      // fragment render.
      previousDataReady = false;
      reportErrorRenderingView(renderContext, progressException);
      return;
    }

    previousDataReady = viewComponent.isDataReady(renderContext);
    if (previousDataReady) {
      super.renderImpl(renderContext);
    } else {
      renderDataNotReady(renderContext);
    }
  }

  @Override
  public void renderComponentIfChanged(@NotNull final RenderContext renderContext, final boolean maximizeBrowserPerformance) throws IOException {
    final boolean ready = viewComponent.isDataReady(renderContext);
    // An incremental render is allowed only when data is ready, there is no progress error, and
    // readiness is the same as on the last full render. Any other case re-renders the whole
    // fragment.
    if (maximizeBrowserPerformance &&
        ready &&
        !viewComponent.getProgressInfo().hasException() &&
        (previousDataReady == ready)) {
      // Load the disabled property and render contents if application state has been changed.
      viewComponent.loadDisabledProperty(renderContext);
      renderChildrenIfChanged(renderContext, maximizeBrowserPerformance);
    } else {
      renderInFragment(renderContext);
    }
  }

  /**
   * Render contents if application state has been changed during re-rendering happen.
   *
   * @param renderContext            rendering context
   * @param maximizeBrowserPerformance true when re-rendering, otherwise false
   */
  protected abstract void renderChildrenIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException;

  /**
   * Renders the current component.
   *
   * @param renderContext   provides context for rendering operation.
   * @param currentComponent the component to render
   * @param classes         the CSS classes that will be added to the current component.
   * @param styles          the CSS styles that will be added to the current component root DIV. HTML
   * @param scrollbars      true to display scrollbars, otherwise false.
   * @throws IOException when the component fails to provide its output to the relevant writer.
   */
  protected void renderCurrentComponent(@NotNull final RenderContext renderContext, @NotNull final AjaxDelegate currentComponent, @Nullable final String classes, @Nullable final String styles, final boolean scrollbars) throws IOException {
    final Writer out = renderContext.getOut();
    out.append("<div id=\"").
       append(currentComponent.getGuid()).
       append("_componentBody").
       append("\" class=\"componentBody");

    if (classes != null) {
      out.append(' ').append(classes);
    }
    out.append("\" style=\"");

    // Everything written between here and the closing quote lands inside the open style attribute
    // value.
    final ViewComponent vc = currentComponent.getViewComponent();
    // Set up scrollbars
    if (scrollbars) {
      vc.loadPageLevelScrollbars();
      ComponentUtils.renderScrollbarsStyle(out, vc);
    }
    // Output the background CSS of the current component

    currentComponent.renderBackgroundCSS(renderContext);
    // Add any forced styles to the root DIV. HTML
    if (styles != null) {
      out.append(' ').append(styles);
    }
    ComponentUtils.renderQAInfo(renderContext, vc);

    // now actually render the contents.

    out.append("\">");

    // the current component writes directly to out, so we need to
    // keep the component on top of the context's component stack
    // while it renders
    renderContext.pushViewComponent(currentComponent.getViewComponent());
    currentComponent.render(renderContext);
    renderContext.popViewComponent();

    out.append("</div>");
  }

  protected void renderCurrentComponentIfChanged(@NotNull final RenderContext renderContext, final boolean maximizeBrowserPerformance, @NotNull final AjaxDelegate currentComponent) throws IOException {
    // the current component writes directly to out, so we need to
    // keep the component on top of the context's component stack
    // while it renders
    viewComponent.loadDisabledProperty(renderContext);
    renderContext.pushViewComponent(currentComponent.getViewComponent());
    currentComponent.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);
    renderContext.popViewComponent();
  }

  protected void renderChildTitle(final RenderContext renderContext, final Appendable out, final boolean allowAction) throws IOException {
    if (currentDelegate != null) {
      renderContext.pushViewComponent(viewComponent.currentComponent);
      // The child takes the container's collapsed state, so its title reflects it.
      currentDelegate.getViewComponent().setCollapsed(viewComponent.isCollapsed());
      currentDelegate.renderTitle(renderContext, out, allowAction);
      renderContext.popViewComponent();
    }
  }
}
