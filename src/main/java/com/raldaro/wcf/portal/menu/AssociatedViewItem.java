package com.raldaro.wcf.portal.menu;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A menu item that runs an associated view (such as a report) for a component: it carries the view's identifier and the
 * component's path with its action.
 */
public class AssociatedViewItem extends ImageItem {

    /** The fully qualified identifier of the associated view. */
    private final String viewId;

    /** The path of the component the view is run for. */
    private final String componentPath;

    /**
     * Constructs the item.
     *
     * @param label The label text.
     * @param action The action sent when the item is chosen.
     * @param img The name of the image.
     * @param imgPath The folder of the image within the theme's images.
     * @param viewId The fully qualified identifier of the associated view.
     * @param componentPath The path of the component the view is run for.
     */
    public AssociatedViewItem(@NotNull String label, @NotNull String action, String img, String imgPath, @NotNull String viewId,
            @NotNull String componentPath) {
        super(null, label, action, img, imgPath);
        this.viewId = viewId;
        this.componentPath = componentPath;
    }

    /** {@inheritDoc} */
    @Override
    protected void renderAttributes(@NotNull Writer out, @NotNull Locale locale) throws IOException {
        super.renderAttributes(out, locale);
        attribute(out, "id", viewId);
        attribute(out, "path", componentPath);
    }
}
