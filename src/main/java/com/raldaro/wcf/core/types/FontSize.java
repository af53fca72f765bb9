package com.raldaro.wcf.core.types;

/**
 * Constants run from smallest to largest, all relative to the base font size.
 */
public enum FontSize {
	smaller	, // smaller size in proportion to the base font size.
	normal	, // normal size for the base font
	larger	, // larger size in proportion to the base font size
	muchLarger // used for items like "Report title" where it is much larger than the base font
}
