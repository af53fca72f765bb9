/*
 * Writes a node's text from the tree's model, HTML-escaped. When the text is null, empty or
 * whitespace only it writes a non-breaking space entity instead, so the node never renders as
 * empty markup.
 */
package com.raldaro.wcf.portal.components.tree;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/** Most basic, default node renderer. */
public class DefaultTreeNodeRenderer implements TreeNodeRenderer
{
    public void render(@NotNull RenderContext renderContext, @NotNull Tree tree, @NotNull Object node)
        throws IOException
    {
        Writer out = renderContext.getOut();
        TreeModel model = tree.getModel();
        String text = model.getText(node, renderContext);
        if (StringUtils.isBlank(text))
            out.append("&nbsp;");
        else
            out.append(StringEscapeUtils.escapeHtml(text));
    }
}
