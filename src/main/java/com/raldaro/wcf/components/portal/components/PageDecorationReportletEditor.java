/*
 * Builds a report editor that wraps one page decoration portlet. The constructor takes the
 * portlet's view component as the decoration and creates a PageDecorationEditor for it from the
 * editor's path and the view's module. renderBody then writes the base body followed by that
 * editor's markup.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.pagedecoration.PageDecoration;
import com.raldaro.wcf.components.portal.data.CustomizablePortlet;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Custom page decoration report editor.
 */
public class PageDecorationReportletEditor extends AbstractDecorationReportletEditor {

    /**
     * <p>Constructor for PageDecorationReportletEditor.</p>
     *
     * @param portlet a {@link CustomizablePortlet} object.
     * @param titleKey a {@link java.lang.String} object.
     */
    public PageDecorationReportletEditor(@NotNull final CustomizablePortlet portlet,
                                         @NotNull final String titleKey) {
        super(portlet, titleKey);

        final ViewComponent viewComponent = portlet.getViewComponent();
        // When assertions are disabled, a view component of another type fails at the cast below
        // with a ClassCastException.
        assert viewComponent instanceof PageDecoration : "Incorrect assumption this is not a Page Decoration view component";
        this.north = (PageDecoration) viewComponent;

        final Module module = viewComponent.getView().getModule();
        assert module != null : "this module is not suppose to be null";
        // The nested editor gets this editor's path as its parent path and the view's module,
        // which the save action passes on to processTextMarkers.
        this.northEditor = new PageDecorationEditor(this.path, this.north, module);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderBody(@NotNull final RenderContext renderContext) throws IOException {
        super.renderBody(renderContext);
        // Runs after the base body, so the decoration editor markup comes after it in the output.
        this.northEditor.render(renderContext);
    }
}
