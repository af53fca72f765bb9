/*
 * Base class for frames that wrap one configured view. The title comes from the view in the
 * current history entry, with a localized "error" text when there is none. loadParameters either
 * loads request parameters into the first history entry's context, or opens a modal popup when the
 * "_showPopup" parameter names a view.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.ParameterLoader;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.frames.ViewComponentFrame;
import com.raldaro.wcf.portal.util.ParametersUtils;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

abstract class DashboardFrame extends ViewComponentFrame implements ParameterLoader
{
  private static final Log LOG = LogFactory.getLog(DashboardFrame.class);

  /**
   * Can be null, for instance when a subclass fails to resolve its target; loadParameters then
   * does nothing.
   */
  protected final View view;

  protected DashboardFrame(FrameContainer container, String id, PortalSession portalSession, View view)
  {
    super(container, id, portalSession);
    this.view = view;
  }

  @NotNull
  public String getTitle(@NotNull Locale locale)
  {
    RootComponent rootComponent = history.getCurrent();
    View currentView = rootComponent == null ? null : rootComponent.getViewComponent().getView();
    return currentView == null ? Constants.I18N.getString(locale, "error") : currentView.getDisplayName(locale);
  }

  public void loadParameters(ComponentContext componentContext)
  {
    if(view != null)
    {
      // History is reset to the first entry, so parameters always apply to the frame's initial
      // view; the assert requires that entry to exist.
      history.select(0);
      RootComponent rootComponent = history.getCurrent();
      assert rootComponent != null;
      String popupId = componentContext.getParameter("_showPopup");
      if(popupId == null)
      {
        ViewComponent viewComponent = rootComponent.getViewComponent();
        componentContext.setViewComponent(viewComponent);
        // When no parameter was loaded, the context is left alone and no re-evaluation happens.
        boolean updated = ParametersUtils.loadContextFromParameters(componentContext, view, componentContext.getContext());
        if(updated)
        {
          // An uninitialized component gets its context initialized; otherwise it is told the
          // context changed.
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
      else
      {
        try
        {
          View popupView = ModuleManager.getResolvedView(popupId);
          // The popup gets a new context, made current before parameters are loaded into it, so
          // the root view's context is not touched.
          Context context = new HierarchicalMap();
          componentContext.setContext(context);
          ParametersUtils.loadContextFromParameters(componentContext, popupView, context);
          rootComponent.createPopupWindow(componentContext, popupId, PopupType.modal, context);
        }
        catch(DefinitionNotFoundException e)
        {
          // An unknown popup id opens nothing and is only logged.
          LOG.warn("Popup view not found: " + popupId, e);
        }
      }
    }
  }
}
