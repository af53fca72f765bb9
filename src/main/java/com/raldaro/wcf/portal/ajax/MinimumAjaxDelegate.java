package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.ActionScriptRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.ChildComponent;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The least an AJAX delegate holds: the view component it renders, its container and its path, with the plain forms of the
 * {@link AjaxDelegate} members that {@link BaseAjaxDelegate} builds on.
 */
public abstract class MinimumAjaxDelegate<T extends ViewComponent> extends AbstractComponent implements AjaxDelegate {

    /**
     * The view component rendered by this delegate.
     */
    @NotNull
    protected final T viewComponent;

    /**
     * The container of this delegate.
     */
    @NotNull
    protected final Container container;

    /**
     * The path of this delegate: the container's path and this delegate's identifier.
     */
    @NotNull
    protected final String path;

    /**
     * Constructs a delegate for a view component.
     *
     * @param viewComponent The view component rendered by this.
     * @param container The container for this component.
     */
    protected MinimumAjaxDelegate(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent.getId());
        this.viewComponent = viewComponent;
        this.container = container;
        this.path = container.getPath() + '/' + id;
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public String getGuid() {
        return viewComponent.getGuid();
    }

    /** {@inheritDoc} */
    public T getViewComponent() {
        return viewComponent;
    }

    /** {@inheritDoc} */
    @NotNull
    public String getPath() {
        return path;
    }

    /** {@inheritDoc} */
    public Container getContainer() {
        return container;
    }

    /** {@inheritDoc} */
    public RootComponent getRootComponent() {
        Container c = container;
        while (!(c instanceof RootComponent)) {
            if (!(c instanceof ChildComponent)) {
                throw new IllegalStateException("No root component above " + path);
            }
            c = ((ChildComponent) c).getContainer();
        }
        return (RootComponent) c;
    }

    /** {@inheritDoc} */
    public boolean canClosePopup(@NotNull ComponentContext componentContext) {
        return true;
    }

    /** {@inheritDoc} */
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> errors) {
    }

    /** {@inheritDoc} */
    public void onRenderDataNotReady() {
    }

    /** {@inheritDoc} */
    public void suspend() {
    }

    /** {@inheritDoc} */
    public void renderPageTitle(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut().append(StringEscapeUtils.escapeHtml(viewComponent.getTitleText(renderContext)));
    }

    /** {@inheritDoc} */
    public void renderCustomizerLink(@NotNull RenderContext renderContext) throws IOException {
        ViewComponent customizer = viewComponent.getCustomizer();
        if (customizer == null) {
            return;
        }
        Writer out = renderContext.getOut();
        out.append("<span id=\"").append(getGuid()).append("_customizer\" class=\"customizerLink\" onclick=\"Portal.showCustomizer(event, '")
                .append(path).append("')\">");
        CustomizerConfig config = loadCustomizerConfig(customizer);
        if (config.isLabelVisible()) {
            renderCustomizerLabel(renderContext, customizer, config);
        }
        out.append("</span>");
    }

    /**
     * Reads the customizer's settings from the customizer's configuration.
     *
     * @param customizer The customizer view component.
     *
     * @return The customizer's settings.
     */
    @NotNull
    protected CustomizerConfig loadCustomizerConfig(@NotNull ViewComponent customizer) {
        return new CustomizerConfig(customizer.getConfiguration());
    }

    /**
     * Writes the label of the customizer link: the configured label, or the customizer's title.
     *
     * @param renderContext The context for rendering.
     * @param customizer The customizer view component.
     * @param config The customizer's settings.
     *
     * @throws IOException An error occurred writing the label.
     */
    protected void renderCustomizerLabel(@NotNull RenderContext renderContext, @NotNull ViewComponent customizer, @NotNull CustomizerConfig config)
            throws IOException {
        String label = config.getLabel();
        if (label == null) {
            renderContext.pushViewComponent(customizer);
            label = customizer.getTitleText(renderContext);
            renderContext.popViewComponent();
        }
        renderContext.getOut().append(StringEscapeUtils.escapeHtml(label));
    }

    /**
     * Writes the title of a view component, which starts the action script when clicked if one is given.
     *
     * @param renderContext The context for rendering.
     * @param viewComponent The view component whose title is written.
     * @param out The stream to write to.
     * @param handler The script run when the title is clicked, or <code>null</code>.
     * @param pageTitle Set to <code>true</code> to write the bare text, without the title element.
     *
     * @throws IOException An error occurred writing the title.
     */
    protected static void renderTitle(@NotNull RenderContext renderContext, @NotNull ViewComponent viewComponent, @NotNull Appendable out,
            @Nullable ActionScriptRenderer handler, boolean pageTitle) throws IOException {
        String text = StringEscapeUtils.escapeHtml(viewComponent.getTitleText(renderContext));
        if (pageTitle) {
            out.append(text);
            return;
        }
        out.append("<span class=\"title");
        if (handler != null) {
            out.append(" action\" onclick=\"");
            handler.render(out);
        }
        out.append("\">").append(text).append("</span>");
    }
}
