package com.raldaro.forge.ui.web.useragent;

/**
 * A feature that some browsers support and others lack.
 */
public enum Feature {
    /** Pages served as XHTML (application/xhtml+xml). */
    xhtml
}
