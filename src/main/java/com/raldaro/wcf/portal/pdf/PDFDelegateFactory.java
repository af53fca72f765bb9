/*
 * Singleton factory that picks a PDFDelegate for a view component through the shared
 * BaseDelegateFactory logic. It passes in a CONSTRUCTORS map, an unsupported-view fallback and an
 * error fallback. A static initializer looks up the (ViewComponent, ChildPDFComponent)
 * constructors of ErrorPDFDelegate and UnsupportedPDFDelegate. If a lookup fails, the failure is
 * logged.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.util.BaseDelegateFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class PDFDelegateFactory extends BaseDelegateFactory<PDFDelegate> {
  private static final Log LOG = LogFactory.getLog(PDFDelegateFactory.class);
  private static final PDFDelegateFactory INSTANCE = new PDFDelegateFactory();
  
  /**
   * Parameter types, in this order, that the fallback constructors are looked up with.
   */
  private static final Class<?>[] PARAM_TYPES = new Class<?>[]{ViewComponent.class, ChildPDFComponent.class};
  private static final Constructor<? extends PDFDelegate> ERROR_CONSTRUCTOR;
  private static final Constructor<? extends PDFDelegate> UNSUPPORTED_CONSTRUCTOR;
  /**
   * Keyed by string and handed to the base create together with the two fallback constructors.
   */
  private static final Map<String, Constructor<? extends PDFDelegate>> CONSTRUCTORS = new HashMap<String, Constructor<? extends PDFDelegate>>();
  
  static {
    Constructor<? extends PDFDelegate> cns = null;
    try {
      cns = ErrorPDFDelegate.class.getConstructor(PARAM_TYPES);
    } catch (NoSuchMethodException e) {
      LOG.error("Invalid constructor in class ErrorPDFDelegate", e);
    }
    ERROR_CONSTRUCTOR = cns;
  
    try {
      cns = UnsupportedPDFDelegate.class.getConstructor(PARAM_TYPES);
    } catch (NoSuchMethodException e) {
      LOG.error("Invalid constructor in class UnsupportedPDFDelegate", e);
    }
    UNSUPPORTED_CONSTRUCTOR = cns;
  }
  
  private PDFDelegateFactory() {
  }
  
  @NotNull
  public static PDFDelegate create(@NotNull ChildPDFComponent container, @NotNull ViewComponent wcfComponent) {
    // The component comes before the container here, matching the constructor parameter order.
    return INSTANCE.create(PDFDelegate.class, OutputType.pdf, CONSTRUCTORS, UNSUPPORTED_CONSTRUCTOR, ERROR_CONSTRUCTOR, wcfComponent, container);
  }
  
  /**
   * A constructor qualifies only with exactly two parameters: the first must accept the
   * component's class and the second must accept ChildPDFComponent. For example, (ViewComponent,
   * ChildPDFComponent) accepts every view component class.
   */
  @Override
  protected boolean isValidConstructor(Class<?>[] parameters, Class<?> viewComponentClass) {
    return parameters.length == 2 && (parameters[0].isAssignableFrom(viewComponentClass)) && parameters[1].isAssignableFrom(ChildPDFComponent.class);
  }
  
}
