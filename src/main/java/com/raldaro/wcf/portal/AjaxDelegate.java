/*
 * Contract for the delegate that a RootComponent hands out through getAjaxDelegate and that a
 * PopupWindow wraps as its nested component. It is a child component with a timestamp. It exposes
 * its view component, path, root component and context help, and keeps a collapsed-render flag
 * that callers read and set. It renders its title, page title, background CSS, customizer link and
 * contents. The context-taking methods feed validator pairs, menu sections, the page panel and
 * form input into it.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.messages.StatusMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AjaxDelegate extends ChildComponent, TimestampProvider {

    public static final String REFRESH = "refresh";

    public ViewComponent getViewComponent();

    public String getPath();

    RootComponent getRootComponent();

    @NotNull Component getContextHelp();

    public boolean shouldRenderCollapsed();

    public void setRenderCollapsed(boolean renderCollapsed);

    public boolean canClosePopup(@NotNull ComponentContext context);

    public void addValidators(
        @NotNull ComponentContext context,
        @NotNull List<Pair<String, String>> validators
    );

    public void updateMenu(
        @NotNull ComponentContext context,
        Map<String, MenuSection> menuSections
    );

    public void updatePagePanel(
        @NotNull ComponentContext context,
        @NotNull FramePanel pagePanel
    );

    public void renderTitle(
        @NotNull RenderContext context,
        boolean render
    ) throws IOException;

    /**
     * This overload writes to an explicit Appendable target, while the overload above takes only
     * the context and the render flag.
     */
    void renderTitle(
        @NotNull RenderContext context,
        @NotNull Appendable output,
        boolean render
    ) throws IOException;

    public void renderPageTitle(@NotNull RenderContext context) throws IOException;

    public void renderBackgroundCSS(@NotNull RenderContext context)
        throws IOException;

    public void renderCustomizerLink(@NotNull RenderContext context)
        throws IOException;

    public void renderTitleIfChanged(
        @NotNull RenderContext context,
        boolean                forced,
        boolean                render
    ) throws IOException;

    public void renderContentsIfChanged(
        @NotNull RenderContext context,
        boolean                forced
    ) throws IOException;

    public void renderBackgroundIfChanged(@NotNull RenderContext context)
        throws IOException;

    public void onRenderDataNotReady();

    /**
     * errors may be null, so implementations must check it before adding messages to it or reading
     * from it.
     */
    public void processFormInput(
        @NotNull ComponentContext context,
        @Nullable List<StatusMessage> errors
    );

    public void suspend();
}
