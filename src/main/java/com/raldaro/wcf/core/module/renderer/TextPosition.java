package com.raldaro.wcf.core.module.renderer;

/**
 * options for position of text relative to icons for cell renderers that show icons
 */
public enum TextPosition {
    /**
     * Only two orders exist; each name says whether icon or text comes first.
     */
    iconThenText,
    textThenIcon;
}
