/*
 * Shows the view named by the "target" property of a configured view, while request parameters
 * follow the configured view's own definitions. The target is resolved in the constructor and
 * becomes the inherited view. loadParameters parses parameters against the configured view and
 * repeats evaluation of that view's context until no more values change. It then initializes the
 * target's component, or tells it the context changed.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.HierarchicalMap2;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.util.ParametersUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

class ForwardDashboardFrame extends SimpleDashboardFrame
{
  private static final Log LOG = LogFactory.getLog(ForwardDashboardFrame.class);

  /**
   * Supplies the parameter and context definitions used in loadParameters, while the inherited
   * view is the resolved target.
   */
  private final View originalView;

  protected ForwardDashboardFrame(@NotNull FrameContainer container, @NotNull String id, @NotNull PortalSession portalSession, @NotNull View view)
  {
    // The target is resolved by a static helper because it must exist before the superclass
    // constructor runs.
    super(container, id, portalSession, loadTargetView(view));
    originalView = view;
  }

  public void loadParameters(ComponentContext componentContext)
  {
    if(view != null)
    {
      history.select(0);
      RootComponent rootComponent = history.getCurrent();
      assert rootComponent != null;
      ViewComponent viewComponent = rootComponent.getViewComponent();
      componentContext.setViewComponent(viewComponent);
      Context parameterContext = new SimpleContext();
      // Parameters go into a separate context, so they do not land directly in the target's
      // context.
      boolean updated = ParametersUtils.loadContextFromParameters(componentContext, originalView, parameterContext);
      if(updated)
      {
        Context context = componentContext.getContext();
        // Evaluation writes into contextChanges, which sits on top of the frame's context, so
        // after each round it holds only that round's results.
        Context contextChanges = new HierarchicalMap2(context);
        // Pushing the parameters lets the original view's runtime values read them during
        // evaluation.
        componentContext.pushContext(parameterContext);
        int count = 0;
        boolean changed = true;
        // Re-evaluate the original view's context until it stops changing, at most 25 rounds
        while(changed)
        {
          // A round with changes copies them into both contexts, so the next round sees them. With
          // count 0 to 24, up to 25 rounds are applied; a 26th evaluation that still changes
          // something is discarded and logged.
          ContextUtils.evaluateRuntimeValues(componentContext, originalView.getContext(), contextChanges);
          if(contextChanges.isEmpty())
          {
            changed = false;
          }
          else if(count == 25)
          {
            changed = false;
            LOG.warn("The context of external view: " + originalView.getFullyQualifiedId()
              + " (" + originalView.getDisplayName() + ") changed the context too many times");
          }
          else
          {
            parameterContext.putAll(contextChanges);
            context.putAll(contextChanges);
            contextChanges.clear();
            count++;
          }
        }
        // Popped before the target is updated, so the target sees only the frame's context with
        // the copied changes.
        componentContext.popContext();
        if(viewComponent.isInitialized())
        {
          viewComponent.contextUpdated(componentContext, null);
        }
        else
        {
          viewComponent.initContext(componentContext);
        }
      }
    }
  }

  protected String getIdForInitialView()
  {
    // Returns the resolved target's id, since view is the target here.
    return view.getFullyQualifiedId();
  }

  private static View loadTargetView(View view)
  {
    try
    {
      // If the target cannot be resolved, null is returned and view stays null, which makes
      // loadParameters skip all work.
      ViewReference target = (ViewReference) view.getConfiguration().get("target");
      assert target != null : "The target property shouldn't be null";
      return ModuleManager.getResolvedView(target.getViewId());
    }
    catch(DefinitionNotFoundException e)
    {
      return null;
    }
  }
}
