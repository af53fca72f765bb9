/*
 * Picks the AJAX delegate for a view component through the shared base factory, handing it this
 * factory's single instance, the empty constructor map, and fallback constructors for the
 * unsupported and failed cases. A static block looks up the fallback constructors by the
 * (ViewComponent, Container) signature, and isValidConstructor tells the base which candidate
 * constructors fit that signature.
 */
package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.util.BaseDelegateFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Singleton factory that chooses an AjaxDelegate constructor for each view component class. It falls
 * back to the unsupported or error delegate.
 */
public class AjaxDelegateFactory extends BaseDelegateFactory<AjaxDelegate> {
  private static final Log LOG = LogFactory.getLog(AjaxDelegateFactory.class);
  private static final AjaxDelegateFactory INSTANCE = new AjaxDelegateFactory();
  
  /**
   * Every delegate constructor must take (view component, Container) in this order.
   */
  private static final Class<?>[] PARAM_TYPES = new Class<?>[]{ViewComponent.class, Container.class};
  private static final Constructor<? extends AjaxDelegate> ERROR_CONSTRUCTOR;
  private static final Constructor<? extends AjaxDelegate> UNSUPPORTED_CONSTRUCTOR;
  /**
   * Starts empty here; it is passed to the base factory with each create call.
   */
  private static final Map<String, Constructor<? extends AjaxDelegate>> CONSTRUCTORS = new HashMap<String, Constructor<? extends AjaxDelegate>>();
  
  static {
    // PARAM_TYPES is declared above this block, so it is set before the lookups use it; a failed
    // lookup is logged rather than thrown.
    Constructor<? extends AjaxDelegate> cns = null;
    try {
      cns = ErrorAjaxDelegate.class.getConstructor(PARAM_TYPES);
    } catch (NoSuchMethodException e) {
      LOG.error("Invalid constructor in class ErrorAjaxDelegate", e);
    }
    ERROR_CONSTRUCTOR = cns;
  
    try {
      cns = UnsupportedAjaxDelegate.class.getConstructor(PARAM_TYPES);
    } catch (NoSuchMethodException e) {
      LOG.error("Invalid constructor in class UnsupportedAjaxDelegate", e);
    }
    UNSUPPORTED_CONSTRUCTOR = cns;
  }
  
  private AjaxDelegateFactory() {
  }
  
  @NotNull
  public static AjaxDelegate create(@NotNull Container container, @NotNull ViewComponent wcfComponent) {
    return INSTANCE.create(AjaxDelegate.class, OutputType.ajax, CONSTRUCTORS, UNSUPPORTED_CONSTRUCTOR, ERROR_CONSTRUCTOR, wcfComponent, container);
  }
  
  @Override
  protected boolean isValidConstructor(Class<?>[] parameters, Class<?> viewComponentClass) {
    // Accepts a constructor whose first parameter is the view component's class or a supertype, so
    // (ViewComponent, Container) fits any component class, and whose second accepts a Container.
    return parameters.length == 2 && (parameters[0].isAssignableFrom(viewComponentClass)) && parameters[1].isAssignableFrom(Container.class);
  }
}
