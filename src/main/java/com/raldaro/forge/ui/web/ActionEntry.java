package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.web.queue.QueuedEnvironment;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Returns control to an action listener in the application (view).
 */
class ActionEntry extends BaseEntry {
  /**
   * The method that will be executed.
   */
  private final Method method;

  /**
   * The child that contains the method that will be executed.
   */
  private final Object child;

  /**
   * The arguments to be passed to the method.
   */
  private final Object args;
  /**
   * Creates a new entry that generates a request to execute an action.
   *
   * @param method      the method that will be executed
   * @param child       the action object
   * @param args        the arguments to be passed to the method
   * @param environment the environment in which the execution of the server action relates to
   */
  public ActionEntry(@NotNull Method method, @NotNull Object child, @Nullable Object args,
                     @NotNull QueuedEnvironment environment) {
    super(environment);
    this.method = method;
    this.child = child;
    this.args = args;
  }

  @Override
  public void execute() {
    try {
      // Zero-parameter methods are called without args. Any other method receives args as one
      // single argument, so it must declare exactly one parameter.
      if (method.getParameterTypes().length == 0) {
        method.invoke(child);
      } else {
        method.invoke(child, args);
      }
    } catch (Exception e) {
      // Every failure is rethrown unchecked with the method name. This includes an exception
      // thrown inside the method, which arrives wrapped in InvocationTargetException.
      throw new IllegalStateException("Error executing method "+ method.getName(), e);
    }
  }

  @Override
  public String toString() {
    return "Action";
  }

}
