/*
 * Holds a tab's id and the key of its title; the title is looked up in the I18n object on each
 * call, so it follows whatever locale the caller passes.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.util.I18n;

import java.util.Locale;

/**
 * Used in conjunction with {@link EditorUtils#renderTabs(RenderContext,String,List)} for rendering the tabs
 */
public class TabInfo {
	private final String id;
	private final I18n i18n;
	private final String titleKey;

	public TabInfo(String id, I18n i18n, String titleKey) {
		this.id = id;
		this.i18n = i18n;
		this.titleKey = titleKey;
	}

	public String getId() {
		return id;
	}

	public String getTitle(Locale locale) {
		return i18n.getString(locale, titleKey);
	}
}
