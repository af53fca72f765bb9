package com.raldaro.wcf.portal.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component method that handles the named action. {@link MinimumComponent#processAction} calls the method with the
 * action context; the method returns the path to render afterwards, or <code>null</code>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProcessAction {
    /**
     * The name of the action handled.
     *
     * @return The name of the action handled.
     */
    String value();
}
