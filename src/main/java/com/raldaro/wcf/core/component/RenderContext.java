package com.raldaro.wcf.core.component;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public interface RenderContext extends ComponentContext {
  /**
   * Returns whether only fragments should be rendered inside HTML_BODY, SCRIPT_BODY, and STYLE_BODY
   * components. If true, then those components should not render headers, footers, or document content;
   * they should only render fragments. If false, then the components must put <head>, <body>, and
   * related HTML content into <code>out</code> in order to build a full document.
   */
  boolean isFragmentRequest();

  /**
   * Returns true if we should render in printer-friendly format.
   */
  boolean isPrintFmt();

  /**
   * This is the out that isFragmentRequest refers to. Script and style content have their own
   * writers below.
   */
  @NotNull
  Writer getOut() throws IOException;

  /**
   * Returns the writer for the SCRIPT_BODY.
   */
  @NotNull
  Writer getScriptOut() throws IOException;

  /**
   * Returns the writer for the STYLE_BODY.
   */
  @NotNull
  Writer getStylesOut() throws IOException;

  /**
   * The URL's content is written in place. Failures surface as IOException.
   */
  void include(String url) throws IOException;
}
