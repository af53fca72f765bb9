/*
 * Creates output delegates for a view component by reflection and caches one constructor per
 * component id in the map the caller passes in. The first element of args must be the
 * ViewComponent. Its ComponentInfo names the delegate class for the requested OutputType, and that
 * class needs a public one-argument constructor that accepts the component's class. A component
 * with no info gets the error constructor, and one with no class for the type gets the unsupported
 * constructor. Any failure during lookup or instantiation falls back to the error constructor.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ViewComponent;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseDelegateFactory<T> {

  private static final Log LOG = LogFactory.getLog(BaseDelegateFactory.class);

  protected T create(Class<T> clazz, OutputType type, Map<String, Constructor<? extends T>> constructors, Constructor<? extends T> unsupportedConstructor,
      Constructor<? extends T> errorConstructor, final Object... args) {
    T c;

    // The cast throws ClassCastException when args[0] is not a ViewComponent; the whole args array
    // is still passed on to the chosen constructor.
    final ViewComponent viewComponent = (ViewComponent) args[0];
    final ComponentInfo info = viewComponent.getInfo();
    Constructor<? extends T> cns;
    // Without info there is no id to cache under, so the error constructor is used and the map is
    // left unchanged.
    if (info == null) {
      cns = errorConstructor;
    } else {
      final String componentId = info.getId();
      cns = constructors.get(componentId);
  
      if (cns == null) {
        final String className = info.getOutputClassName(type);
  
        if (className != null) {
          try {
            // The class is loaded and initialized through the component's own class loader;
            // asSubclass throws ClassCastException when the loaded class is not a T.
            final Class<? extends T> outputClass = Class.forName(className, true, info.getClassLoader()).asSubclass(clazz);
            cns = findConstructor(outputClass, viewComponent);
          } catch (ClassNotFoundException e) {
            LOG.error("Class for " + type + " delegate not found: " + className);
          } catch (NoSuchMethodException e) {
            LOG.error("Valid public constructor not found for " + type + " delegate: " + className);
          } catch (ClassCastException e) {
            LOG.error("Class for " + type + " delegate is not a " + clazz.getName() + ": " + className);
          }
        } else {
          cns = unsupportedConstructor;
        }
      }
    
      // Each lookup failure leaves cns null. Caching the error constructor means the failing class
      // is not looked up again for this id.
      if (cns == null) {
        cns = errorConstructor;
      }
      constructors.put(componentId, cns);
    }
    try {
      // args go to the constructor exactly as given, so their number and types must fit it.
      c = cns.newInstance(args);
    } catch (Exception e) {
      LOG.error("Error creating " + type + " delegate", e);
      try {
        // If the error delegate cannot be created either, creation is abandoned with an
        // IllegalStateException.
        c = errorConstructor.newInstance(args);
      } catch (Exception e1) {
        throw new IllegalStateException("Error creating " + type + " error delegate", e1);
      }
    }

    return c;
  }

  protected Constructor<? extends T> findConstructor(Class<? extends T> delegateClass, ViewComponent viewComponent) throws NoSuchMethodException, ClassNotFoundException {
    final Class<?> cc = viewComponent.getClass();
    // Returns the first public constructor whose single parameter type accepts the component's
    // runtime class. getConstructors returns constructors in no fixed order, so when several
    // match, which one is chosen is not fixed.
    for (Constructor<?> c : delegateClass.getConstructors()) {
      final Constructor<? extends T> tc = (Constructor<? extends T>) c;
      if (isValidConstructor(tc.getParameterTypes(), cc)) {
        return tc;
      }
    }
    throw new NoSuchMethodException();
  }

  protected boolean isValidConstructor(Class<?>[] parameters, Class<?> viewComponentClass) {
    return parameters.length == 1 && parameters[0].isAssignableFrom(viewComponentClass);
  }
}
