package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that leads the user through panels in turn, as its {@link WizardDirector} gives them: "next" takes the current panel's
 * input and moves on, "prev" goes back, and "finish" takes the input and lets the director do the work.
 */
public class Wizard extends Dialog implements Container {

    /** The panels passed on the way to the current one, the last one passed at the end. */
    protected final List<WizardPanel> panels = new ArrayList<WizardPanel>();

    /** The panel shown, or <code>null</code> before the first rendering. */
    protected WizardPanel current;

    /** The director that gives the panels and does the work. */
    private final WizardDirector director;

    /** The width of the dialog, in percent of the page. */
    private final String widthKey;

    /** The height of the dialog, in percent of the page. */
    private final String heightKey;

    /** The script run on the form when the wizard finishes, or <code>null</code>. */
    private final String onFinish;

    /**
     * Constructs the wizard.
     *
     * @param parentPath The path of the component holding the wizard.
     * @param id The identifier of the wizard.
     * @param i18n The strings the title is read from.
     * @param title The key of the title.
     * @param widthKey The width of the dialog, in percent of the page.
     * @param heightKey The height of the dialog, in percent of the page.
     * @param onFinish The script run on the form when the wizard finishes, or <code>null</code>.
     * @param director The director that gives the panels and does the work.
     */
    public Wizard(@NotNull String parentPath, @NotNull String id, @Nullable I18n i18n, @Nullable String title, @NotNull String widthKey,
            @NotNull String heightKey, @Nullable String onFinish, @NotNull WizardDirector director) {
        super(parentPath, id, i18n, title, "/fragment" + parentPath + '/' + id, null);
        this.widthKey = widthKey;
        this.heightKey = heightKey;
        this.onFinish = onFinish;
        this.director = director;
    }

    /**
     * Returns the director of the wizard.
     *
     * @return The director of the wizard.
     */
    @NotNull
    public WizardDirector getDirector() {
        return director;
    }

    @Nullable
    @Override
    public Component getComponent(@NotNull String componentId) {
        return current != null && componentId.equals(current.getId()) ? current : null;
    }

    /**
     * Moves on to the next panel once the current panel's input is valid.
     */
    @ProcessAction("next")
    public String processNext(@NotNull ActionContext actionContext) {
        if (current != null && current.processInput(actionContext)) {
            panels.add(current);
            current = director.getNextPanel(actionContext, current, path);
        }
        return path;
    }

    /**
     * Goes back to the panel passed last.
     */
    @ProcessAction("prev")
    public String processPrev(@NotNull ActionContext actionContext) {
        if (!panels.isEmpty()) {
            current = panels.remove(panels.size() - 1);
        }
        return path;
    }

    /**
     * Takes the current panel's input and, where the director offers to finish on that panel, lets the director do the
     * work; the director keeps what it built, for the wizard's owner to read, and starts again when the wizard is shown
     * anew.
     */
    @ProcessAction("finish")
    public String processFinish(@NotNull ActionContext actionContext) throws IOException {
        if (current == null || !current.processInput(actionContext) || !director.enableFinish(current)) {
            return path;
        }
        String result = director.finish(actionContext, current);
        panels.clear();
        current = null;
        return result;
    }

    /**
     * Starts the wizard again from its first panel.
     */
    public void restart() {
        panels.clear();
        current = null;
        director.restart();
    }

    @Override
    protected void renderDialog(@NotNull RenderContext renderContext) throws IOException {
        if (current == null) {
            restart();
            current = director.getFirstPanel(renderContext, path);
        }
        Writer out = renderContext.getOut();
        out.append("<div class=\"wizard\" style=\"width: ").append(widthKey).append("vw; height: ").append(heightKey).append("%\">");
        super.renderDialog(renderContext);
        out.append("</div>");
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        current.render(renderContext);
    }

    @Override
    protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        RenderUtils.renderButton(out, Constants.I18N, locale, "prev", "prev", "Wizard.fireAction(this)", panels.isEmpty(), (String[][]) null);
        RenderUtils.renderButton(out, Constants.I18N, locale, "next", "next", "Wizard.fireAction(this)", !director.enableNext(current),
                (String[][]) null);
        String finishScript = onFinish == null ? "Wizard.finish(this)" : "Wizard.finish(this, " + StringEscapeUtils.escapeHtml(onFinish) + ")";
        RenderUtils.renderButton(out, Constants.I18N, locale, "finish", "finish", finishScript, !director.enableFinish(current), (String[][]) null);
    }
}
