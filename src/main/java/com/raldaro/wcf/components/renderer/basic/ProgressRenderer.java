/*
 * Renders progress as HTML, either a spinner image or a table with a percentage label and a bar.
 * The tracker comes from the config's "value" property; the value argument is not used.
 * Undetermined trackers, trackers of any other type and failures all fall back to the spinner,
 * with an error logged for the last two. Plain text output is always the localized "inProgress"
 * string. The size set from config chooses the spinner's pixel dimensions.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer for showing an animated progress spinner, or a progress bar for PercentageProgressTrackers.
 */
public class ProgressRenderer extends BaseRenderer {

    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(ProgressRenderer.class);

    /**
     * The relative size of the progress spinner
     */
    public enum Size {
        /**
         * Renders the spinner at 12 pixels square.
         */
        small,
        /**
         * Renders the spinner at 16 pixels square, the default.
         */
        medium
    }

    /**
     * The size of the spinner
     */
    private Size size = Size.medium;

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext,
            @NotNull ConfigDataObject configRoot) {
        // A null result leaves size null, which renderSpinner treats like medium.
        size = (Size) configRoot.getEnum("size");
    }

    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext,
            @Nullable Object value, @Nullable RenderConfig renderConfig) {
        return i18n.getString(componentContext.getLocale(), "inProgress");
    }

    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable appendable, @Nullable Object value,
                                  @Nullable RenderConfig renderConfig) throws IOException {
        try {
            // Evaluates the configured "value" property in the render context; evaluation failure
            // raises RuntimeValueException, handled below.
            Object tracker = PropertyAccessor.get(renderContext, config, "value");
            if (tracker instanceof UndeterminedProgressTracker) {
                // render the spinner, since the progress is undetermined
                renderSpinner(renderContext, appendable);
            } else if (tracker instanceof PercentageProgressTracker) {
                // get progress percentage
                PercentageProgressTracker ppt = (PercentageProgressTracker) tracker;
                // getProgress may raise ProgressException; a progress of 42 gives the label "42%"
                // and an inner bar 42% wide.
                int progress = ppt.getProgress();
                String v = String.valueOf(progress);
                // render the progress bar
                appendable.append("<table class=\"progressTable\" >")
                        .append("<tr>")
                        .append("<td style=\"width: 3em; text-align: right;\">").append(v).append("%</td>")
                        .append("<td>")
                        .append("<div class=\"barBorder\">")
                        .append("<div class=\"bar\" style=\"width: ").append(v).append("%\"></div>").append("</div>")
                        .append("</td>");
                appendable.append("</tr>");
                appendable.append("</table>");
            } else if (tracker != null) {
                LOG.error("value of the 'value' property is not a ProgressTracker but " + tracker.getClass().getName());
                renderSpinner(renderContext, appendable);
            }
        } catch (RuntimeValueException e) {
            LOG.error("error evaluating 'value' property", e);
            renderSpinner(renderContext, appendable);
        } catch (ProgressException e) {
            LOG.error("error getting status from progress tracker", e);
            renderSpinner(renderContext, appendable);
        }
    }

    /**
     * Render the progress spinner
     *
     * @param renderContext Render context
     * @param appendable    Appendable for writing html
     * @throws IOException if error writing to appendable
     */
    private void renderSpinner(@NotNull RenderContext renderContext, @NotNull Appendable appendable) throws IOException {
        String contextPath = renderContext.getContextPath();
        String themePath = renderContext.getTheme().getRequestUrl();
        // Only small gives 12; medium and null give 16.
        String sizeString = size == Size.small ? "12" : "16";
        // Source is context path plus theme request URL plus the busy image path; the same image
        // is scaled to the chosen size.
        appendable.append("<img src=\"").append(contextPath).append(themePath)
                .append("/images/busy/medium.gif\" alt=\"\" width=\"").append(sizeString)
                .append("\" height=\"").append(sizeString)
                .append("\" style=\"vertical-align: middle;\" />");
    }
}
