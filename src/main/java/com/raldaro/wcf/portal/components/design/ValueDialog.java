package com.raldaro.wcf.portal.components.design;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.dialogs.TestResults;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * This dialog displays pretty print of the data objects and list objects.
 * Dialog displays either pretty printed data objects or list of string, number
 * or date objects, in the proper format and locale.
 */
public class ValueDialog extends TestResults {
  /**
   * Stays null until setKey is called; it is the only argument to the "valueOf" title message.
   */
  private String key;

  /**
   * Creates a new dialog
   *
   * @param parentPath
   *          the parent path
   */
  public ValueDialog(final String parentPath) {
    // Only the parent path is passed on; every other TestResults argument is null.
    super(parentPath, null, null, null, null);
  }

  /**
   * Sets the key
   *
   * @param key
   *          the key
   */
  public void setKey(final String key) {
    this.key = key;
  }

  @Override
  protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
    // The title is the "valueOf" message with the key as its first argument, HTML-escaped because
    // it is written into the dialog's markup.
    StringEscapeUtils.escapeHtml(renderContext.getOut(),
        Constants.I18N.getString(renderContext.getLocale(), "valueOf", new Object[] {
          key
        }));
  }
}
