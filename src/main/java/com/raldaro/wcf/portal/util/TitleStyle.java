package com.raldaro.wcf.portal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * WCF HTML renders specific h1..h6 title styles. These styles (well, h1..h3 at least) are used for various purposes at various places in the UI.
 * This class serves to create some level of abstraction/encapsulation around this concept at least at one point in the design of WCF.
 *
 * Having some level of encapsulation should help prevent propagating more hard coded values, and perhaps in the case of hierarchical components will
 * make it easier to generate arbitrary sub headings at specific levels.
 *
 * A private static map of level to style is maintained based on the heading level of each enum.
 */
public enum TitleStyle {
	heading1(1), heading2(2), heading3(3), heading4(4), heading5(5), heading6(6);

	private final int headingLevel;

	/**
	 * Holds levels 1 to 6. getStyleForLevel reads only 1 to 5 from it.
	 */
	private static final Map<Integer, TitleStyle> levelMap = new HashMap<Integer, TitleStyle>(6);

	static {
		levelMap.put(1, heading1);
		levelMap.put(2, heading2);
		levelMap.put(3, heading3);
		levelMap.put(4, heading4);
		levelMap.put(5, heading5);
		levelMap.put(6, heading6);
	}

	TitleStyle(int level) {
		this.headingLevel = level;
	}

	public int getLevel() {
		return headingLevel;
	}

	/**
	 * Returns the style for the given level; levels of 6 and above map to h6.
	 * @param level The level we want a title style for
	 * @return the TitleStyle object for that level
	 */
	public static TitleStyle getStyleForLevel(int level) {
		// Levels of 0 or below return null because the map has no such key.
		if (level < 6) {
			return levelMap.get(level);
		} else
			return heading6;
	}

	/**
	 * Gives the heading one level deeper, capped at heading6.
	 */
	public static TitleStyle getChildStyle(TitleStyle parentStyle) {
		return getStyleForLevel(parentStyle.getLevel() + 1);
	}

	/**
	 * The two levels add up: heading2 with heading2 gives heading4, and heading4 with heading3
	 * gives 7, capped to heading6.
	 */
	public static TitleStyle getChildStyle(TitleStyle parentStyle, TitleStyle childStyle) {
		return getStyleForLevel(parentStyle.getLevel() + childStyle.getLevel());
	}
}
