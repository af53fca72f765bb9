/*
 * Four horizontal alignment values, with stretch alongside left, center and right.
 */
package com.raldaro.wcf.core.types;

public enum HorizontalAlignment {
	left,
	center,
	right,
	stretch
}
