/*
 * Dialog that edits one reaction node of a flow tree through a shared ReactionEditor. setNode must
 * be called before rendering, because renderTitle dereferences the node. setNode also points the
 * reaction editor at that node and lets the editor accept an empty reaction only when the node
 * allows one. The title shows the node's first column value when there is one, and the submit
 * button posts a parameter named "save".
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for editing a reaction node in a flow editor.
 */
public class EditReactionNode extends Dialog {
  /**
   * Same id that FlowEditor.getComponent resolves to this dialog.
   */
  public static final String ID = "flowEditor";

  /**
   * Passes no extra attributes to the dialog.
   */
  private static final String[][] ATTRS = new String[][]{};
  private final ReactionEditor reactionEditor;
  private ReactionNode node;

  protected EditReactionNode(String parentPath, ReactionEditor reactionEditor) {
    super(parentPath, ID, null, null, null, ATTRS);
    this.reactionEditor = reactionEditor;
  }

  public void setNode(ReactionNode node) {
    this.node = node;
    this.reactionEditor.setNode(node);
    this.reactionEditor.setAllowNull(node.allowEmptyReaction());
  }

  @Override
  protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
    final Locale locale = renderContext.getLocale();
    final Writer out = renderContext.getOut();
    String firstColumnValue = node.getFirstColumnValue(locale);
    // An empty first column value selects the generic "edit" title; a value such as "x" fills the
    // "editTitle" pattern with "x". The value must not be null.
    if (firstColumnValue.length() > 0) {
      out.write(Constants.I18N.getHtmlString(locale, "editTitle", new Object[]{ firstColumnValue }));
    }
    else {
      out.write(Constants.I18N.getHtmlString(locale, "edit"));
    }
  }

  @Override
  protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
    reactionEditor.render(renderContext);
  }

  @Override
  protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException {
    Writer out = renderContext.getOut();
    out.append("<input type=\"submit\" name=\"save\" value=\"").append(Constants.I18N.getHtmlString(
      renderContext.getLocale(), "save")).append("\"/>");
  }
}
