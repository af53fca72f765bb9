/*
 * Holds the portlets of a portal or wizard view and keeps its cooperative layout in step with
 * them. Both add paths check the new component's portlet options and register it with the layout,
 * and removal unregisters it. The layout mode is fixed on, windows always get a title and
 * decoration settings are ignored. Saving goes through getActiveModule, so subclasses can change
 * which module is written or used for runtime values. store fires a view-changed event after each
 * save attempt. A static check decides whether the current user may edit a view.
 */
package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wrapper.WrapperContainer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.CoopLayoutContainer;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * PortletContainer is shared between portal and wizard components.
 */
public abstract class PortletContainer extends BaseContainerViewComponent implements WrapperContainer, WizardContainer {
  /**
   * Looked up once when the class loads and shared by every instance; used only by the permission
   * check in editableByCurrentUser.
   */
  private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);
  private static final Log LOG = LogFactory.getLog(PortletContainer.class);

  protected boolean editable;

  protected PortletContainer(BaseViewComponent.Builder builder) {
    super(builder);
  }

  public boolean isEditable() {
    return editable;
  }

  @Override
  public void setWindowDecoration(@NotNull ConfigDataObject config, @NotNull ConfigDataObject decoration) {
    // Portlets have no decoration
  }

  @Override
  public boolean isForReport() {
    return false;
  }

  /**
   * Editable only when the context is not read-only and one of these holds: the view has no
   * module, the view belongs to the current user, or the module is not a user module, the user
   * holds changeSystemModules and canStore returns null for the context locale.
   */
  public static boolean editableByCurrentUser(ComponentContext componentContext, View view) {
    Module module = view.getModule();
    return (!componentContext.isReadOnly() &&
        (module == null || ComponentUtils.belongsToCurrentUser(componentContext, view) || (!module.isUser() && AUTHORIZATION_SERVICE.checkPermission("changeSystemModules") && module.canStore(componentContext.getLocale()) == null)));
  }

  @Override
  protected boolean hasTitle(Window window) {
    return true;
  }

  @Override
  protected void determineCoopLayout() {
    coopLayout = CoopLayoutContainer.CoopLayout.on;
  }

  @Override
  public void addViewComponent(@NotNull ViewComponent viewComponent) {
    super.addViewComponent(viewComponent);
    ComponentUtils.checkPortletOptions(viewComponent, true);
    addComponentToCoopLayout(viewComponent);
  }

  /**
   * Inserts portlet before specified portlet
   *
   * @param viewComponent portlet to insert
   * @param before        id of portlet to insert before or null to insert at the end
   */
  public void addComponent(ViewComponent viewComponent, String before) {
    if (before == null) {
      addViewComponent(viewComponent);
    } else {
      // Copies the components in their current order, inserts the new one at the index of the
      // component with id before, then refills the map in that order. before must be an id already
      // held; otherwise indexOf gives -1 and the insert throws IndexOutOfBoundsException.
      List<ViewComponent> ordered = new ArrayList<>(components.values());
      ordered.add(ordered.indexOf(components.get(before)), viewComponent);
      components.clear();
      for (ViewComponent pw : ordered) {
        components.put(pw.getId(), pw);
      }
      // This branch bypasses addViewComponent, so the option check and layout registration are
      // repeated here.
      ComponentUtils.checkPortletOptions(viewComponent, true);
      addComponentToCoopLayout(viewComponent);
    }
  }

  protected void addComponentToCoopLayout(ViewComponent viewComponent) {
    if (isCoopLayout()) {
      checkComponentForCoopLayout(viewComponent, true, false, null);
    }
  }

  public ViewComponent removeComponent(String componentId) {
    // Gives null when the id is absent, and that null is still passed on to the layout removal.
    ViewComponent removedComponent = components.remove(componentId);
    removeComponentFromCoopLayout(removedComponent);
    return removedComponent;
  }

  protected void removeComponentFromCoopLayout(ViewComponent viewComponent) {
    if (isCoopLayout()) {
      checkComponentForCoopLayout(viewComponent, false, true, null);
    }
  }

  @Override
  public void store(ComponentContext componentContext) {
    // The event fires even when storeModule failed and only recorded an error.
    storeModule(componentContext);
    getView().fireViewChangedEvent(this);
  }

  public void storeModule(ComponentContext componentContext) {
    Module module = getActiveModule(componentContext);
    try {
      ModuleManager.storeModule(module);
    } catch (IOException e) {
      LOG.warn("Error saving module: " + module.getDisplayName(), e);
      Locale locale = componentContext.getLocale();
      componentContext.getErrors().add(Constants.I18N.getString(locale, "errorSavingView"));
    }
  }

  /**
   * Returns active module for the class
   *
   * @param componentContext component context
   * @return active module for the class
   */
  protected Module getActiveModule(@NotNull ComponentContext componentContext) {
    return getView().getModule();
  }

  public RuntimeValue createRuntimeValueForText(ComponentContext componentContext, String text) {
    if (StringUtils.isEmpty(text))
      return null;

    return ComponentUtils.createRuntimeValueForText(text, getActiveModule(componentContext));
  }

  public String getNextComponentId() {
    return IdUtils.getNextId(components);
  }

  @Override
  public List<DomainAssociation> getDomains() {
    return null;
  }
}
