/*
 * Defines three constants, none, edit and filter, with no fields or behaviour.
 */
package com.raldaro.wcf.core.module.view;

public enum CustomizerIcon
{
	none,
	edit,
	filter
}
