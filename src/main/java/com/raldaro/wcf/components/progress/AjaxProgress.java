/*
 * Drives a progress component through the four ProgressState phases held in progressState, drawing
 * whichever phase is current and moving it on when server actions arrive. A full render first
 * queues a client constructor script, then the current phase's markup. The "refresh" action checks
 * the component's completed property and picks the next phase, and the "refresh" part then redraws
 * only the fragment. The "complete" action resets the phase to notActive and hands control to the
 * flow. A render moves notActive to active only when the component has a task identifier.
 */
package com.raldaro.wcf.components.progress;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.sizing.ComponentSizing;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Delegate for ProgressViewComponent.
 *
 */
public class AjaxProgress extends BaseAjaxDelegate<ProgressViewComponent> {

    /**
     * The phase lives on this delegate instance and carries over between requests; it starts as
     * notActive, so only an empty container is drawn until a task identifier turns up.
     */
    protected ProgressState progressState = ProgressState.notActive;

    public AjaxProgress(ProgressViewComponent viewComponent, Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        // The constructor call is appended to scriptOut before the phase markup adds its own
        // ProgressViewComponent.refresh call, so the constructor comes first in the script.
        renderScript(renderContext);
        renderComponentInternal(renderContext);
    }

    private void renderComponentInternal(@NotNull RenderContext renderContext) throws IOException {
        // Only notActive is promoted here; finished and broken stay put until processComplete
        // resets them.
        if (progressState == ProgressState.notActive && viewComponent.getTaskIdentifier() != null) {
            progressState = ProgressState.active;
        }
        progressState.renderComponent(this, renderContext);
    }

    @ProcessAction("refresh")
    public String processRefresh(@NotNull ActionContext actionContext) throws IOException {
        // In any other phase the call just redraws the current phase unchanged.
        if (progressState == ProgressState.active) {
            // A Boolean is the normal answer; any other value, such as the exception text
            // isCompleted returns on failure, moves the phase to broken.
            Object result = viewComponent.isCompleted(actionContext);
            if (result instanceof Boolean) {
                //noinspection ConstantConditions
                if (!(boolean) result) {
                    actionContext.setPart("refresh");
                    return path;
                }
                // The task is done but no completedMessage is set, so the finished display is
                // skipped and the flow runs with action name refresh, which
                // ProgressViewComponent.handleAction maps to the complete reaction.
                if (!viewComponent.hasFinishedState(actionContext)) {
                    progressState = ProgressState.notActive;
                    return processFlowAction(actionContext, "refresh");
                }
                progressState = ProgressState.finished;
            } else {
                progressState = ProgressState.broken;
            }
        }
        actionContext.setPart("refresh");
        return path;
    }

    @ProcessAction("complete")
    public String processComplete(@NotNull ActionContext actionContext) throws IOException {
        // The phase is reset before the flow runs, so the next render starts again from the empty
        // container.
        progressState = ProgressState.notActive;
        return processFlowAction(actionContext, "complete");
    }

    @RenderPart("refresh")
    public void renderComponentFragment(@NotNull FragmentContext fragmentContext) throws IOException {
        fragmentContext.addHeader("X-WCF-ProgressViewComponent", "true");
        Writer out = fragmentContext.getOut();
        // The fragment path skips renderScript, so a partial update never queues the client
        // constructor again; it only redraws the phase, and the active phase queues its refresh
        // call.
        renderComponentInternal(fragmentContext);
        // This runs after the markup, so any refresh call the active phase queued into the script
        // buffer is passed to RenderUtils.renderScript together with the fragment writer.
        RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
    }

    private void renderScript(@NotNull RenderContext renderContext) throws IOException {
        // Zero defaults are lifted to the 100 by 25 minimums below when there is no configuration.
        int w = 0;
        int h = 0;
        ConfigDataObject config = getConfiguration();
        if (config != null) {
            ComponentSizing sizing = (ComponentSizing) config.get("sizing");
            assert sizing != null : "The value of sizing should not be null";
            w = sizing.getPreferredWidth();
            h = sizing.getPreferredHeight();
        }
        Writer scriptOut = renderContext.getScriptOut();
        // Arguments are guid, path, interval in milliseconds, width and height; an interval of 5
        // seconds becomes 5000, and a preferred width of 60 becomes 100.
        scriptOut.append("new ProgressViewComponent('")
                .append(viewComponent.getGuid())
                .append("','")
                .append(getPath()).append("',")
                .append(String.valueOf(viewComponent.getInterval(renderContext) * 1000)).append(",")
                .append(String.valueOf(Math.max(100, w))).append(",")
                .append(String.valueOf(Math.max(25, h)))
                .append(");\n");
    }

}
