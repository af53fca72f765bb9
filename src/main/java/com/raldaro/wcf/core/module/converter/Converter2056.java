/*
 * Hands each string element in the tree to SettingsConverter2002.updateStaticString without
 * stopping early, and reports a change when any call returns true.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.settings.converter.SettingsConverter2002;

import java.util.List;

import org.jdom.Element;

/**
 * Updates all static string elements using {@link SettingsConverter2002}.
 */
public class Converter2056 extends BaseConverter
{
	@Override
	public boolean convert(final Element root, final List<String> warnings)
	{
		boolean changed = false;

		for (Element staticString : getDescendantsList(root, "string"))
			if (SettingsConverter2002.updateStaticString(staticString))
				changed = true;

		return changed;
	}
}
