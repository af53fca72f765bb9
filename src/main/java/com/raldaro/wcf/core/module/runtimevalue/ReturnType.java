/*
 * Lists the kinds of result a value can return, each with a localized display name.
 */
package com.raldaro.wcf.core.module.runtimevalue;

import com.raldaro.wcf.core.Constants;

import java.util.Locale;

public enum ReturnType
{
	localizedValue,
	value,
	countPerItem,
	countAll,
	unit,
	units,
	localizedPropertyName,
	localizedPropertyNames,
	localizedTypeName,
	localizedTypeNames;

	public String getDisplayName(final Locale locale)
	{
		// The lookup key is the constant's name, so renaming a constant changes its key.
		return Constants.I18N.getString(locale, name());
	}
}
