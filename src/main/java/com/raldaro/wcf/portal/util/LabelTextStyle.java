package com.raldaro.wcf.portal.util;

/**
 * The style a text block added to a portal or a report is written in: plain text, or the heading of one of the
 * {@link TitleStyle} levels. The text dialog passes its name, which is stored in the text block's "style" setting.
 */
public enum LabelTextStyle {
	normal, heading1, heading2, heading3
}
