/*
 * Defines two constants, plain and descriptive, with no fields or behaviour.
 */
package com.raldaro.wcf.core.module.view;

public enum PageStyle
{
	plain,

	descriptive,
}
