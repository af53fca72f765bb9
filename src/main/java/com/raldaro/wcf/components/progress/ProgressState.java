/*
 * Each constant draws the HTML for one phase of the progress component, and AjaxProgress swaps
 * between them. Markup goes to the render context's writer. Buttons are built by renderButton,
 * whose onclick calls the client-side ProgressViewComponent.fireAction with the action name and
 * the component guid. getInfoValue turns the completed and total counts into a percentage string,
 * and the active phase uses it to choose between a determinate bar and a busy image. Only the
 * active phase queues a client refresh call.
 */
package com.raldaro.wcf.components.progress;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State of the progressbar.
 *
 */
public enum ProgressState {
    /**
     * Not active progress bar, when initial state or after completed action.
     */
    notActive {
        // An empty container with no script queued, so nothing asks for a refresh in this phase.
        public void renderComponent(@NotNull AjaxProgress ajaxProgress, @NotNull RenderContext renderContext) throws IOException {
            Writer out = renderContext.getOut();
            out.append("<div class=\"progressContainer\"></div>");
        }
    },
    /**
     * Displays either determinable progress bar or busy indicator. Handles 'cancel' and 'stop' action.
     */
    active {
        public void renderComponent(@NotNull AjaxProgress ajaxProgress, @NotNull RenderContext renderContext) throws IOException {
            ProgressViewComponent viewComponent = ajaxProgress.getViewComponent();
            Writer out = renderContext.getOut();
            out.append("<div class=\"progressContainer\">");
            out.append("<table class=\"progressTable\"><tr>");
            // A non-null percentage gives the determinate bar; null, meaning either count is unset
            // or failed, gives the busy indicator.
            String infoValue = getInfoValue(viewComponent, renderContext);
            if (infoValue != null) {
                // The same string serves as the text label and the CSS width of the inner bar; for
                // example "42%" draws a bar filling 42% of its border.
                out.append("<td style=\"width: 3em; text-align: right;\">")
                        .append(infoValue)
                        .append("</td>")
                        .append("<td>")
                        .append("<div class=\"barBorder\">")
                        .append("<div class=\"bar\" style=\"width: ")
                        .append(infoValue)
                        .append("\"></div>")
                        .append("</div>")
                        .append("</td>");
                // Stop and cancel buttons appear only alongside the determinate bar, each only
                // when its action is defined on the component.
                if (viewComponent.isActionDefined(STOP_ACTION)) {
                    out.append("<td style=\"width: 1px; padding-left: 5px;\"'>");
                    String text = viewComponent.getI18n().getString(renderContext.getLocale(), STOP_ACTION);
                    renderButton(viewComponent, renderContext, STOP_ACTION, false, text);
                    out.append("</td>");

                }
                if (viewComponent.isActionDefined(CANCEL_ACTION)) {
                    String text = viewComponent.getI18n().getString(renderContext.getLocale(), CANCEL_ACTION);
                    out.append("<td style=\"width: 1px; padding-left: 5px;\"'>");
                    renderButton(viewComponent, renderContext, CANCEL_ACTION, false, text);
                    out.append("</td>");
                }
            } else {
                // The busy image URL is built from the context path, then the theme request URL,
                // then the fixed image path.
                String themePath = renderContext.getTheme().getRequestUrl();
                out.append("<td style=\"text-align: center;\"><img src=\"")
                        .append(renderContext.getContextPath())
                        .append(themePath)
                        .append("/images/busy/medium.gif\" style=\"vertical-align: middle\"/></td>");
                // While the task is running, the complete button is drawn disabled, and only when
                // a completedMessage is configured; the finished phase draws it enabled.
                if (viewComponent.hasFinishedState(renderContext)) {
                    out.append("<td style=\"width: 1px; padding-left: 5px;\"'>");
                    renderButton(viewComponent, renderContext, COMPLETE_ACTION, true, viewComponent.getCompleteButtonText(renderContext));
                    out.append("</td>");
                }
            }
            out.append("</tr></table>");
            out.append("</div>");
            Writer scriptOut = renderContext.getScriptOut();
            // This is the only phase that queues a refresh call, both on full renders and on
            // fragment redraws.
            scriptOut.append("ProgressViewComponent.refresh('").append(viewComponent.getGuid()).append("');\n");

        }
    },
    /**
     * Final state of the progress bar, displays completed message and complete button.
     */
    finished {
        public void renderComponent(@NotNull AjaxProgress ajaxProgress, @NotNull RenderContext renderContext) throws IOException {
            ProgressViewComponent viewComponent = ajaxProgress.getViewComponent();
            Writer out = renderContext.getOut();
            out.append("<div class=\"progressContainer\" style=\"text-align: center\"><table class=\"progressTable\"><tr>");
            out.append("<td style=\"text-align: center\">");
            DataPoint completeMessage = viewComponent.getCompleteMessage(renderContext);
            // AjaxProgress enters finished only after hasFinishedState found this message
            // non-null.
            assert !completeMessage.isNull();
            // If evaluating the message failed, the error renderer shows the exception in its
            // place.
            if (completeMessage.getException() == null) {
                completeMessage.renderHTML(renderContext, out);
            } else {
                BaseAjaxDelegate.outputErrorRenderer(renderContext
                        , null
                        , completeMessage.getException()
                        , true
                        , viewComponent.getView().getComponentId());
            }
            out.append("</td>")
                    .append("<td style=\"width: 1px; padding-left: 5px;\"'>");
            renderButton(viewComponent, renderContext, COMPLETE_ACTION, false, viewComponent.getCompleteButtonText(renderContext));
            out.append("</td></tr></table></div>");
        }
    },
    /**
     * Broken state of the progressbar. After this state user can either click at error or do not take any action.
     * After error, user can complete, which will set back progress state to notActive.
     */
    broken {
        public void renderComponent(@NotNull AjaxProgress ajaxProgress, @NotNull RenderContext renderContext) throws IOException {
            ProgressViewComponent viewComponent = ajaxProgress.getViewComponent();
            Writer out = renderContext.getOut();
            out.append("<div class=\"progressContainer\" style=\"text-align: center\"><table class=\"progressTable\"><tr>" +
                    "<td style=\"text-align: center;\">");
            // A click action makes an anchor and a dwell-only action makes a span, and both
            // handlers go on the same element. With neither action, the localized error text is
            // written bare.
            boolean hasClickAction = viewComponent.isActionDefined(ProgressViewComponent.ERROR_CLICK);
            boolean hasDwellAction = viewComponent.isActionDefined(ProgressViewComponent.ERROR_DWELL);
            String element = null;
            if (hasClickAction || hasDwellAction) {
                element = hasClickAction ? "a" : "span";
                out.append("<").append(element);
                if (hasClickAction) {
                    out.write(" href=\"#\" onclick=\"");
                    ajaxProgress.getActionScriptHandler(ActionScriptHandler.Type.normal, ProgressViewComponent.ERROR_CLICK).render(out);
                    out.append("\"");
                }
                if (hasDwellAction) {
                    out.write(" onmouseover=\"");
                    ajaxProgress.getActionScriptHandler(ActionScriptHandler.Type.dwell, ProgressViewComponent.ERROR_DWELL).render(out);
                    out.append("\"");
                }
                out.append(">");
            }
            out.append(viewComponent.getI18n().getHtmlString(renderContext.getLocale(), "error"));
            if (element != null) {
                out.append("</").append(element).append(">");
            }
            out.append("</td>")
                    .append("<td style=\"width: 1px; padding-left: 5px;\"'>");
            // The enabled complete button leads to processComplete, which returns the phase to
            // notActive.
            renderButton(viewComponent, renderContext, COMPLETE_ACTION, false, viewComponent.getCompleteButtonText(renderContext));
            out.append("</td></tr></table></div>");
        }
    };

