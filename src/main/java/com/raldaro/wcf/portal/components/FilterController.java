/*
 * Reports whether filtering is currently switched on.
 */
package com.raldaro.wcf.portal.components;

public interface FilterController
{
	boolean isFilterOn();
}
