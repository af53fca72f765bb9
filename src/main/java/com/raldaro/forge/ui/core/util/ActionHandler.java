/*
 * Marks methods as action handlers; it has no elements and is kept at run time, so it can be found
 * by reflection.
 */
package com.raldaro.forge.ui.core.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value ={ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ActionHandler {
}
