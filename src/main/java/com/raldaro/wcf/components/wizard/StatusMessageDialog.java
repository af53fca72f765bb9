/*
 * Shows the outcome of a wizard card's check as a dialog, built in one of two forms: a list of
 * messages, or a tracker for a check still running. With a list, the body shows each message
 * marked as error or warning. With a tracker, the body asks the user to wait. The static helpers
 * let the caller first ask whether a tracker is done and collect the messages of a finished check
 * before building the dialog. The OK button fires the wizard's proceed action on the path the
 * dialog was given.
 */
package com.raldaro.wcf.components.wizard;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.messages.ErrorMessage;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressException;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressTrackerWithDataSupport;
import com.raldaro.wcf.datasupport.progress.UndeterminedProgressTracker;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog of a wizard card's checks: the messages the card's validation gave, or, while a
 * validation still runs (its tracker), that it runs. Proceed goes on despite warnings; errors
 * only let the user go back to the card.
 */
public class StatusMessageDialog extends Dialog {
    /**
     * A copy of the list the caller gave, so the caller may clear its own list once the dialog is
     * built; it is empty in the tracker form.
     */
    private final List<StatusMessage> messages;
    /**
     * Null in the message form, so needToShow then depends on the messages alone.
     */
    private final ProgressTracker tracker;
    private final String wizardPath;

    /**
     * The message form: the dialog shows the given messages and has no tracker.
     */
    public StatusMessageDialog(@NotNull String parentPath, @NotNull String id, @NotNull I18n i18n, @NotNull String titleKey,
                               @NotNull List<StatusMessage> messages, @NotNull String jsComponentId) {
        super(parentPath, id, i18n, titleKey, null, null);
        this.messages = new ArrayList<StatusMessage>(messages);
        this.tracker = null;
        this.wizardPath = parentPath;
    }

    /**
     * The tracker form: with no messages, the body shows the wait text and only the cancel button
     * is drawn.
     */
    public StatusMessageDialog(@NotNull String parentPath, @NotNull String id, @NotNull I18n i18n, @NotNull String titleKey,
                               @NotNull ProgressTracker tracker, @Nullable RuntimeValue validateCard,
                               @NotNull String jsComponentId) {
        super(parentPath, id, i18n, titleKey, null, null);
        this.messages = Collections.emptyList();
        this.tracker = tracker;
        this.wizardPath = parentPath;
    }

    /** Whether the tracker's task is done: complete, or at 100 percent; other trackers tell no progress and count as done. */
    public static boolean isComplete(@NotNull ProgressTracker tracker) throws ProgressException {
        // An undetermined tracker has no percentage, so it reports completion itself.
        if (tracker instanceof UndeterminedProgressTracker) {
            return ((UndeterminedProgressTracker) tracker).isComplete();
        }
        if (tracker instanceof PercentageProgressTracker) {
            // For example, 99 is still running, while 100 or more counts as done.
            return ((PercentageProgressTracker) tracker).getProgress() >= 100;
        }
        return true;
    }

    /**
     * The messages of a card's validation: the tracker's result when there is a tracker, else the
     * value of the validation expression. A message, a list of messages or a text (an error) are
     * taken; a failed evaluation is an error.
     */
    @NotNull
    public static List<StatusMessage> getStatusMessages(@NotNull ComponentContext componentContext,
                                                        @Nullable RuntimeValue validateCard,
                                                        @Nullable ProgressTracker tracker, @NotNull I18n i18n) {
        List<StatusMessage> result = new ArrayList<StatusMessage>();
        Object value = null;
        // A tracker without a result (not ProgressTrackerWithDataSupport) falls back to evaluating
        // the expression, as if there were no tracker.
        if (tracker instanceof ProgressTrackerWithDataSupport) {
            value = ((ProgressTrackerWithDataSupport) tracker).getResult();
        } else if (validateCard != null) {
            try {
                value = validateCard.getValue(componentContext);
            } catch (RuntimeValueException e) {
                // Evaluation failure ends the method at once, so the result holds this single
                // error.
                result.add(new ErrorMessage(e.getMessage()));
                return result;
            }
        }
        addMessages(value, result);
        return result;
    }

    /**
     * Flattens nested collections in order, so a list holding a message and a list of two messages
     * gives three. Null, empty text and values of any other type add nothing.
     */
    private static void addMessages(@Nullable Object value, @NotNull List<StatusMessage> result) {
        if (value instanceof StatusMessage) {
            result.add((StatusMessage) value);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                addMessages(item, result);
            }
        } else if (value instanceof String && ((String) value).length() > 0) {
            result.add(new ErrorMessage((String) value));
        }
    }

    /** Whether the dialog has anything to show: messages, or a validation still running or failed. */
    public boolean needToShow() {
        try {
            // The messages make the dialog show; with none, it shows only while a tracker is still
            // running.
            return !messages.isEmpty() || (tracker != null && !isComplete(tracker));
        } catch (ProgressException e) {
            // A tracker that cannot tell its progress still shows the dialog rather than hiding
            // the problem.
            return true;
        }
    }

    private boolean hasErrors() {
        // Stops at the first error; warnings alone leave it false.
        for (StatusMessage message : messages) {
            if (message.isError()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // An empty list can only come from the tracker form, whose check is still running.
        if (messages.isEmpty()) {
            out.append("<p>").append(StringEscapeUtils.escapeHtml(
                    Constants.I18N.getString(renderContext.getLocale(), "pleaseWait"))).append("</p>");
            return;
        }
        out.append("<ul class=\"statusMessages\">");
        for (StatusMessage message : messages) {
            // The CSS class comes from isError alone, so every message that is not an error is
            // drawn as a warning.
            out.append("<li class=\"").append(message.isError() ? "error" : "warning").append("\">")
               .append(StringEscapeUtils.escapeHtml(message.getMessage())).append("</li>");
        }
        out.append("</ul>");
    }

    @Override
    protected void renderButtons(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // OK needs at least one message and no errors. For example, two warnings give OK and
        // Cancel, while one error among them gives Cancel only.
        if (!messages.isEmpty() && !hasErrors()) {
            RenderUtils.renderButton(out, Constants.I18N, renderContext.getLocale(), "ok", "ok",
                    "Dialog.close(); Portal.fireAction('" + StringEscapeUtils.escapeJavaScript(wizardPath) + "', '_action="
                            + AjaxWizard.PROCEED + "')", false, (String[][]) null);
        }
        // Cancel is always drawn and only closes the dialog, leaving the user on the card.
        RenderUtils.renderButton(out, Constants.I18N, renderContext.getLocale(), "cancel", "cancel", "Dialog.close()",
                false, (String[][]) null);
    }
}
