/*
 * Adapts an enum configuration type to an options model: the options are the type's enum items,
 * each option's value is its "value" string, and its text and tooltip are looked up by the item's
 * "name" through the same enum type for the given locale.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.EnumConfigType;
import com.raldaro.wcf.core.util.OptionsModel;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class EnumTypeOptions implements OptionsModel<ConfigDataObject> {
	private final EnumConfigType enumType;

	public EnumTypeOptions(EnumConfigType enumType) {
		this.enumType = enumType;
	}

	@Override
	public @NotNull
	Collection<ConfigDataObject> getOptions() {
		return enumType.getEnumCollection();
	}

	@Override
	public @NotNull
	String getValue(@NotNull ConfigDataObject option) {
		// The value is what a select submits, while the name is only the key for the localized
		// text, so the two are read from different fields.
		String value = option.getString("value");
		assert value != null : "The enum value must never be null";
		return value;
	}

	@Override
	public @NotNull
	String getText(@NotNull Locale locale, @NotNull ConfigDataObject option) {
		return enumType.getEnumValueName(option.getString("name"), locale);
	}

	@Override
	public String getTooltip(@NotNull Locale locale, @NotNull ConfigDataObject option) {
		return enumType.getEnumValueDescription(option.getString("name"), locale);
	}
}
