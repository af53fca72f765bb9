/*
 * Declares lookups of an image's size and URL for a rendered object within a component context;
 * both may throw RuntimeValueException.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

/**
 * Provides image information for an Object that is rendered.
 */
public interface  ImageAccessor {

    Size getImageSize(ComponentContext context, final Object o)  throws RuntimeValueException;

    String getImageUrl(ComponentContext context, final Object o) throws RuntimeValueException;
}
