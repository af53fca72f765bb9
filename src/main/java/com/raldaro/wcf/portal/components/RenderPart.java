package com.raldaro.wcf.portal.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component method that renders the named fragment part. {@link MinimumComponent#renderFragment} calls the method with the
 * fragment context followed by the part's arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RenderPart {
    /**
     * The name of the part rendered.
     *
     * @return The name of the part rendered.
     */
    String value();
}
