package com.raldaro.wcf.components.topology;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.ajax.AjaxDelegateFactory;
import com.raldaro.wcf.portal.ajax.BaseAjaxContainer;
import com.raldaro.wcf.portal.components.RenderPart;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * The AJAX delegate shared by the topology components: it hands the theme's edge style to the view
 * component, writes the div that holds the drawn graph, and renders the panner's thumbnail image.
 */
public abstract class BaseAjaxTopology<T extends BaseTopologyLayout> extends BaseAjaxContainer<T> {

    protected BaseAjaxTopology(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }

    /**
     * Returns the render context's theme, and sets the view component's edge style from it.
     */
    protected Theme getTheme(RenderContext renderContext) {
        Theme theme = renderContext.getTheme();
        ThemeObject edgeStyle = theme.get("wcf.topology.column", "/theme/style[@name=\"edge\"]");
        if (edgeStyle != null) {
            viewComponent.themeObject = edgeStyle;
        }
        return theme;
    }

    /**
     * Opens the div "guid_divId" that spans the given bounds; the caller closes it. Returns the
     * div's width and height.
     */
    protected long[] renderTopologyDiv(RenderContext renderContext, String divId, long boundsLeft, long boundsTop, long boundsRight, long boundsBottom,
                                       boolean displayIsNone) throws IOException {
        long width = Math.max(boundsRight, 0);
        long height = Math.max(boundsBottom, 0);
        Writer out = renderContext.getOut();
        out.append("<div id=\"").append(getGuid()).append('_').append(divId).append("\" style=\"position: relative; ");
        out.append("width: ").append(String.valueOf(width)).append("px; height: ").append(String.valueOf(height)).append("px;");
        if (displayIsNone) {
            out.append(" display: none;");
        }
        out.append("\">");
        return new long[]{width, height};
    }

    /** The delegate that renders a node's component, created on first use. */
    protected AjaxDelegate getNodeDelegate(ViewComponent nodeComponent) {
        AjaxDelegate delegate = components.get(nodeComponent.getId());
        if (delegate == null) {
            delegate = AjaxDelegateFactory.create(this, nodeComponent);
            components.put(nodeComponent.getId(), delegate);
        }
        return delegate;
    }

    protected Rectangle getBoundingBox() {
        return viewComponent.getTopologyGraph().getBoundingBox();
    }

    /** Draws the graph into the view component's thumbnail image. */
    protected abstract void writeThumbnailDetail(FragmentContext fragmentContext) throws IOException;

    @RenderPart("thumbnail")
    public void renderThumbnail(@NotNull FragmentContext fragmentContext) throws IOException {
        Rectangle box = getBoundingBox();
        // The image spans the whole graph; the panner scales it down in the browser.
        BufferedImage image = new BufferedImage(Math.max(1, box.x + box.width), Math.max(1, box.y + box.height), BufferedImage.TYPE_INT_ARGB);
        viewComponent.thumbnailImage = image;
        writeThumbnailDetail(fragmentContext);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        fragmentContext.renderBinary("image/png", bytes.toByteArray());
    }
}
