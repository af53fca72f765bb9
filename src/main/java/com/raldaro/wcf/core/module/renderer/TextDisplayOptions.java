package com.raldaro.wcf.core.module.renderer;

/**
 * the options for how text will be displayed alongside icons
 */
public enum TextDisplayOptions {
    /**
     * Three choices for text shown with icons; asTooltip puts it in the tooltip.
     */
    asTooltip,
    always,
    never;
}