    private static final String CANCEL_ACTION = "cancel";
    private static final String STOP_ACTION = "stop";
    private static final String COMPLETE_ACTION = "complete";

    /**
     * Render view component.
     *
     * @param renderContext renderContext
     * @throws IOException if rendering fails.
     */
    public abstract void renderComponent(@NotNull AjaxProgress ajaxProgress, @NotNull RenderContext renderContext) throws IOException;

    /**
     * Every button in every phase is built here; disabled is true only for the complete button in
     * the busy-indicator view.
     */
    private static void renderButton(@NotNull ProgressViewComponent viewComponent,
                                     @NotNull RenderContext renderContext,
                                     @NotNull String actionName,
                                     boolean disabled,
                                     @NotNull String buttonText) throws IOException {
        String script = "ProgressViewComponent.fireAction(event,'" + actionName + "', '" + viewComponent.getGuid() + "')";
        RenderUtils.renderButton(renderContext.getOut(), null, null, null, buttonText, script, disabled, (String[][]) null);
    }


    @Nullable
    private static String getInfoValue(@NotNull ProgressViewComponent viewComponent, @NotNull RenderContext renderContext) {
        // Either count is -1 when its property is unset or failed to evaluate, which makes this
        // method return null.
        int completedCount = viewComponent.getCompletedCount(renderContext);
        int totalCount = viewComponent.getTotalCount(renderContext);
        if (completedCount != -1 && totalCount != -1) {
            double percentDouble = (double) completedCount / totalCount;
            // The percentage is rounded down; for example 7 of 9 gives 0.777…, which becomes 77%.
            int percentInt = (int) Math.floor(percentDouble * 100);
            return String.valueOf(percentInt) + '%';
        }
        return null;
    }
}
