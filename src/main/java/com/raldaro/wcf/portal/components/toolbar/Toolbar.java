/*
 * Renders a toolbar model as HTML. The output is a div with one span per action, and separator
 * spans sit between action groups. Each action shows an icon image and, optionally, escaped label
 * text, using class names and script handlers from the model. Actions are addressed by one running
 * index across all groups, so the model's per-group counts must match the indexes its per-action
 * methods accept. When the model supplies a search or customizer subcomponent, the toolbar is
 * wrapped in an outer fixed-height relative div, and the subcomponents are rendered after the
 * inner div closes.
 */
package com.raldaro.wcf.portal.components.toolbar;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class Toolbar extends AbstractComponent
{
    /**
     * Used to log failures when icon or label data points are evaluated.
     */
    private static final Log LOG = LogFactory.getLog(Toolbar.class);
    /**
     * Supplies the counts, per-action data, scripts and optional subcomponents; assigned only by
     * the constructors.
     */
    private ToolbarModel model;


    /**
     * The id may be null, as the one-argument constructor passes; render then writes no id
     * attribute.
     */
    public Toolbar(String id, ToolbarModel model)
    {
        super(id);
        this.model = model;
    }


    /**
     * Class constructor.
     *
     * @param model  The toolbar model.
     */
    public Toolbar(ToolbarModel model)
    {
        this(null, model);
    }


    /**
     * Writes the toolbar to the context's writer in one pass. The opening tag is split, so with a
     * subcomponent the id and hover handlers land on an inner div rather than on the outer
     * "toolbar" div.
     */
    public void render(@NotNull RenderContext renderContext)
        throws IOException
    {
        // If we have a subcomponent ( e.g. search) then we are to render a wrapping div which
        // we will render the search and customize components into later.  Save the search component here.
        Component searchComp = model.getSearchSubComponent();

        // A customizer alone is enough to trigger the wrapping divs, just as a search component
        // is.
        Component customizer = model.getCustomizerComponent();

        Writer out = renderContext.getOut();
        out.append("<div class=\"toolbar\" ");

        // With a subcomponent this closes the outer tag and opens the inner one, giving `<div
        // class="toolbar"  style="..."><div `; the attributes below then belong to the inner div.
        if ( searchComp != null || customizer != null)
            out.append(" style=\"height: 22px; position: relative\"><div ");

        if (id != null)
            out.append(" id=\"").append(id).append("\" ");
        // Only the ie7 CSS level gets an explicit full width.
        if (renderContext.getUserAgent().getCssLevel() == UserAgent.CssLevel.ie7)
            out.append(" style=\"width: 100%\" ");
        out.append(" onmouseover=\"Toolbar.mouseOver(Util.extendEvent(event))\" ");
        out.append(" onmouseout=\"Toolbar.mouseOut(Util.extendEvent(event))\">");

        // With zero groups the action span is omitted and the div holds no buttons.
        int groupCount = model.getGroupCount();
        if (groupCount > 0)
            out.append("<span>");

        // Runs across groups rather than restarting per group: groups of sizes 2 and 3 use action
        // indexes 0, 1 and then 2, 3, 4.
        int actionIndex = 0;
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++)
        {
            int groupSize = model.getActionCount(groupIndex);
            for (int i = 0; i < groupSize; i++)
            {
                DataPoint icon = model.getIcon(actionIndex, renderContext);
                // A failed icon drops the whole button, label included, but actionIndex still
                // advances below, so later actions keep their indexes.
                if (icon.getException() != null)
                {
                    LOG.warn("Error evaluating icon property", icon.getException());
                }
                else
                {
                    // A HashSet collapses duplicate class names from getStyles, and the class
                    // order in the attribute follows set iteration, not insertion.
                    Set<String> cssClasses = new HashSet<String>();
                    cssClasses.add("button");

                    // The disabled flag both adds the "disabled" class here and is passed to
                    // renderIcon to mark the image.
                    boolean disabled = model.isDisabled(actionIndex, renderContext);
                    if (disabled)
                        cssClasses.add("disabled");
                    cssClasses.addAll(model.getStyles(actionIndex, renderContext));

                    out.append("<span class=\"");
                    // Class names are joined with single spaces.
                    out.append(StringUtils.join(cssClasses.iterator(), ' '));                    
                    out.append("\"");
                    out.append(" onmouseover=\"");
                    // The model writes its handler script straight into the open attribute value,
                    // between the quotes written here.
                    model.renderOnMouseOverActionScript(out, actionIndex, renderContext);
                    out.append("\"");
                    out.append(" onclick=\"");
                    model.renderOnClickActionScript(out, actionIndex, renderContext);
                    out.append("\"");
                    out.append(">");

                    // renderIcon writes nothing when no image is found for the icon value, leaving
                    // a button with at most a label.
                    renderIcon(renderContext, icon.getValue(renderContext), disabled);

                    DataPoint label = model.getLabel(actionIndex, renderContext);
                    // Unlike a failed icon, a failed label is only logged and the button is still
                    // written.
                    if (label.getException() != null)
                    {
                        LOG.warn("Error evaluating label property", label.getException());
                    }
                    // Text appears only when the model asks for it and the label is not null; it
                    // is HTML-escaped.
                    boolean showText = model.isShowText(actionIndex, renderContext);
                    if (showText && !label.isNull())
                    {
                        String text = label.getRenderedText(renderContext);
                        out.append("<span>").append(StringEscapeUtils.escapeHtml(text)).append("</span>");
                    }

                    out.append("</span>");
                }
                // Advances whether or not the button was written.
                actionIndex ++;
            }

            // Separators go only between groups, so 3 groups give 2 separators; an empty group
            // still gets one.
            if (groupIndex + 1 < groupCount)
                out.append("<span class=\"separator\"></span>");
        }

        if (groupCount > 0)
            out.append("</span>");


        // If we have subcomponents...then close the wrapping div and render them after it.
        if ( customizer != null || searchComp != null)
            out.append("</div>");

        // The customizer is written before the search component and pinned 2px from the right.
        if ( customizer != null)
        {
            out.append("<div class=\"toolbarCustomizer toolbarSubComponent\" style=\"right:2px;\">");
            customizer.render(renderContext);
            out.append("</div>");
        }

        if ( searchComp != null)
        {
            out.append("<div class=\"toolbarSearch toolbarSubComponent\" style=\"");
            // Search goes on the right when there are action groups or the model forces it; it
            // sits at right:12px beside a customizer, otherwise at right:2px; with no groups and
            // no forcing it sits at left:2px.
            if ( groupCount > 0 || model.isSubComponentAlwaysInRight())
            {
                if ( customizer != null)
                    out.append(" right:12px; ");     // customized button takes room
                else
                    out.append(" right:2px; ");

            }
            else
                out.append(" left:2px; ");

            out.append("\">");
            searchComp.render(renderContext);
            out.append("</div>");
        }

        // Closes the outer wrapper, or the only div when there are no subcomponents.
        out.append("</div>");
    }


    /**
     * Looks up a normal-size image for the icon value and returns without output when none is
     * found.
     */
    private static void renderIcon(@NotNull RenderContext renderContext, Object icon, boolean disabled)
        throws IOException
    {
        IconUtils.ImageDetails details = IconUtils.findImage(renderContext, icon, IconSize.normal, null);
        if (details == null)
            return;
        Writer out = renderContext.getOut();
        // The image reference string passes through CustomURLHandler before it is written as the
        // src.
        out.append("<img src=\"").append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, details.getImageReference().getImageString()));
        out.append("\" class=\"image-rendering toolbar-button-image");
        if (disabled)
            out.append(" disabled");
        int width = details.getWidth();
        int height = details.getHeight();
        // Each size attribute first closes the previous quoted value; the final `"/>` closes
        // whichever came last, so width 16 and height 0 give `toolbar-button-image" width="16"/>`.
        if (width > 0)
            out.append("\" width=\"").append(String.valueOf(width));
        if (height > 0)
            out.append("\" height=\"").append(String.valueOf(height));
        out.append("\"/>");

    }
}
