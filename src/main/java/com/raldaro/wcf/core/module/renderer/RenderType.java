/*
 * Two kinds of output a renderer can produce: plain text or HTML.
 */
package com.raldaro.wcf.core.module.renderer;

public enum RenderType {
  TEXT,
  HTML
}
