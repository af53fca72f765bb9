package com.raldaro.forge.ui.views.atomic.chart;

import com.raldaro.forge.data.Structure;

import org.jetbrains.annotations.NotNull;

public enum ChartMode {
	FULL,
	SPARKLINE;

	/**
	 * Translates from a Structure (extracting the "value" key) to the corresponding enum
	 * @param d the data
	 * @return the enum value
	 */
	@NotNull
	public static ChartMode valueOf(@NotNull Structure d) {
		// Throws IllegalArgumentException if "value" names no constant, and NullPointerException
		// if it is missing.
		return ChartMode.valueOf((String) d.get("value"));
	}
}
