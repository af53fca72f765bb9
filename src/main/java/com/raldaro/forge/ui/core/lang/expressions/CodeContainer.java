/*
 * Empty marker interface; it declares no methods for implementers.
 */
package com.raldaro.forge.ui.core.lang.expressions;

public interface CodeContainer
{
}
