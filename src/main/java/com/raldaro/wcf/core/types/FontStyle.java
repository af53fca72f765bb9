package com.raldaro.wcf.core.types;

/**
 * The lowercase names are the exact spellings valueOf() accepts; lookup is case-sensitive.
 */
public enum FontStyle {
	normal, 		// Normal text style
	label,			// Label text style
	strong,			// For more emphasis than rich text 'strong'
	emphasized,		// For emphasis used in rich text tag 'em'
	deemphasized	// De-emphasized 
}
